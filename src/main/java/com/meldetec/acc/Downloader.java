package com.meldetec.acc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies a URL into a file, reporting progress to a listener that can cancel the copy.
 */
public class Downloader {

    public interface DownloadListener {
        /**
         * Bytes between two reportProgress calls.
         */
        int getChunkSize();

        /**
         * Returns true to cancel the download.
         */
        boolean reportProgress(long bytesSoFar);

        /**
         * 0 when the server does not say.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Writes to a ".part" file renamed to toFile only when complete, so a cancelled or failed
     * download never leaves a file that later passes for a downloaded one. A cancel returns
     * normally; the caller knows it cancelled.
     */
    public static void download(String fromUri, File toFile, String acceptable,
                                Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptable != null) connection.setRequestProperty("Accept", acceptable);
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[8192];
            long bytesSoFar = 0;
            long nextReport = listener.getChunkSize();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                bytesSoFar += n;
                if (bytesSoFar >= nextReport) {
                    if (listener.reportProgress(bytesSoFar)) return;
                    nextReport = bytesSoFar + listener.getChunkSize();
                }
            }
            // The last report shows the download complete, and is the last chance to cancel.
            if (listener.reportProgress(bytesSoFar)) return;
            out.close();
            out = null;
            if (!partFile.renameTo(toFile)) throw new IOException("Unable to write " + toFile);
            complete = true;
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException ignored) { }
            }
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            if (!complete) partFile.delete();
        }
    }
}
