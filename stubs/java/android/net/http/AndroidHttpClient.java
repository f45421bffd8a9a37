// Stand-in for the platform's android.net.http.AndroidHttpClient, which Android no longer ships,
// over Apache httpclient 4.5. Its connection and socket timeouts are read from getParams() at each
// request. Under Robolectric, android-all's older copies of a few org.apache.http classes
// (HttpConnectionParams, the conn.ssl verifiers, ConnectTimeoutException) take the place of
// httpclient's own, so the sockets are made here with the JDK, without httpclient's socket
// factories that call those classes' newer members, and a connect timeout is thrown as
// ConnectTimeoutException(String), a constructor both copies have.
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
    private final HttpParams params = new BasicHttpParams();
    private final CloseableHttpClient client;

    private AndroidHttpClient(String userAgent) {
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", new PlainSockets())
                        .register("https", new TlsSockets())
                        .build());
        // Like the platform's client: the body comes as sent, and redirects are not followed.
        client = HttpClientBuilder.create()
                .setConnectionManager(connections)
                .setUserAgent(userAgent)
                .disableContentCompression()
                .disableRedirectHandling()
                .build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /** The client's settings; HttpConnectionParams' connection and socket timeouts are used. */
    public HttpParams getParams() {
        return params;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        HttpClientContext context = HttpClientContext.create();
        context.setRequestConfig(RequestConfig.custom()
                .setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params))
                .setSocketTimeout(HttpConnectionParams.getSoTimeout(params))
                .build());
        return client.execute(request, context);
    }

    private static class PlainSockets implements ConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket connected = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                connected.bind(localAddress);
            }
            try {
                connected.connect(remoteAddress, connectTimeout);
            } catch (SocketTimeoutException e) {
                connected.close();
                throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
            }
            return connected;
        }
    }

    /** TLS over the JDK's default socket factory; the JDK checks the server's name. */
    private static class TlsSockets extends PlainSockets implements LayeredConnectionSocketFactory {
        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket connected = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
            return createLayeredSocket(connected, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket tls = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            // the handshake waits no longer than a read of the answer would
            tls.setSoTimeout(HttpClientContext.adapt(context).getRequestConfig().getSocketTimeout());
            try {
                tls.startHandshake();
            } catch (SocketTimeoutException e) {
                tls.close();
                throw new ConnectTimeoutException("TLS handshake with " + target + " timed out");
            }
            return tls;
        }
    }
}
