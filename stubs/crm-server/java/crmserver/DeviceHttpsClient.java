/*
 * Host part of the JVM that runs the app against the stand-in (not the server, and not the real
 * device): Android's HTTPS client ignores a streaming mode when a request has no body, so a GET
 * that sets setChunkedStreamingMode stays a GET; the JDK's client throws a ProtocolException for
 * it before it sends anything. This client hands every https connection on to the JDK's, but
 * drops the streaming mode of a request without output, as the device does.
 */
package crmserver;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

final class DeviceHttpsClient extends HttpsURLConnection {

    private static boolean sInstalled;

    /** Makes this JVM's https URLs open through this client (once per JVM). */
    static synchronized void install() throws IOException {
        if (sInstalled) {
            return;
        }
        sInstalled = true;
        // a URL made before the factory keeps the JDK's own handler, and lends it to URLs made on it
        URL jdkHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new DeviceHttpsClient(url, (HttpsURLConnection) new URL(jdkHttps, url.toString()).openConnection());
            }
        });
    }

    private final HttpsURLConnection mConnection;
    private int mChunkLength = -1;

    private DeviceHttpsClient(URL url, HttpsURLConnection connection) {
        super(url);
        mConnection = connection;
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        mChunkLength = chunkLength;
    }

    /** The streaming mode takes effect only for a request with output, as on the device. */
    private HttpsURLConnection prepared() {
        if (mChunkLength != -1 && mConnection.getDoOutput()) {
            mConnection.setChunkedStreamingMode(mChunkLength);
        }
        mChunkLength = -1;
        return mConnection;
    }

    @Override public void connect() throws IOException { prepared().connect(); }
    @Override public OutputStream getOutputStream() throws IOException { return prepared().getOutputStream(); }
    @Override public InputStream getInputStream() throws IOException { return prepared().getInputStream(); }
    @Override public int getResponseCode() throws IOException { return prepared().getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return prepared().getResponseMessage(); }
    @Override public InputStream getErrorStream() { return mConnection.getErrorStream(); }
    @Override public void disconnect() { mConnection.disconnect(); }
    @Override public boolean usingProxy() { return mConnection.usingProxy(); }

    @Override public void setRequestMethod(String method) throws ProtocolException { mConnection.setRequestMethod(method); }
    @Override public String getRequestMethod() { return mConnection.getRequestMethod(); }
    @Override public void setDoOutput(boolean doOutput) { mConnection.setDoOutput(doOutput); }
    @Override public boolean getDoOutput() { return mConnection.getDoOutput(); }
    @Override public void setDoInput(boolean doInput) { mConnection.setDoInput(doInput); }
    @Override public boolean getDoInput() { return mConnection.getDoInput(); }
    @Override public void setUseCaches(boolean useCaches) { mConnection.setUseCaches(useCaches); }
    @Override public boolean getUseCaches() { return mConnection.getUseCaches(); }
    @Override public void setConnectTimeout(int timeout) { mConnection.setConnectTimeout(timeout); }
    @Override public int getConnectTimeout() { return mConnection.getConnectTimeout(); }
    @Override public void setReadTimeout(int timeout) { mConnection.setReadTimeout(timeout); }
    @Override public int getReadTimeout() { return mConnection.getReadTimeout(); }
    @Override public void setInstanceFollowRedirects(boolean follow) { mConnection.setInstanceFollowRedirects(follow); }
    @Override public boolean getInstanceFollowRedirects() { return mConnection.getInstanceFollowRedirects(); }
    @Override public void setFixedLengthStreamingMode(int length) { mConnection.setFixedLengthStreamingMode(length); }
    @Override public void setFixedLengthStreamingMode(long length) { mConnection.setFixedLengthStreamingMode(length); }
    @Override public void setRequestProperty(String key, String value) { mConnection.setRequestProperty(key, value); }
    @Override public void addRequestProperty(String key, String value) { mConnection.addRequestProperty(key, value); }
    @Override public String getRequestProperty(String key) { return mConnection.getRequestProperty(key); }
    @Override public Map<String, List<String>> getRequestProperties() { return mConnection.getRequestProperties(); }

    @Override public String getHeaderField(String name) { return mConnection.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return mConnection.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return mConnection.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return mConnection.getHeaderFields(); }
    @Override public int getContentLength() { return mConnection.getContentLength(); }
    @Override public long getContentLengthLong() { return mConnection.getContentLengthLong(); }
    @Override public String getContentType() { return mConnection.getContentType(); }
    @Override public String getContentEncoding() { return mConnection.getContentEncoding(); }

    @Override public String getCipherSuite() { return mConnection.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return mConnection.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return mConnection.getServerCertificates(); }
    @Override public void setHostnameVerifier(HostnameVerifier verifier) { mConnection.setHostnameVerifier(verifier); }
    @Override public HostnameVerifier getHostnameVerifier() { return mConnection.getHostnameVerifier(); }
    @Override public void setSSLSocketFactory(SSLSocketFactory factory) { mConnection.setSSLSocketFactory(factory); }
    @Override public SSLSocketFactory getSSLSocketFactory() { return mConnection.getSSLSocketFactory(); }
}
