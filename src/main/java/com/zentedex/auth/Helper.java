/*
 * Holds the settings and the connection-to-credentials map shared by the broker filter, and runs
 * its login and consumer checks. Login checks read user name, password and client id from a
 * ConnectionInfo and send a GET with a Basic Authorization header to a configured URL. When the
 * check passes, they store the credentials under the connection id. Consumer checks compare the
 * destination with names built from the client id, and they need a matching stored entry. The
 * static URL and subject fields are read on every check, so the broker constructor must set them
 * before any connection arrives.
 */
package com.zentedex.auth;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionId;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.ConsumerInfo;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Helper
{
	/**
	 * Read by checkLoginDetail; while it is null, opening the URL throws inside the try and the
	 * result is 0.
	 */
	public static String authServiceUrl;
	public static String validateTokenUrl;
	/**
	 * Static, so all broker instances in the JVM share it; entries are put by the login methods
	 * here and removed by RestAuthenticationBroker.removeConnection.
	 */
	public static ConcurrentMap<ConnectionId, UserDetails> connections = null;	
	/**
	 * Expected destinations are plain concatenations subject + clientId + suffix, so any
	 * separators must be part of these strings: subject "a." with instancesSubject ".instances"
	 * and client id "M1" gives "a.M1.instances".
	 */
	public static String subject;
	public static String instancesSubject;
	public static String stateSubject;
	
	/**
	 * Runs once at class load, after the field initializer has set connections to null, so the map
	 * is created here.
	 */
	static
	{
		if(connections == null)
		{
			System.out.println("***************************createing new connections.**********************************************");
			connections = new ConcurrentHashMap<ConnectionId, UserDetails>();
		}
		
	}
	/**
	 * Inner (non-static) class, which is why callers need an enclosing instance and write new
	 * Helper().new UserDetails(...).
	 */
	class UserDetails
	{
	    private String username;
	    private String password;
	    private String tokenMandator;
	    
		public UserDetails(String username, String password, String tokenMandator) 
		{
			super();
			this.username = username;
			this.password = password;
			this.tokenMandator = tokenMandator;
		}
		public String getUsername() 
		{
			return username;
		}
		public String getPassword() 
		{
			return password;
		}
		public String getTokenMandator() 
		{
			return tokenMandator;
		}
	    
	}
	// store validateLogin Details
	static void  storeLoginDetails(ConnectionInfo connection)
	{
		// Records credentials without any service call; a null user name, password or client id
		// means no entry is stored for the connection.
		if (connection.getUserName() == null || connection.getPassword() == null || connection.getClientId() == null) 
		{
			return;
		}
					
		String username = connection.getUserName().toString();
		String password = connection.getPassword().toString();
		String tokenMandator = connection.getClientId().toString();	
		
		// put replaces any earlier entry for the same connection id.
		connections.put(connection.getConnectionId(), new Helper().new UserDetails(username, password, tokenMandator));
		
		System.out.println("NEW ENTRY  STORED........!");
		return;
	}
	
	// Validate Login Details
	static int validateLoginDetails(ConnectionInfo connection)
	{
		//validate user details
		
		if (connection.getUserName() == null || connection.getPassword() == null || connection.getClientId() == null) 
		{
			// 0 is not 200, so the broker refuses the connection.
			return 0;
		}
					
		String username = connection.getUserName().toString();
		String password = connection.getPassword().toString();
		String tokenMandator = connection.getClientId().toString();	
		
		
		// Stays 0 when an exception occurs before a status arrives, so URL or network failures
		// count as refusals.
		int responseCode = 0;
		
		System.out.println("username  "+username);
		System.out.println("password  ****");
		System.out.println("tokenMandator  "+tokenMandator);
		
		try
		{
			URL url = new URL(validateTokenUrl);
	        HttpURLConnection con = (HttpURLConnection) url.openConnection();

	        // optional default is GET
	        con.setRequestMethod("GET");

	        //add request header
	        con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
	        // The client id goes to the service as the token_mandator header along with the Basic
	        // credentials.
	        con.setRequestProperty("token_mandator", tokenMandator);
	        con.setRequestProperty("Authorization", getAuthString(username, password));
	        con.setConnectTimeout(15000);

	        con.setDoOutput(true);

	        // getResponseCode sends the request and returns error statuses as numbers rather than
	        // throwing.
	        responseCode =  con.getResponseCode();
	        System.out.println("YOUR RESPONSE CODE IS "+responseCode);
	        // Only exactly 200 stores the entry; any other status is returned to the caller, which
	        // refuses it.
	        if(responseCode == HttpURLConnection.HTTP_OK)
	        {
	        	connections.put(connection.getConnectionId(), new Helper().new UserDetails(username, password, tokenMandator));
	        }
		}
		catch (Exception e)
		{
			System.out.println("ERROR IS "+e.getMessage()+" "+e.getCause());
			e.printStackTrace();
		}
		
		return responseCode;
	
	}

	/**
	 * Makes no network call; returns 200 only when the destination equals one of the two expected
	 * names and a stored entry's token equals the destination's third part, otherwise 0.
	 */
	static int checkValidMandatorId(ConnectionContext context,ConsumerInfo info)
	{
	    /*
		 * Checking for following subjects (Validating its listening to Correct mandators).
		 * -Subject like as:
		 * 			*.MANDATOR1.instances.>
						|
						|
					getting mandator1 and Matching with Login Details if it is valid the returning status code 200
		 * 
		 * -Subject like as:
		 * 			*.MANDATOR1.state.>
						|
						|
					getting mandator1 and Matching with Login Details if it is valid the returning status code 200
		 */
	    String mandatorId = context.getClientId();
	 
	    String checkInstancesSubject = subject+mandatorId+instancesSubject;
        String checkStateSubject = subject+mandatorId+stateSubject;
		
	 
		String destination = info.getDestination().toString();
		// replaceAll takes a regex, but these prefixes hold no special characters, so each
		// occurrence is removed literally.
		destination = destination.replaceAll("topic://", "");
		destination = destination.replaceAll("queue://", "");
		
		// Either '/' or '.' splits, and runs of delimiters give no empty tokens: "a.b/M1" gives
		// [a, b, M1], so destinationParts[2] is "M1".
		StringTokenizer strToken = new StringTokenizer(destination, "/.");
		String [] destinationParts = new String [strToken.countTokens()];
		int i =0;

		while (strToken.hasMoreTokens())
		{
			destinationParts[i] = strToken.nextToken().toString();
			i++;
		}
		
		 String tokenMandator = null;
	     
		// Each entry's token is compared with the context's connection id string; if several
		// match, the last one in the map's unspecified iteration order wins.
		for (UserDetails userInfo : connections.values()) 
		{
			System.out.println("userInfo from list "+userInfo.getTokenMandator().toString());
			if(userInfo.getTokenMandator().toString().equals(context.getConnection().getConnectionId().toString()))
			{
				tokenMandator = userInfo.getTokenMandator().toString();
				System.out.println("tokenMandator "+tokenMandator);
				
			}
		}
		
		int responseCode = 0;
		
		System.out.println("destination "+destination);
		System.out.println("checkStateSubject "+checkStateSubject);
		System.out.println("checkInstancesSubject "+checkInstancesSubject);
		if (destination.equals(checkStateSubject) || destination.equals(checkInstancesSubject)) 
		{
			responseCode = HttpURLConnection.HTTP_OK;
		}
	
		// A name match alone is not enough: without a matching entry, or with fewer than three
		// parts, the result is reset to 0.
		if(tokenMandator  != null)
		{
			if(destinationParts.length > 2 && tokenMandator.equals(destinationParts[2]))
			{
				//valid mandator id
			}
			else
			{
				//Invalid mandator id
				responseCode  = 0;
			}
		}
		else
		{
			//Invalid mandator id
			responseCode  = 0;
		}
		
		return  responseCode;
	
	}
	
	
	/**
	 * Builds an HTTP Basic header: "u" and "p" give "u:p", encoded as "Basic dTpw"; getBytes uses
	 * the platform default charset.
	 */
	static String getAuthString(String username, String password)
	{
        String authString = username + ":" + password;
        authString = "Basic " + Base64.getEncoder().encodeToString(authString.getBytes());
        return authString;
    }
	
	/**
	 * Returns null after printing the trace on a parse error; valid JSON that is not an object
	 * throws ClassCastException to the caller.
	 */
	static JSONObject parseJSONObjectFromString(String jsonText)
	{
		JSONParser parser = new JSONParser();
		JSONObject json = null;
		
		try
		{
			json = (JSONObject) parser.parse(jsonText);				
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
		return json;
	}
	
	static JSONObject parseJSONObjectInputStream(InputStream inputStream)
	{
		// "\\A" matches only at the start of input, so a single next() returns the whole stream as
		// one string.
		java.util.Scanner s = new java.util.Scanner(inputStream).useDelimiter("\\A");
		String jsonText = s.hasNext() ? s.next() : "";
		// Closing the Scanner also closes the connection's input stream.
		s.close();
		
		JSONParser parser = new JSONParser();
		JSONObject json = null;
		
		try
		{
			json = (JSONObject) parser.parse(jsonText);				
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Calls authServiceUrl and succeeds only if mq_service_config.token_mandator in the response
	 * equals the client id. It then stores the credentials and returns the HTTP status; every
	 * other outcome, exceptions included, gives 0.
	 */
	int checkLoginDetail(ConnectionInfo connection)
	{
		
		if (connection.getUserName() == null || connection.getPassword() == null || connection.getClientId() == null) 
		{
			return 0;
		}
					
		String username = connection.getUserName().toString();
		String password = connection.getPassword().toString();
		String token = connection.getClientId().toString();			
		
		int responseCode = 0;
		
		try
		{
			URL url = new URL(authServiceUrl);
	        HttpURLConnection con = (HttpURLConnection) url.openConnection();

	        // optional default is GET
	        con.setRequestMethod("GET");

	        //add request header

	        con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
	        con.setRequestProperty("Authorization", getAuthString(username, password));
	        con.setConnectTimeout(15000);

	        con.setDoOutput(true);

	        responseCode =  con.getResponseCode();
	        // getInputStream throws for statuses of 400 and above, which the catch turns into 0.
	        JSONObject jsonobj = parseJSONObjectInputStream(con.getInputStream());
			// The nested value is turned back into text and parsed again, so it works whether it
			// arrives as an object or as a JSON string; a missing key throws and yields 0.
			JSONObject serviceConfigobj = parseJSONObjectFromString(jsonobj.get("mq_service_config").toString());
			
			// check if token is valid
			
			if(!token.equals(serviceConfigobj.get("token_mandator").toString()))
			{
				responseCode  = 0;
			}
			else
			{
				connections.put(connection.getConnectionId(), new Helper().new UserDetails(username, password, token));
			}
			
		}
		catch (Exception e)
		{
			responseCode = 0;
			e.printStackTrace();
		}
		return responseCode;
	}
	
	
	/**
	 * Takes the credentials from a stored entry matched as in checkValidMandatorId, then asks
	 * validateTokenUrl whether they fit the consumer's client id. Returns the HTTP status, or 0 on
	 * failure; info.getClientId() is read outside the try, so it must not be null.
	 */
	int checkMandatorId(ConnectionContext context,ConsumerInfo info)
	{
		
		String username  = null;
		String password = null;
		String token = info.getClientId().toString();
		
		
		for (UserDetails userInfo : connections.values()) 
		{
			if(userInfo.getTokenMandator().toString().equals(context.getConnection().getConnectionId().toString()))
			{
				  username  = userInfo.getUsername().toString();
				  password =  userInfo.getPassword().toString();
			}
		}
		
		
				
		int responseCode = 0;
		
		// With no matching entry, it returns 0 without contacting the service.
		if (username == null || password == null) 
		{
			return 0;
		}
		
		
		try
		{
			URL url = new URL(validateTokenUrl);
	        HttpURLConnection con = (HttpURLConnection) url.openConnection();

	        // optional default is GET
	        con.setRequestMethod("GET");

	        //add request header
	        con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
	        con.setRequestProperty("token_mandator", token);
	        con.setRequestProperty("Authorization", getAuthString(username, password));
	        con.setConnectTimeout(15000);

	        con.setDoOutput(true);

	        responseCode =  con.getResponseCode();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return responseCode;
	
	}
	

	

}
