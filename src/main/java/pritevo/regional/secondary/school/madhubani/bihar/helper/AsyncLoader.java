/*
 * Fetches one URL per executeRequest call on a new AsyncTask, reading the whole body into memory
 * on a background thread. While reading, it publishes the fraction received whenever the server
 * sent a length. Progress, data or a failure Status then reach the listener on the main thread.
 * The listener field is read only at delivery, so a listener set before an answer arrives still
 * gets it; with none set, answers are dropped.
 */
package pritevo.regional.secondary.school.madhubani.bihar.helper;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one HTTP request in the background and hands its answer to the listener on the main thread.
 */
public class AsyncLoader {

    /**
     * Its only constant sends an HTTP GET.
     */
    public enum RequestMethod {
        GET_HEADER("GET");

        final String httpMethod;

        RequestMethod(String httpMethod) {
            this.httpMethod = httpMethod;
        }
    }

    public enum Status {
        CONNECTION_ERROR, HTTP_ERROR
    }

    /**
     * *** Interface of asyncLoader **
     */
    public interface Listener {

        void didReceivedError(Status status);

        void didReceivedData(byte[] bytes);

        void didReceivedProgress(Double aDouble);
    }

    private final RequestMethod requestMethod;
    private Listener listener;

    public AsyncLoader(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void executeRequest(String url) {
        new RequestTask().execute(url);
    }

    private class RequestTask extends AsyncTask<String, Double, byte[]> {

        private AsyncLoader.Status status;

        @Override
        protected byte[] doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                connection.setRequestMethod(requestMethod.httpMethod);
                // Any code from 400 up ends the request with HTTP_ERROR before the body is opened.
                if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    status = AsyncLoader.Status.HTTP_ERROR;
                    return null;
                }
                // This is -1 when the response gives no length, which turns progress off.
                int length = connection.getContentLength();
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    if (length > 0) {
                        // For example, 8192 of 16384 bytes read publishes 0.5.
                        publishProgress((double) out.size() / length);
                    }
                }
                in.close();
                return out.toByteArray();
            } catch (IOException e) {
                // status is set only on these failure paths, so a null result always has a status
                // to report.
                status = AsyncLoader.Status.CONNECTION_ERROR;
                return null;
            } finally {
                if (connection != null) {
                    // Runs on every path, including the early HTTP_ERROR return.
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Double... progress) {
            if (listener != null) {
                listener.didReceivedProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            if (listener == null) {
                return;
            }
            if (bytes != null) {
                listener.didReceivedData(bytes);
            } else {
                listener.didReceivedError(status);
            }
        }
    }
}
