package com.lorviDor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html, SHOUTcast v1) of a live stream's host into a
 * {@link DownloadResult}. The stream URL is passed to execute; the page is
 * scheme://host:port/7.html, with body {@code current,status,peak,max,unique,bitrate,song title}.
 */
public class HtmlFetchTask extends TrackInfoTask<String, DownloadResult> {

    /** Error code: the page has no body; the host serves no status page. Permanent. */
    static final int ERROR_NO_BODY = -1;
    /** Error code: the page could not be read; worth another try. */
    static final int ERROR_IO = -2;
    /** Error code: the body is not a status line. Permanent. */
    static final int ERROR_BAD_STATUS = -3;

    /** Told of the fetch's outcome, on the main thread. */
    public interface DownloadListener {
        /** Called once when the fetch ends, with the result or {@link DownloadResult#empty()}. */
        void onDownloaded(DownloadResult result);

        /** Called before onDownloaded when the fetch failed, with the stream URL passed to execute. */
        void onError(String url, int code);
    }

    private final DownloadListener listener;
    /**
     * Kept for onError, which reports the stream URL rather than the status page's.
     */
    private String url;
    /**
     * 0 while the fetch succeeds; any other value is one of the ERROR_ codes.
     */
    private int errorCode;

    public HtmlFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        String html;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // A SHOUTcast v1 host sends the page, rather than the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla");
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so markup split across lines is still
                    // found.
                    text.append(line);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            html = text.toString();
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return DownloadResult.empty();
        }

        int start = html.indexOf("<body>");
        // Searched from the opening tag, so a closing tag before it does not count.
        int end = html.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            errorCode = ERROR_NO_BODY;
            return DownloadResult.empty();
        }
        // The song title comes last and may itself hold commas.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        try {
            return new DownloadResult(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = ERROR_BAD_STATUS;
            return DownloadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (errorCode != 0) {
            // Errors go first; onDownloaded then always follows with the empty result.
            listener.onError(url, errorCode);
        }
        listener.onDownloaded(result);
    }
}
