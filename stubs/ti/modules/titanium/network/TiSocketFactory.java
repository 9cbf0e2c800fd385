// Stand-in for the Titanium SDK's TiSocketFactory, which no registry here serves: an
// SSLSocketFactory over a TLS context made from the given managers, nulls meaning the JVM's
// defaults (so -Djavax.net.ssl.trustStore is honoured). The protocol argument is not used.
package ti.modules.titanium.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TiSocketFactory extends SSLSocketFactory
{
	private final SSLSocketFactory factory;

	public TiSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers, int protocol)
		throws GeneralSecurityException
	{
		// Always plain TLS whatever protocol is passed, whereas Titanium's factory chooses the TLS
		// versions from that argument.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, null);
		factory = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException
	{
		// Sockets are returned exactly as the context makes them, whereas Titanium's factory also
		// sets each new socket's enabled protocols to the chosen versions.
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
		throws IOException
	{
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
