/*
 * Runs as a background task. doInBackground turns the stream URI into the statistics URL, then
 * fetches and parses that page, recording an error code on failure. onPostExecute reports any
 * failure through onStatus and then always calls onDownloaded, passing the shared empty result
 * when nothing was read. The uri and code fields carry state from the background step to the
 * result step.
 */
package com.garvalix.alquranfull.quranmp3;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Fetches the statistics page (7.html) of the server behind a live stream's URI and parses it into
 * a DownloadResult. The page's text is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class Downloader extends TrackInfoTask<String, DownloadResult> {
    /** The server could not be reached or did not answer with the page. */
    public static final int ERROR_NETWORK = -1;
    /** The page is not a statistics page. */
    public static final int ERROR_PARSE = -3;

    public interface DownloadListener {
        void onDownloaded(DownloadResult result);

        /** A failure: the URI that was asked for and ERROR_NETWORK or ERROR_PARSE. */
        void onStatus(String html, int code);
    }

    private final DownloadListener listener;
    /**
     * Both fields are written in doInBackground and read in onPostExecute to report a failure.
     */
    private String uri;
    private int code;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        // Only the first URI is used; any others are ignored.
        uri = uris[0];
        String page;
        try {
            page = fetch(statisticsUrl(uri));
        } catch (IOException e) {
            code = ERROR_NETWORK;
            return null;
        }
        DownloadResult result = parse(page);
        if (result == null) {
            code = ERROR_PARSE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // On failure the listener gets onStatus first and then onDownloaded with the empty result,
        // so onDownloaded is called on every run.
        if (result == null) {
            listener.onStatus(uri, code);
            result = DownloadResult.empty();
        }
        listener.onDownloaded(result);
    }

    static String statisticsUrl(String uri) {
        Uri stream = Uri.parse(uri);
        // Any scheme other than https, including a missing one, becomes http.
        String scheme = "https".equals(stream.getScheme()) ? "https" : "http";
        String port = stream.getPort() == -1 ? "" : ":" + stream.getPort();
        return scheme + "://" + stream.getHost() + port + "/7.html";
    }

    private static String fetch(String url) throws IOException {
        // Some stream servers give this page only to browsers.
        HttpURLConnection connection = HttpHelper.openConnection(url, null,
                Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
        // openConnection has already thrown for any answer outside 2xx, so reaching this point
        // means a success status.
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The whole body is buffered in memory and decoded as ISO-8859-1, which maps every
            // byte to a char, so decoding cannot fail on any byte sequence.
            return out.toString("ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }

    /** The statistics in page, or null when it holds none. */
    static DownloadResult parse(String page) {
        // Removes the head element and every tag, then lets Html.fromHtml resolve entities. This
        // leaves text such as "5,1,20,100,12,128,Artist - Song".
        String text = Html.fromHtml(page.replaceAll("(?is)<head.*?</head>|<[^>]*>", "")).toString().trim();
        // The limit of 7 keeps commas inside the title: "5,1,20,100,12,128,A, B" yields the title
        // "A, B".
        String[] fields = text.split(",", 7);
        // Fewer than seven fields means the text is not a statistics page.
        if (fields.length < 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            // The fields are read in the page's order, not the order of the result's fields. The
            // first number is the current listener count and the second is the status.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }
}
