package com.oblaro.inc.lagu.natal.popular;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page ("/7.html" on the stream's server) in the
 * background and hands its figures to the listener on the main thread. A page that can't be had
 * or read is reported to onDownloadError with the stream's URL, from the background thread, and
 * then gives the empty result.
 */
public class DownloadListenerHost extends AsyncTask<String, Void, DownloadResult> implements TrackInfoLoader {

    /** The status page could not be fetched. */
    static final int ERROR_CONNECTION = -1;
    /** The page is not a status line. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    public interface Listener {

        void onDownloadResult(DownloadResult result);

        void onDownloadError(String url, int errorCode);
    }

    private final Listener listener;

    public DownloadListenerHost(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        String page;
        try {
            page = fetch(new URL(new URL(urls[0]), "/7.html"));
        } catch (IOException e) {
            listener.onDownloadError(urls[0], ERROR_CONNECTION);
            return DownloadResult.empty();
        }
        // "<html><body>current,status,peak,max,unique,bitrate,song title</body></html>"
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return new DownloadResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            listener.onDownloadError(urls[0], ERROR_NOT_STATUS_PAGE);
            return DownloadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onDownloadResult(result);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Shoutcast servers answer the status page only to a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
