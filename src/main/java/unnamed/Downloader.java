/*
 * Fetches a URL into a file on its own thread and reports start, progress, completion or failure
 * to one listener. cancel may be called from any thread, because the flag is volatile and is
 * checked before each step. A non-200 answer or an I/O error ends in onFailed, unless a cancel
 * came first.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a file on its own thread; the listener is called on that thread. */
public class Downloader extends Thread {
  public interface Listener {
    void onStarted();

    void onProgress(long downloadedBytes, long totalBytes);

    void onCompleted();

    void onFailed();
  }

  private final String url;
  private final File target;
  private Listener listener;
  private volatile boolean cancelled;

  public Downloader(String url, File target) {
    this.url = url;
    this.target = target;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /** Stops the download; the listener hears nothing more. */
  public void cancel() {
    cancelled = true;
  }

  @Override
  public void run() {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode());
      }
      if (cancelled) {
        return;
      }
      listener.onStarted();
      // This is minus one when the server sends no length, so onProgress can receive a total of
      // -1.
      long total = connection.getContentLengthLong();
      long downloaded = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          // Checked after each read, so a cancel stops the copy before the next write, and the try
          // block still closes both streams.
          if (cancelled) {
            return;
          }
          out.write(buffer, 0, n);
          downloaded += n;
          listener.onProgress(downloaded, total);
        }
      }
      if (!cancelled) {
        listener.onCompleted();
      }
    } catch (IOException e) {
      if (!cancelled) {
        listener.onFailed();
      }
    }
  }
}
