/*
 * Runs the app's HTTP requests as AsyncTasks. A subclass fixes the method, the caller sets URL,
 * headers, body, callback and an optional progress dialog, and then executes the task.
 * onPreExecute shows the dialog. doInBackground sends the request to the address target() gives
 * and stores the status, body or exception in fields. onPostExecute reads those fields on the main
 * thread, dismisses the dialog and passes them to the callback.
 */
package com.zenmero.bluebubble.webservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.http.message.BasicNameValuePair;

/**
 * The app's HTTP layer: each request runs off the main thread and hands the HTTP status and the
 * response body (or the exception when the request failed) to its Callback on the main thread.
 */
public class WebServiceRequest {

    /**
     * System property holding a base URL such as http://127.0.0.1:8089. When it is set, every
     * request's scheme, host and port are replaced by it; path and query stay as they are.
     */
    public static final String SERVER_PROPERTY = "bluebubble.server";

    /**
     * responseCode is 0 and response null when the request failed before a status arrived. A 4xx
     * or 5xx reply is not an error here: it arrives with its body and a null error.
     */
    public interface Callback {
        void onResult(int responseCode, String response, Exception error);
    }

    /**
     * Trailing slashes are stripped from the base first. With the base from SERVER_PROPERTY, a URL
     * made of https, a remote host and /api/User?id=5 becomes that base followed by
     * /api/User?id=5.
     */
    static String target(String url) {
        String base = System.getProperty(SERVER_PROPERTY);
        if (base == null || base.isEmpty())
            return url;
        // The pattern matches the scheme, "://" and everything up to the first '/', '?' or '#'. A
        // URL without a scheme is returned unchanged. quoteReplacement keeps any '$' or '\' in the
        // base literal.
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(base.replaceAll("/+$", "")));
    }

    /**
     * Setters must run before execute(), and an AsyncTask runs only once, so each request needs a
     * new instance. The result fields are written in the background and read in onPostExecute
     * after AsyncTask hands over.
     */
    private static abstract class Request extends AsyncTask<Void, Void, Void> {
        private String method;
        private String url;
        private String body;
        /**
         * Starts as an empty list, so the header loop runs zero times when no headers are set.
         */
        private List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
        private Callback callback;
        private ProgressDialog pd;

        private int responseCode;
        private String response;
        private Exception error;

        Request(String method) {
            this.method = method;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public void setPd(ProgressDialog pd) {
            this.pd = pd;
        }

        void setMethod(String method) {
            this.method = method;
        }

        void setBody(String body) {
            this.body = body;
        }

        void setHeaderList(List<BasicNameValuePair> headers) {
            this.headers = headers;
        }

        @Override
        protected void onPreExecute() {
            if (pd != null)
                pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stays null if opening the connection throws, so finally disconnects only a
            // connection that was opened.
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(target(url)).openConnection();
                connection.setRequestMethod(method);
                for (BasicNameValuePair header : headers)
                    connection.setRequestProperty(header.getName(), header.getValue());
                // Only requests given a body write one. setDoOutput has to come before
                // getOutputStream.
                if (body != null) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }
                // This call sends the request and blocks until the status line arrives.
                responseCode = connection.getResponseCode();
                // getInputStream throws for statuses of 400 and up, so those read the error stream
                // instead. That stream can be null when there is no body, which leaves response
                // null.
                InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // All bytes are collected before decoding, so a UTF-8 character split across
                    // two 4096-byte reads still decodes correctly.
                    for (int n; (n = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, n);
                    in.close();
                    response = bytes.toString("UTF-8");
                }
            } catch (Exception e) {
                // Any failure is kept, including a malformed URL or a failed read. If the read
                // fails after the status arrived, responseCode still holds that status.
                error = e;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // isShowing avoids dismissing a dialog that was already closed.
            if (pd != null && pd.isShowing())
                pd.dismiss();
            if (callback != null)
                callback.onResult(responseCode, response, error);
        }
    }

    /** A request with a JSON body; POST or PUT as set. */
    public static class HttpsURLCONNECTION extends Request {
        public HttpsURLCONNECTION(Context context) {
            super("POST");
        }

        /**
         * Replaces the POST set in the constructor, for example with "PUT".
         */
        public void setRequestMethod(String method) {
            setMethod(method);
        }

        public void setHeaders(List<BasicNameValuePair> headers) {
            setHeaderList(headers);
        }

        public void setParameters(String json) {
            setBody(json);
        }
    }

    public static class HttpsGET extends Request {
        public HttpsGET(Context context) {
            super("GET");
        }

        public void setHeaders(List<BasicNameValuePair> headers) {
            setHeaderList(headers);
        }

        /**
         * Does the same as setHeaders: whichever call comes last sets the list.
         */
        public void setRequestHeaders(List<BasicNameValuePair> headers) {
            setHeaderList(headers);
        }
    }

    public static class HttpsDELETE extends Request {
        public HttpsDELETE(Context context) {
            super("DELETE");
        }

        public void setHeaders(List<BasicNameValuePair> headers) {
            setHeaderList(headers);
        }
    }

    /** A plain GET without headers (directions). */
    public static class HttpGET extends Request {
        /**
         * Headers stay the default empty list.
         */
        public HttpGET() {
            super("GET");
        }
    }
}
