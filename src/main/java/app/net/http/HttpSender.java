/*
 * Sends one request described by a RequestBuilder over HttpURLConnection and reports the result to
 * a ResponseCallback. send opens the URL and writes the body, compressed with gzip when the
 * builder asks for it. On HTTP 200 it reads the whole response and calls onSuccess; any other
 * status goes to onFailure. If the attempt throws before any callback ran, send looks the host up
 * with resolveHost. It then points the same builder at the first returned address and hands off to
 * sendWithHost on a new sender, which reports errors directly. The SSL socket factory from
 * TlsConfig is cached in a static field that every sender shares.
 */
package app.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.transsion.core.CoreUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import app.log.AppLog;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
public class HttpSender {
    /**
     * Shared with the caller, not copied: the fallback in send changes its URL and headers before
     * it builds a second sender from it.
     */
    private RequestBuilder request;
    /**
     * Created on the first HTTPS request and reused after that. If TlsConfig returns no context,
     * it stays null and the next HTTPS request tries again.
     */
    private static SSLSocketFactory sslSocketFactory;

    public HttpSender(RequestBuilder requestBuilder) {
        this.request = requestBuilder;
    }

    /**
     * Blocks the calling thread for the whole exchange, including any DNS lookup and second
     * attempt. A null callback skips reporting but leaves the rest of the flow the same.
     */
    public void send(ResponseCallback callback) {
        HttpURLConnection connection = null;
        StringBuilder sb = new StringBuilder();
        // Stays -1 when the failure comes before a status line is read, so onError can receive -1.
        int responseCode = -1;
        // Set just before a callback is invoked. The catch block checks it, so one request never
        // gets a success or failure followed by an error or retry result.
        boolean answered = false;
        // Declared outside the try so the catch can tell whether the URL parsed. A malformed URL
        // leaves it null, and that exception is only logged, with no callback.
        URL originUrl = null;
        try {
            originUrl = new URL(request.getUrl());
            connection = (HttpURLConnection) originUrl.openConnection();
            if (connection instanceof HttpsURLConnection) {
                if (sslSocketFactory == null) {
                    SSLContext sslContext = TlsConfig.createSslContext();
                    if(sslContext!=null)
                    {
                        sslSocketFactory = sslContext.getSocketFactory();
                    }
                }
                // Without a factory, the connection keeps the platform's default SSL socket
                // factory and hostname verifier.
                if (sslSocketFactory!=null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(TlsConfig.HOSTNAME_VERIFIER);
                }
            }
            // Headers are applied in insertion order. setRequestProperty replaces an earlier value
            // for the same key.
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            connection.setRequestMethod(request.getMethod());
            connection.setReadTimeout(request.getReadTimeout());
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setDoInput(true);
            // Output is always enabled and the body is always written. A null body makes getBytes
            // throw, and the catch block below handles that like a network failure.
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            // Only the body bytes are compressed. This method adds no Content-Encoding header, so
            // any such header must come from the builder's headers.
            if (request.isGzip()) {
                GZIPOutputStream dataOutputStream = new GZIPOutputStream(connection.getOutputStream());
                dataOutputStream.write(request.getBody().getBytes());
                dataOutputStream.flush();
                dataOutputStream.close();
            } else {
                DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                dataOutputStream.write(request.getBody().getBytes());
                dataOutputStream.flush();
                dataOutputStream.close();
            }
            // Blocks until the status line arrives, limited by the read timeout.
            responseCode = connection.getResponseCode();
            AppLog.LOG.i("url:" + request.getUrl() + " code:" + responseCode
                    + " Post Data:" + request.getBody());

            // Only 200 counts as success. A 201 or 204 goes to onFailure with an empty string,
            // because nothing is read for other codes.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = "";
                // readLine drops line terminators, so a body of "a\nb" is passed on as "ab".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                AppLog.LOG.i("net data:" + sb);
                reader.close();
                inputStream.close();
                // With no callback, the body is read and logged but then discarded.
                if(callback!=null)
                {
                    answered = true;
                    callback.onSuccess(responseCode,sb.toString());
                }
            } else if (callback != null) {
                answered = true;
                callback.onFailure(responseCode, sb.toString());
            }
        } catch (final Throwable e) {
            AppLog.LOG.i("url:" + request.getUrl() + " exception:" + e.getMessage());
            AppLog.LOG.e(Log.getStackTraceString(e));
            // Resolve the host over DNS-over-HTTPS and retry against the first answer's address,
            // unless the exception came from the callback
            if (originUrl != null && !answered) {
                // resolveHost returns "" when offline or after a failed lookup. new JSONObject("")
                // then throws, and the inner catch reports onError.
                String dnsAnswer = resolveHost(originUrl.getHost());
                try {
                    StringBuilder builder = new StringBuilder();
                    JSONObject jsonObject = new JSONObject(dnsAnswer);
                    // Expects an object with an "Answer" array whose entries carry type, TTL and
                    // data. A missing key throws into the inner catch.
                    JSONArray answers = jsonObject.getJSONArray("Answer");
                    if (answers.length() > 0) {
                        // Only the first entry's data becomes the new target, whatever that
                        // entry's type is.
                        String ip = answers.getJSONObject(0).getString("data");
                        for (int i = 0; i < answers.length(); i++) {
                            JSONObject answerObj = answers.getJSONObject(i);
                            builder.append(answerObj.getInt("type"))
                                    .append("|").append(answerObj.getInt("TTL"))
                                    .append("|").append(answerObj.getString("data")).append(";");
                        }
                        request.setUrl(request.getUrl().replace(originUrl.getHost(), ip));
                        // Carries the original name so the server still sees it. The builder keeps
                        // the IP-based URL and this header after the call.
                        request.putHeader("host", originUrl.getHost());
                        // Passes the original name so TLS checks run against it rather than the
                        // address. This runs synchronously inside the catch, before the finally
                        // disconnects the first connection.
                        request.build().sendWithHost(callback,originUrl.getHost());
                    } else if (callback != null) {
                        callback.onError(responseCode, e.getMessage());
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                    if(callback!=null)
                    {
                        callback.onError(responseCode,err.getMessage());

                    }
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Second attempt against an already resolved address, with the same request steps as send. The
     * TLS socket factory and hostname verifier come from TlsConfig for the given host name. Any
     * exception only produces onError, with no further lookup, so the chain stops after one retry.
     */
    public void sendWithHost(final ResponseCallback callback,final  String host) {
        HttpURLConnection connection = null;
        StringBuilder sb = new StringBuilder();
        int responseCode = -1;
        boolean answered = false;
        try {
            URL url = new URL(request.getUrl());
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {

                ((HttpsURLConnection) connection).setHostnameVerifier(TlsConfig.HostnameVerifiers.forHost(host));
                ((HttpsURLConnection) connection).setSSLSocketFactory(TlsConfig.SocketFactories.forHost(host));

            }
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            connection.setRequestMethod(request.getMethod());
            connection.setReadTimeout(request.getReadTimeout());
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            if (request.isGzip()) {
                GZIPOutputStream dataOutputStream = new GZIPOutputStream(connection.getOutputStream());
                dataOutputStream.write(request.getBody().getBytes());
                dataOutputStream.flush();
                dataOutputStream.close();
            } else {
                DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                dataOutputStream.write(request.getBody().getBytes());
                dataOutputStream.flush();
                dataOutputStream.close();
            }

            responseCode = connection.getResponseCode();
            AppLog.LOG.i("url:" + request.getUrl() + " code:" + responseCode
                    + " Post Data:" + request.getBody());

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                AppLog.LOG.i("net data:" + sb);
                reader.close();
                inputStream.close();
                if(callback!=null)
                {
                    answered = true;
                    callback.onSuccess(responseCode,sb.toString());
                }
            } else if (callback != null) {
                answered = true;
                callback.onFailure(responseCode, sb.toString());
            }
        } catch (final Throwable e) {
            AppLog.LOG.i("url:" + request.getUrl() + " exception:" + e.getMessage());
            AppLog.LOG.e(Log.getStackTraceString(e));
            if(callback!=null && !answered)
            {
                callback.onError(responseCode,e.getMessage());

            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Makes a blocking GET for the host's A records and returns the raw JSON text. Returns "" when
     * no connected network is active, when the status is not 200 (nothing is appended), or on any
     * exception.
     */
    public  String resolveHost(String host)
    {
        String result = "";
        ConnectivityManager cm =
                (ConnectivityManager) CoreUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Requires the active network to be both available and connected; a null active network
        // counts as offline.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isAvailable() && activeNetwork.isConnected();
        if (!isConnected) {
            return result;
        }
        StringBuilder sb = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            // The host is concatenated into the query without encoding. type=A asks only for IPv4
            // records.
            URL url = new URL("https://dns.google.com/resolve?name="+host+"&type=A");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Android-device");
            // Fixed 15-second limits, separate from the timeouts set on the builder.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-type", "application/json");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(conn.getInputStream());
                // No charset is given here, so the platform default decodes the reply.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            conn.disconnect();
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
