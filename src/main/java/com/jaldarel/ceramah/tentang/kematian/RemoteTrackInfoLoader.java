/*
 * Fetches a stream's Shoutcast status page and turns it into a StreamMetadata for a listener.
 * doInBackground builds the page URL from the stream's scheme, host and port, downloads at most
 * MAX_PAGE bytes through readPage, and passes the text to parse, which needs six comma-separated
 * integers followed by a title. doInBackground stores the stream URL and an error code in fields
 * that onPostExecute reads back. On success onPostExecute passes the metadata on; on failure it
 * reports the code and then still sends an empty result.
 */
package com.jaldarel.ceramah.tentang.kematian;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's Shoutcast server for its status page ({@code /7.html}) and reads it into a
 * {@link StreamMetadata}.
 */
class RemoteTrackInfoLoader extends TrackInfoLoader<String, StreamMetadata> {

    /** Receives the outcome on the main thread. */
    interface DownloadListener {
        void onDownloaded(StreamMetadata metadata);

        /**
         * @param url  the stream URL that was asked for
         * @param code -1 the reply is no status page, -2 network failure, -3 HTTP error or bad URL
         */
        void onError(String url, int code);
    }

    /**
     * Byte cap on the downloaded page; readPage stops at exactly this many bytes even when the
     * server sends more.
     */
    private static final int MAX_PAGE = 8192;
    private static final int TIMEOUT = 10000;
    /**
     * Non-greedy and DOTALL, so it takes the first body's content across line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Takes the name from a Content-Type such as text/html; charset="ISO-8859-1", leaving out the
     * quotes and any parameter after it.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)",
            Pattern.CASE_INSENSITIVE);

    private final DownloadListener listener;
    /**
     * Both are set by doInBackground and read by onPostExecute; errorCode is read only when the
     * result is null, and each path that returns null sets it first.
     */
    private String streamUrl;
    private int errorCode;

    RemoteTrackInfoLoader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        URL statusUrl;
        try {
            URL stream = new URL(streamUrl);
            String scheme = stream.getProtocol();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                errorCode = -3;
                return null;
            }
            statusUrl = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = -3;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestMethod("GET");
            // Shoutcast v1 sends the audio stream instead of the page to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any final status but 200 counts as an HTTP error (-3), not as a failed parse (-1).
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            StreamMetadata metadata = parse(readPage(connection));
            if (metadata == null) {
                errorCode = -1;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onDownloaded(metadata);
        } else {
            listener.onError(streamUrl, errorCode);
            // Always deliver a result, so the waiting dialog is closed.
            listener.onDownloaded(StreamMetadata.empty());
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        Charset charset = Charset.forName("UTF-8");
        String type = connection.getContentType();
        if (type != null) {
            Matcher m = CHARSET.matcher(type);
            if (m.find()) {
                try {
                    charset = Charset.forName(m.group(1));
                } catch (IllegalArgumentException e) {
                    // unknown charset: keep UTF-8
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[1024];
            int n;
            // Each read asks only for the bytes left under MAX_PAGE: after 8000 bytes it asks for
            // 192, so the page never passes the cap and an endless reply is cut off.
            while (out.size() < MAX_PAGE
                    && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_PAGE - out.size()))) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), charset);
    }

    /** @return the page's values, or null when it is not a status page */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        // Tags are stripped from the first body, or from the whole page when it has no body.
        String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps the title's commas in the last part: 3,1,10,32,2,128,Talk, part 2
        // gives six numbers and the title Talk, part 2.
        String[] parts = text.split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // &amp; is replaced last, so &amp;lt; becomes the text &lt; and not <.
        String title = parts[6].trim().replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return new StreamMetadata(values[0], values[1], values[2], values[3], values[4], values[5], title);
    }
}
