/*
 * Lets broker configuration set six properties through bean setters, then installs the
 * authentication filter in front of the given broker. Unset strings stay null, and
 * checkAuthentication defaults to false, which records logins without calling the service. The
 * values are copied when installPlugin runs, so later setter calls do not reach an installed
 * filter.
 */
package com.zentedex.auth;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerPlugin;

public class RestAuthenticationPlugin implements BrokerPlugin 
{

	/**
	 * Used by the login check that reads mq_service_config from the response.
	 */
	private String authServiceUrl;
	private String validateTokenUrl;
	private String subject ;
	private String instancesSubject;
	private String stateSubject;
	/**
	 * Defaults to false, which skips the login service for new connections.
	 */
	private boolean checkAuthentication;

	
	public String getAuthServiceUrl() 
	{
		return authServiceUrl;
	}

	public void setAuthServiceUrl(String authServiceUrl) 
	{
		this.authServiceUrl = authServiceUrl;
	}
	
	public String getSubject() 
	{
		return subject;
	}
	public void setSubject(String subject) 
	{
		this.subject = subject;
	}
	public String getInstancesSubject() 
	{
		return instancesSubject;
	}
	public void setInstancesSubject(String instancesSubject) 
	{
		this.instancesSubject = instancesSubject;
	}
	
	public String getStateSubject() 
	{
		return stateSubject;
	}
	public void setStateSubject(String stateSubject) 
	{
		this.stateSubject = stateSubject;
	}
	
	public String getValidateTokenUrl() 
	{
		return validateTokenUrl;
	}

	public void setValidateTokenUrl(String validateTokenUrl) 
	{
		this.validateTokenUrl = validateTokenUrl;
	}
	public boolean isCheckAuthentication() 
	{
		return checkAuthentication;
	}

	public void setCheckAuthentication(boolean checkAuthentication) 
	{
		this.checkAuthentication = checkAuthentication;
	}
	
	
	@Override
	public Broker installPlugin(Broker broker) throws Exception 
	{

		
		// Wraps the given broker so that every connection and consumer passes through the filter
		// before reaching it.
		return new RestAuthenticationBroker(broker, authServiceUrl,validateTokenUrl,subject,instancesSubject,stateSubject,checkAuthentication);

	}

	
}
