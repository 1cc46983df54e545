/*
 * Stand-in for the REST login service that the plug-in asks at validateTokenUrl (Helper.validateLoginDetails).
 * The real service is outside this project; this one answers a GET with 200 when the Basic username and
 * password and the token_mandator header stand as one line "username:password:mandator" in stubs/users.txt,
 * and with 401 otherwise.
 * Start it from the project's root: java stubs/LoginService.java [port]   (default 8181, as in conf/activemq.xml)
 */
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class LoginService
{
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
		List<String> users = Files.readAllLines(Path.of("stubs", "users.txt"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange ->
		{
			int code = HttpURLConnection.HTTP_UNAUTHORIZED;
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String mandator = exchange.getRequestHeaders().getFirst("token_mandator");
			if (exchange.getRequestMethod().equals("GET") && authorization != null && authorization.startsWith("Basic ") && mandator != null)
			{
				try
				{
					String login = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
					if (users.contains(login + ":" + mandator))
					{
						code = HttpURLConnection.HTTP_OK;
					}
				}
				catch (IllegalArgumentException e)
				{
					// not Base64: refused
				}
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " mandator " + mandator + ": " + code);
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
		System.out.println("login service stand-in on http://localhost:" + port);
	}
}
