/*
 * Filters an ActiveMQ broker chain so that new connections and consumers are checked through
 * Helper before being passed on. Refusals are thrown as SecurityException, so the next broker
 * never sees them. The constructor copies its settings into Helper's static fields, so the most
 * recently built instance sets them for the whole JVM.
 */
package com.zentedex.auth;

import java.net.HttpURLConnection;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.region.Subscription;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.ConsumerInfo;

public class RestAuthenticationBroker extends BrokerFilter 
{
	/**
	 * When true, each connection must pass the login service; when false, its credentials are only
	 * recorded.
	 */
	private boolean checkAuthentication;
	public RestAuthenticationBroker(Broker next, String authServiceUrl,String validateTokenUrl,String subject,String instancesSubject,String stateSubject,boolean checkAuthentication) 
	{
		super(next);

		Helper.authServiceUrl = authServiceUrl;
		Helper.validateTokenUrl = validateTokenUrl;
		Helper.subject = subject;
		Helper.instancesSubject = instancesSubject;
		Helper.stateSubject = stateSubject;
		this.checkAuthentication = checkAuthentication;
	}
	
	@Override
	public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception 
	{
		
		
		// Locks only the given ConnectionInfo object, so calls for different connections do not
		// block each other.
		synchronized (info) 
		{
			if(checkAuthentication)
			{
				System.out.println("adding newly created Connection ID "+info.getConnectionId());
				
				int respCode = 0;
				respCode = Helper.validateLoginDetails(info);
			
				// Any status but 200, including 0 for missing fields or failures, throws before
				// super.addConnection.
				if(respCode!=HttpURLConnection.HTTP_OK)
				{
					throw new SecurityException("Invalid Login Details. ");
				}
				else
				{
					super.addConnection(context, info);
				}
			}
			else
			{
				// Recorded even without verification so that later consumer checks can find the
				// connection's entry.
				Helper.storeLoginDetails(info);
				super.addConnection(context, info);
				
			}
		}
			
		
	}
	

	@Override
	public Subscription addConsumer(ConnectionContext context, ConsumerInfo info) throws Exception 
	{
		synchronized (info) 
		{
			// A consumer with no client id is not passed down the chain; null is returned in place
			// of a subscription.
			if (info.getClientId() != null) 
			{
				int respCode = 0;
			
				respCode = Helper.checkValidMandatorId(context,info);
			
				if(respCode != HttpURLConnection.HTTP_OK)
				{
					throw new SecurityException("Invalid Login Details. ");
					
				}
				else
				{
			
					return super.addConsumer(context, info);
				}
			} 
			else 
			{
				return null;
				
			}
		}

	}


	@Override
	public void removeConnection(ConnectionContext context, ConnectionInfo info, Throwable error) throws Exception 
	{
		// Removing Connection from Active Connections if it exists. 
		
		synchronized (info) 
		{
			System.out.println("removing Active Connection "+info.getConnectionId());
			// Dropping the entry first keeps closed connections out of consumer checks; removing
			// an absent key does nothing.
			Helper.connections.remove(info.getConnectionId());
			super.removeConnection(context, info, error);	
		}
	}
		
}
