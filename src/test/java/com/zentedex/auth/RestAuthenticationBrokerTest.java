/*
 * Runs the REST authentication plug-in in an embedded broker against the stub login service, which
 * is started once as a separate JVM before all tests. Each test builds a fresh non-persistent
 * broker through startBroker, opens connections through connect and checks which queues a consumer
 * may use. The client ID passed to connect is the mandator segment expected in the allowed
 * subjects. startBroker must run in every test, because stopBroker stops the broker after each
 * test.
 */
package com.zentedex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

// The plug-in inside an embedded broker, asking the login service stand-in of stubs/ (users in stubs/users.txt).
class RestAuthenticationBrokerTest
{
	static Process loginService;
	static String validateTokenUrl;
	BrokerService broker;

	@BeforeAll
	static void startLoginService() throws Exception
	{
		int port = freePort();
		// The stub runs as a single-file source program through the running JDK's own java
		// launcher, and its output goes to target/login-service.log. The relative paths assume the
		// working directory is the project root, since the stub also reads stubs/users.txt from
		// there.
		loginService = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/LoginService.java", String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File("target/login-service.log")).start();
		validateTokenUrl = "http://localhost:" + port + "/validateToken";
		// Polls with a plain TCP connect until the stub listens. Attempts run for tries 0 to 300,
		// 301 in all, with 100 ms between them, so the wait is about 30 seconds before the last
		// IOException is rethrown.
		for (int tries = 0; ; tries++)
		{
			try (Socket socket = new Socket("localhost", port))
			{
				return;
			}
			catch (IOException e)
			{
				if (tries == 300)
				{
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopLoginService()
	{
		loginService.destroy();
	}

	@AfterEach
	void stopBroker() throws Exception
	{
		broker.stop();
	}

	/**
	 * Port 0 lets the operating system choose a free port. The socket is closed on return, so the
	 * port is free but no longer held.
	 */
	static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	void startBroker(String url, boolean checkAuthentication, String separator) throws Exception
	{
		RestAuthenticationPlugin plugin = new RestAuthenticationPlugin();
		plugin.setAuthServiceUrl(url);
		// The same URL serves both settings, so a test that points at a port with no listener
		// affects both.
		plugin.setValidateTokenUrl(url);
		// The prefix ends with the separator and both suffixes begin with it. With "." the allowed
		// subjects are therefore like zentedex.mq.M1.instances.
		plugin.setSubject("zentedex" + separator + "mq" + separator);
		plugin.setInstancesSubject(separator + "instances");
		plugin.setStateSubject(separator + "state");
		plugin.setCheckAuthentication(checkAuthentication);
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setPlugins(new BrokerPlugin[] { plugin });
		// Port 0 gives an ephemeral port, which connect reads back through
		// getPublishableConnectString.
		broker.addConnector("tcp://localhost:0");
		broker.start();
	}

	Connection connect(String username, String password, String clientId) throws Exception
	{
		Connection connection = new ActiveMQConnectionFactory(broker.getTransportConnectors().get(0).getPublishableConnectString()).createConnection(username, password);
		connection.setClientID(clientId);
		try
		{
			// If start fails, for example on a refused login, the connection is closed before the
			// exception propagates, so a refused attempt leaves nothing open.
			connection.start();
		}
		catch (JMSException e)
		{
			connection.close();
			throw e;
		}
		return connection;
	}

	static void assertReceives(Connection connection, String subject) throws JMSException
	{
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Queue queue = session.createQueue(subject);
		MessageConsumer consumer = session.createConsumer(queue);
		// If no message arrives within 10000 ms, receive returns null and the cast's getText call
		// fails the test with a NullPointerException.
		session.createProducer(queue).send(session.createTextMessage(subject));
		assertEquals(subject, ((TextMessage) consumer.receive(10000)).getText());
	}

	static void assertConsumerRefused(Connection connection, String subject) throws JMSException
	{
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Only creating the consumer is expected to fail; creating the session and queue is not
		// checked.
		assertThrows(JMSSecurityException.class, () -> session.createConsumer(session.createQueue(subject)));
	}

	@Test
	void connectionIsAcceptedOnlyWhenTheLoginServiceAccepts() throws Exception
	{
		startBroker(validateTokenUrl, true, "/");
		connect("alice", "secret1", "M1").close();
		assertThrows(JMSSecurityException.class, () -> connect("alice", "wrong", "M1"));
		assertThrows(JMSSecurityException.class, () -> connect(null, "secret1", "M1"));
	}

	@Test
	void connectionIsRefusedWhenTheLoginServiceDoesNotAnswer() throws Exception
	{
		// Nothing listens on the fresh port, so the plug-in's request to validate cannot connect.
		startBroker("http://localhost:" + freePort() + "/validateToken", true, "/");
		assertThrows(JMSSecurityException.class, () -> connect("alice", "secret1", "M1"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "/", "." })
	void consumerIsAllowedOnlyOnItsOwnMandatorsSubjects(String separator) throws Exception
	{
		startBroker(validateTokenUrl, true, separator);
		try (Connection connection = connect("alice", "secret1", "M1"))
		{
			assertReceives(connection, String.join(separator, "zentedex", "mq", "M1", "instances"));
			assertReceives(connection, String.join(separator, "zentedex", "mq", "M1", "state"));
			assertConsumerRefused(connection, String.join(separator, "zentedex", "mq", "M2", "state"));
			assertConsumerRefused(connection, String.join(separator, "zentedex", "mq", "M1", "other"));
			assertConsumerRefused(connection, "orders");
		}
	}

	@Test
	void withoutCheckAuthenticationLoginDetailsAreOnlyStored() throws Exception
	{
		// Authentication is not checked, so a wrong password against an unreachable service still
		// connects and gets the M1 subjects.
		startBroker("http://localhost:" + freePort() + "/validateToken", false, "/");
		try (Connection connection = connect("alice", "wrong", "M1"))
		{
			assertReceives(connection, "zentedex/mq/M1/state");
			assertConsumerRefused(connection, "zentedex/mq/M2/instances");
		}
	}

	@Test
	void closedConnectionsLoginDetailsAreForgotten() throws Exception
	{
		startBroker(validateTokenUrl, false, "/");
		try (Connection connection = connect("alice", "secret1", "M1"))
		{
			assertReceives(connection, "zentedex/mq/M1/state");
		}
		// This reuses client ID M1 with no username or password after the first connection closed.
		// The refusal shows that access came from the stored details of the earlier connection,
		// not from the client ID alone.
		try (Connection connection = connect(null, null, "M1"))
		{
			assertConsumerRefused(connection, "zentedex/mq/M1/state");
		}
	}
}
