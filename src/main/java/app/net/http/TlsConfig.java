/*
 * Supplies the TLS pieces for HTTPS connections that dial one address while a separate host name
 * must be used for the certificate check and the server name. createSslContext builds a context
 * from the platform defaults. HostnameVerifiers.forHost and SocketFactories.forHost each wrap the
 * platform default so that the given host is checked or sent instead of the connection's address.
 * A connection that installs only one of the two wrappers gets only that half of the substitution.
 */
package app.net.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import app.log.AppLog;

public class TlsConfig {

    /** The platform's verifier. */
    public static final HostnameVerifier HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /** A TLS context with the platform's trust, or null when none can be made. */
    public static SSLContext createSslContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Passing nulls makes the provider use its default key managers, its installed trust
            // managers and the default SecureRandom.
            context.init(null, null, null);
            return context;
        } catch (Exception e) {
            // Any failure, such as having no TLS provider, is logged and gives null, so callers
            // must check the result before using it.
            AppLog.LOG.e("TLS context: " + e);
            return null;
        }
    }

    public static class HostnameVerifiers {
        /** Checks the certificate against host, not against the address in the URL. */
        public static HostnameVerifier forHost(final String host) {
            return new HostnameVerifier() {
                @Override
                public boolean verify(String address, SSLSession session) {
                    // The address argument is ignored. The session's certificate is checked
                    // against the fixed host, so a URL holding a bare IP address can still pass
                    // when the certificate names host.
                    return HOSTNAME_VERIFIER.verify(host, session);
                }
            };
        }
    }

    public static class SocketFactories {
        /** The default factory, with host as the TLS server name. */
        public static SSLSocketFactory forHost(final String host) {
            // The default factory is read once, when forHost is called, so later changes to the
            // default don't reach this wrapper.
            final SSLSocketFactory base = HttpsURLConnection.getDefaultSSLSocketFactory();
            return new SSLSocketFactory() {
                @Override
                public Socket createSocket(Socket socket, String address, int port, boolean autoClose)
                        throws IOException {
                    // Only this layered overload, which wraps a socket that is already connected,
                    // swaps in host. The TLS layer then takes host as the peer name while the TCP
                    // connection stays at the address.
                    return base.createSocket(socket, host, port, autoClose);
                }

                @Override
                public Socket createSocket(String address, int port) throws IOException {
                    // The overloads that open their own connection pass the caller's address
                    // through unchanged.
                    return base.createSocket(address, port);
                }

                @Override
                public Socket createSocket(String address, int port, InetAddress localHost, int localPort)
                        throws IOException {
                    return base.createSocket(address, port, localHost, localPort);
                }

                @Override
                public Socket createSocket(InetAddress address, int port) throws IOException {
                    return base.createSocket(address, port);
                }

                @Override
                public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                           int localPort) throws IOException {
                    return base.createSocket(address, port, localAddress, localPort);
                }

                @Override
                public String[] getDefaultCipherSuites() {
                    return base.getDefaultCipherSuites();
                }

                @Override
                public String[] getSupportedCipherSuites() {
                    return base.getSupportedCipherSuites();
                }
            };
        }
    }
}
