/*
 * openConnection opens a GET and checks its status, and writeToFile streams the body to disk while
 * reporting to a ProgressCallback. Between the two, a caller can use hasUnacceptableContentType to
 * reject an answer by its type. The connection is disconnected either when openConnection throws
 * or when writeToFile ends.
 */
package com.garvalix.alquranfull.quranmp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** HTTP requests for the downloads. */
public final class HttpHelper {

  /** Told of a download's size and progress; onProgress returns true to stop it. */
  public interface ProgressCallback {
    /**
     * Number of bytes between progress reports. It is read once before the loop and again after
     * each report.
     */
    int bufferSize();

    boolean onProgress(long downloadedBytes);

    void setTotalBytes(long totalBytes);
  }

  private HttpHelper() {
  }

  /**
   * Opens a GET request that follows redirects. Throws an IOException, with the status in its
   * message, unless the answer is a 2xx one.
   */
  public static HttpURLConnection openConnection(String spec, String accept,
      Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    connection.setInstanceFollowRedirects(true);
    if (accept != null) {
      connection.setRequestProperty("Accept", accept);
    }
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
    }
    // getResponseCode sends the request and follows redirects first, so the code checked is that
    // of the final answer.
    int code = connection.getResponseCode();
    if (code < 200 || code >= 300) {
      String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + spec;
      connection.disconnect();
      throw new IOException(message);
    }
    return connection;
  }

  /** True when the answer's type, without its parameters, is one of types. */
  public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
    String type = connection.getContentType();
    if (type == null) {
      // An answer with no content type is never rejected.
      return false;
    }
    int end = type.indexOf(';');
    // For example, "Text/HTML; charset=UTF-8" becomes "text/html", so types must hold lower-case
    // values without parameters.
    type = (end >= 0 ? type.substring(0, end) : type).trim().toLowerCase(Locale.US);
    return types.contains(type);
  }

  /**
   * Writes the body to a temporary file beside target and renames it to target once complete, so
   * target never holds a partial download. Progress is reported about every callback.bufferSize()
   * bytes and at the end; when the callback asks to stop, the temporary file is deleted and this
   * returns.
   */
  public static void writeToFile(HttpURLConnection connection, File target, ProgressCallback callback)
      throws IOException {
    // The temporary name is target's path with ".part" added, so "a.mp3" becomes "a.mp3.part" in
    // the same directory.
    File temp = new File(target.getPath() + ".part");
    boolean complete = false;
    try {
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(temp);
      try {
        // getContentLength is -1 when the size is unknown, and that case is reported as 0.
        callback.setTotalBytes(Math.max(0, connection.getContentLength()));
        byte[] buffer = new byte[16 * 1024];
        long downloaded = 0;
        // Reports come at the first total that reaches each threshold. With a bufferSize of 65536,
        // the first report comes at or past 65536 bytes, and the next one 65536 bytes after that
        // report.
        long nextReport = callback.bufferSize();
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          downloaded += count;
          if (downloaded >= nextReport) {
            if (callback.onProgress(downloaded)) {
              // Returning here leaves complete false, so the finally blocks close the streams,
              // disconnect, and delete the partial file.
              return;
            }
            nextReport = downloaded + callback.bufferSize();
          }
        }
        // A final report with the full total always comes, even if the last chunk crossed no
        // threshold, and the callback can still cancel here.
        if (callback.onProgress(downloaded)) {
          return;
        }
        complete = true;
      } finally {
        out.close();
        in.close();
      }
    } finally {
      connection.disconnect();
      // This covers both a cancel and an exception: the .part file is removed and target is left
      // untouched.
      if (!complete) {
        temp.delete();
      }
    }
    // The rename happens only after the streams are closed and the connection dropped. If it
    // fails, the temporary file is removed and an IOException is thrown.
    if (!temp.renameTo(target)) {
      temp.delete();
      throw new IOException("Unable to write " + target.getPath());
    }
  }
}
