/*
 * Posts URL-encoded form fields to a URL on an AsyncTask. The background step builds the body,
 * sends it and reads the reply into a two-slot array, with the body first and the error text
 * second. The main-thread step then chooses the listener callback by which slot is set.
 */
package com.lannotec.rdmute.helper;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends form POSTs off the main thread. The listener hears back on the main thread: the response
 * body for a 2xx answer, otherwise an error message.
 */
public class HttpUtil {

    private Context mContext;

    public HttpUtil(Context context) {
        this.mContext = context;
    }

    public void doPOST(final String url, final Map<String, String> params, final NetworkRequestListener listener) {
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... voids) {
                try {
                    StringBuilder form = new StringBuilder();
                    // Pairs are joined with & in the map's iteration order, and each key and value
                    // is percent-encoded as UTF-8. A null value is sent empty, so a=1 and b=null
                    // give a=1&b=.
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        if (form.length() > 0) form.append('&');
                        form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        // Connecting and reading each give up after 15 seconds; the timeout is an
                        // IOException and so becomes the error text.
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(15000);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(form.toString().getBytes("UTF-8"));
                        out.close();

                        int code = connection.getResponseCode();
                        // Integer division keeps the hundreds digit, so only 200-299 pass; a 404
                        // returns "HTTP 404" plus the server's reason phrase without reading the
                        // body.
                        if (code / 100 != 2) {
                            return new String[]{null, "HTTP " + code + " " + connection.getResponseMessage()};
                        }
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            body.write(buffer, 0, n);
                        }
                        in.close();
                        return new String[]{body.toString("UTF-8"), null};
                    } finally {
                        // Runs on every return path, including the non-2xx one, so the connection
                        // is released.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // Any I/O failure, from encoding through reading, becomes the error slot with
                    // the exception's text instead of escaping the task.
                    return new String[]{null, e.toString()};
                }
            }

            @Override
            protected void onPostExecute(String[] result) {
                // A null error slot marks success, so a 2xx reply with an empty body still reaches
                // onCompleted.
                if (result[1] == null) {
                    listener.onCompleted(result[0]);
                } else {
                    listener.onServerError(result[1]);
                }
            }
        }.execute();
    }
}
