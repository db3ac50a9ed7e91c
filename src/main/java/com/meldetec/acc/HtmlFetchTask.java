package com.meldetec.acc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page of a live stream's server, "7.html" on the stream's host (the page the
 * screens remember as "LastBad7Html" when it has nothing to show). Its body is one line of
 * comma-separated values: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate, and last the title playing now, which may itself hold commas. Values
 * missing at the end or left empty read as 0 and "".
 * <p/>
 * Every fetch ends with onTrackFetched: the parsed TrackInfo, or TrackInfo.empty() after a
 * failure, which onFetchError reports first with the stream URL and one of these codes:
 * <ul>
 * <li>-1 the page is not a status page (no body with comma-separated numbers);
 * <li>-2 the server could not be reached or read; the page may be there next time;
 * <li>-3 the server answered with an HTTP error: it has no status page.
 * </ul>
 * The listeners remember the URL after -1 and -3, so it is not fetched again.
 */
final class HtmlFetchTask extends TrackInfoTask<String> {

    interface Listener {
        void onTrackFetched(TrackInfo trackInfo);

        void onFetchError(String url, int code);
    }

    private final Listener listener;
    private String url;
    private int error;

    HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        StringBuilder html = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Servers of this kind answer other clients with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return TrackInfo.empty();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    html.append(line);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            error = -2;
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        String lower = html.toString().toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String[] values = (start >= 0 && end > start ? html.substring(start + 6, end) : "").split(",", 7);
        if (values.length < 2) {
            error = -1;
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = number(values, 0);
            info.status = number(values, 1);
            info.peakListeners = number(values, 2);
            info.maxListeners = number(values, 3);
            info.uniqueListeners = number(values, 4);
            info.bitrate = number(values, 5);
        } catch (NumberFormatException e) {
            error = -1;
            return TrackInfo.empty();
        }
        if (values.length > 6) {
            info.streamTitle = values[6].trim();
        }
        return info;
    }

    private static int number(String[] values, int index) {
        String value = index < values.length ? values[index].trim() : "";
        return value.length() > 0 ? Integer.parseInt(value) : 0;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (error != 0) {
            listener.onFetchError(url, error);
        }
        listener.onTrackFetched(trackInfo);
    }
}
