/*
 * Wraps a platform SSL socket factory so that every socket it creates has only TLS 1.2 enabled,
 * and installs that wrapper on HTTPS connections when running on Android API levels 16 to 20. Each
 * createSocket overload asks the delegate for a socket and passes the result through
 * enableProtocols before returning it. followRedirects resolves a URL's final address on a
 * background thread by following 301, 302 and 303 responses hop by hop, and reports the result on
 * the main thread.
 */
package com.fenlerel.g.network;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory
{
/**
 * The only protocol name handed to setEnabledProtocols, so a socket from this factory negotiates
 * TLS 1.2 or nothing.
 */
private static final String[] protocols = {"TLSv1.2"};

/**
 * The underlying factory that does all the real socket work; cipher suite queries pass straight
 * through to it.
 */
final SSLSocketFactory delegate;

public TlsSocketFactory(SSLSocketFactory base) {
    this.delegate = base;
}

@Override
public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
}

@Override
public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
}

@Override
public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    // This layered variant wraps an already connected socket s; host, port and autoClose go to the
    // delegate unchanged.
    return enableProtocols(delegate.createSocket(s, host, port, autoClose));
}

@Override
public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    return enableProtocols(delegate.createSocket(host, port));
}

@Override
public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
    return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
}

@Override
public Socket createSocket(InetAddress host, int port) throws IOException {
    return enableProtocols(delegate.createSocket(host, port));
}

@Override
public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
}

private Socket enableProtocols(Socket s)
{
    // Sockets that are not SSLSockets are returned untouched.
    if (s instanceof SSLSocket) {
        final SSLSocket sslSocket = (SSLSocket) s;
        sslSocket.setEnabledProtocols(protocols);
    }
    return s;
}

/**
 * Utility method to set TLS 1.2 SSLFactory on HttpsURLConnection.
 * It only applies on API levels 16 to 20.
 * @param connection HttpsURLConnection to configure
 */
public static void upgradeToTls12(URLConnection connection)
{
// JELLY_BEAN is API 16 and LOLLIPOP is API 21, so on API 19 the factory is replaced and on API 21
// nothing happens; non-HTTPS connections are always left alone.
if(connection instanceof HttpsURLConnection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
        && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    {
    try
        {
        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        // Null arguments make the context use the default key managers, trust managers and random
        // source.
        sc.init(null, null, null);
        ((HttpsURLConnection)connection).setSSLSocketFactory(new TlsSocketFactory(sc.getSocketFactory()));
        }
    catch (Exception e)
        {
        // On failure the connection keeps whatever socket factory it already had.
        Log.e("", "Error while setting TLS 1.2", e);
        }
    }
}

/**
 * This is a callback to be used asynchronously.
 */
public interface ResultCallback
{
    void onResult(String result);
}

/**
 * This will follow the redirects and will call the callbacks on the GUI thread
 * when done. Its purpose is to find the end url
 */
public static void followRedirects(final String url, final ResultCallback callback)
{
    // Run on the thread pool executor so the lookup does not queue behind other AsyncTasks on the
    // default serial executor.
    new AsyncTask<String, Void, String>()
        {
        @Override
        protected String doInBackground(String... params)
            {
            return resolveRedirects(params);
            }

        @Override
        protected void onPostExecute(String result)
            {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the callback does too.
            deliverResult(result);
            }

        protected String resolveRedirects(String... params)
            {
            String url = params[0];
            Set<String> reached = new HashSet<String>();
            try {
                // Each hop opens a new connection. The loop ends at a non-redirect status, a
                // missing Location, or a Location already reached.
                while (true) {
                    reached.add(url);
                    URL u = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) u.openConnection();
                    upgradeToTls12(con);
                    con.setReadTimeout(10000);
                    con.setConnectTimeout(15000);
                    // Turning off automatic redirects lets getResponseCode report each 3xx status
                    // itself, which the loop needs in order to see and record every hop.
                    con.setInstanceFollowRedirects(false);

                    int status = con.getResponseCode();
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM ||
                            status == HttpURLConnection.HTTP_SEE_OTHER) {
                        String next = con.getHeaderField("Location");
                        // A relative Location is resolved against the current URL. If A redirects
                        // to B and B back to A, A is already in reached, so the loop stops and B
                        // is returned.
                        if(next != null && !reached.contains(new URL(u, next).toString())) {
                            url = new URL(u, next).toString();
                        } else
                            break;
                    } else
                        break;
                }
            }catch (Throwable t)
                {
                }
            // Any exception ends the loop with url still holding the address being fetched, so a
            // timeout on the second hop returns that second address.
            return url;
            }

        protected void deliverResult(String result)
            {
            callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
}
}
