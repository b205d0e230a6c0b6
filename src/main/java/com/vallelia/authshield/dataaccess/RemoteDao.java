package com.vallelia.authshield.dataaccess;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.MySSLSocketFactory;
import com.vallelia.authshield.util.ErrorLogger;
import com.vallelia.authshieldapp.R;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Blocking HTTP calls to the organisation server and the time server; callers run them off the
 * main thread. The organisation server uses its own (self-signed) certificate, which the HTTPS
 * calls and trustHost accept.
 */
public class RemoteDao {

    /**
     * True in a release build: MainActivity closes after a failed device check.
     */
    public static boolean isReleased = true;

    private static final int TIMEOUT = 15000;
    private static final String FAILED_TO_CONNECT = "Failed to Connect";
    private static RemoteDao instance = null;

    private RemoteDao() {

    }

    public static synchronized RemoteDao getInstance() {
        if (instance == null) {
            instance = new RemoteDao();
        }
        return instance;
    }

    /**
     * POSTs params form-encoded (nothing when null) and returns the answer's body, or a text
     * containing "Failed to Connect" when there is none.
     */
    public String postDataFromHttp(Context context, String url, JSONObject params) {
        return post(url, params, false);
    }

    /**
     * As postDataFromHttp, accepting the organisation server's own certificate for its host.
     */
    public String postDataFromHttps(Context context, String url, JSONObject params) {
        return post(url, params, true);
    }

    /**
     * Lets the loopj client accept the organisation server's own certificate.
     */
    public void trustHost(AsyncHttpClient client, Context context) {
        client.setSSLSocketFactory(MySSLSocketFactory.getFixedSocketFactory());
        client.setTimeout(TIMEOUT);
    }

    /**
     * Returns the time server's Date header as epoch milliseconds in text, or a text containing
     * "Exception" when it cannot be read.
     */
    public String getGoogleDate(Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(context.getString(R.string.time_server_url)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            connection.getResponseCode();
            long date = connection.getHeaderFieldDate("Date", 0);
            if (date <= 0) {
                return "Exception: no Date header";
            }
            return String.valueOf(date);
        } catch (Exception e) {
            ErrorLogger.logError(RemoteDao.class.getName(), "getGoogleDate", e.toString());
            return "Exception: " + e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * GETs the url and returns its body, or a text containing "Exception" on failure.
     */
    public String getdatafromHttp(Context context, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            return readBody(connection);
        } catch (Exception e) {
            ErrorLogger.logError(RemoteDao.class.getName(), "getdatafromHttp", e.toString());
            return "Exception: " + e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String post(String url, JSONObject params, boolean trustServer) {
        HttpURLConnection connection = null;
        try {
            URL address = new URL(url);
            connection = (HttpURLConnection) address.openConnection();
            if (trustServer && connection instanceof HttpsURLConnection) {
                trustServer((HttpsURLConnection) connection, address.getHost());
            }
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            String data = params != null ? getPostDataString(params) : "";
            OutputStream os = connection.getOutputStream();
            os.write(data.getBytes("UTF-8"));
            os.flush();
            os.close();

            String response = readBody(connection);
            if (response.isEmpty()) {
                return FAILED_TO_CONNECT + ": empty answer (HTTP " + connection.getResponseCode() + ")";
            }
            return response;
        } catch (Exception e) {
            ErrorLogger.logError(RemoteDao.class.getName(), "post", e.toString());
            return FAILED_TO_CONNECT + ": " + e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The body of the answer, read from the error stream for an error status; "" when none.
     */
    private String readBody(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder body = new StringBuilder();
        String line;
        boolean first = true;
        while ((line = reader.readLine()) != null) {
            if (!first) {
                body.append('\n');
            }
            body.append(line);
            first = false;
        }
        reader.close();
        return body.toString();
    }

    /**
     * Form-encodes the object as IPlogic.getPostDataString does: key=value pairs joined by "&",
     * both parts URL-encoded as UTF-8.
     */
    private String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            Object value = params.get(key);
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Accepts the certificate the organisation server presents, for the host of the request only.
     */
    private void trustServer(HttpsURLConnection connection, final String host) throws Exception {
        TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("No server certificate");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, new SecureRandom());
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return hostname.equalsIgnoreCase(host);
            }
        });
    }
}
