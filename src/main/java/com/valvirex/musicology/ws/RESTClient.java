/*
 * Runs one HTTP request per instance on its own thread and reports the outcome through a
 * RESTClientListener. The caller may set headers and Basic credentials first; executeMethod then
 * stores the URL, parameters and method and starts the thread. run builds a query or form string
 * from the parameters, configures and opens the connection, writes the body for POST, and reads
 * the response into one string. postResult then picks the success or error callback, which runs on
 * this worker thread rather than the caller's.
 */
package com.valvirex.musicology.ws;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class RESTClient extends Thread {


    public RESTClient() {

    }

    /**
     * These codes are negative, so they cannot clash with HTTP statuses, and being outside 200-299
     * they always reach onError through postResult.
     */
    public  static final int INVALID_URL = -1;
    public  static final int CONNECTION_FAILED = -2;

    public final static int METHOD_TYPE_GET = 0;
    public final static int METHOD_TYPE_POST = 1;

    /**
     * Both timeouts are in milliseconds, so each is 60 seconds.
     */
    private static int READ_TIMEOUT = 60000;
    private static int CONNECTION_TIMEOUT = 60000;

    private Map<String, Object> params;
    private Map<String, Object> headers;

    private RESTClientListener listener;

    private String methodName;
    /**
     * Empty strings mean no Authorization header is sent; run calls isEmpty on both, so neither
     * may be null.
     */
    private String username = "";
    private String password = "";

    private int methodType = METHOD_TYPE_GET;

    public void executeMethod(RESTClientListener listener, String methodName, Map<String, Object> params) {
        executeMethod(listener,methodName,params, METHOD_TYPE_GET);
    }

    public void executeMethod(RESTClientListener listener, String methodName, Map<String, Object> params, int methodType) {
        this.listener = listener;
        this.methodName = methodName;
        this.methodType = methodType;
        this.params = params;

        // A Thread starts only once, so each RESTClient serves a single request; calling
        // executeMethod again on the same instance throws IllegalThreadStateException.
        this.start();
    }

    /**
     * run reads this on the worker thread, so it must be set before executeMethod starts that
     * thread.
     */
    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    public void setAuthRequired(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {

        String content = "";
        boolean first = true;

        // The first GET pair gets a leading '?' and later pairs get '&', in the map's iteration
        // order; for example {type=x, auid=5} on a GET becomes ?type=x&auid=5, with values
        // URL-encoded as UTF-8.
        if (this.params != null) {

            for (String key : this.params.keySet()) {

                try {

                    if (methodType == METHOD_TYPE_GET && first) {
                        first = false;
                        content += "?" + key + "=" + URLEncoder.encode((String) this.params.get(key), "utf-8");
                        continue;
                    }

                    content += "&" + key + "=" + URLEncoder.encode((String) this.params.get(key), "utf-8");

                } catch (Exception e) {
                    content += "&" + key + "=" + (String) this.params.get(key);
                }
            }
        }

        HttpURLConnection connection = null;

        try {

            if (this.methodType == METHOD_TYPE_GET) {

                // For GET the encoded parameters are appended to the URL; POST keeps the bare URL
                // and sends them as the body instead.
                URL url = new URL(this.methodName + content);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
            }
            else {

                URL url = new URL(this.methodName);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
            }

            connection.setReadTimeout(RESTClient.READ_TIMEOUT);
            connection.setConnectTimeout(RESTClient.CONNECTION_TIMEOUT);
            connection.setRequestProperty("Accept", "*/*");

            // Basic auth sends username:password Base64-encoded; NO_WRAP keeps line breaks out of
            // the header value.
            if (!this.username.isEmpty() && !this.password.isEmpty()) {

                String authString = this.username + ":" + this.password;

                String authBase64 = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);

                connection.setRequestProperty("Authorization", "Basic " + authBase64);
            }

            if (this.headers != null) {

                for (String key : this.headers.keySet()) {

                    try {

                        connection.setRequestProperty(key, (String) this.headers.get(key));
                    } catch (Exception e) {
                        // headers that can't be set are skipped
                    }
                }
            }

            // The body is written last: opening the output stream connects, and no property can be
            // set after that.
            if (this.methodType == METHOD_TYPE_POST) {

                OutputStream os = null;
                BufferedWriter writer = null;

                try{

                    os = connection.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
                    writer.write(content);
                    writer.flush();
                }
                catch (Exception e) {
                    // A failed body write is reported as CONNECTION_FAILED and skips reading; the
                    // finally blocks still close the streams and disconnect.
                    postResult(null,CONNECTION_FAILED);
                    return;
                } finally {
                    if (writer != null) {
                        writer.close();
                    }

                    if (os != null) {
                        os.close();
                    }
                }
            }

            InputStream in = null;
            BufferedReader reader = null;

            try {

                in = new BufferedInputStream(connection.getInputStream());
                reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder sb = new StringBuilder();

                String line = null;

                // readLine drops line terminators, so a multi-line body arrives joined into one
                // line.
                while ((line = reader.readLine()) != null) {

                    sb.append(line);
                }


                postResult(sb.toString(), connection.getResponseCode());
            } catch (Exception e) {

                // getInputStream throws for error statuses such as 404, so the status is fetched
                // here and reported with no body; if getResponseCode itself fails, its IOException
                // reaches the outer catch as CONNECTION_FAILED.
                int statusCode = connection.getResponseCode();
                postResult(null, statusCode);
            } finally {

                if (reader != null) {
                    reader.close();
                }

                if (in != null) {
                    in.close();
                }
            }
        }
        catch (MalformedURLException e) {
            // MalformedURLException extends IOException, so it must be caught first to yield
            // INVALID_URL rather than CONNECTION_FAILED.
            postResult(null, INVALID_URL);
        }
        catch(IOException e) {
            postResult(null, CONNECTION_FAILED);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Any status from 200 to 299 counts as success and passes the body along, and a 2xx whose read
     * failed arrives with a null result. Every other status, including the negative codes, gets a
     * fixed message, so a 500 becomes onError(methodName, 500, ...).
     */
    private void postResult(String result, int status) {

        if (status >= 200 && status <= 299) {
            this.listener.onResponseReceived(this.methodName, status,result);
        } else {
            this.listener.onError(this.methodName, status, "An error occours");
        }
    }

    /**
     * methodName in each callback is the URL given to executeMethod, without the query string.
     */
    public interface RESTClientListener {

        void onResponseReceived(String methodName, int status, Object result);
        void onError(String methodName, int status, String message);
    }
}
