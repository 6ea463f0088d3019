/*
 * Posts a multipart/form-data body built from RequestParams to the server URL plus a path, on a
 * new thread for each request. onStart is posted to the main thread before that thread starts.
 * Afterwards exactly one of onSuccess or onFailure is posted there, so every handler call runs on
 * the main thread in that order.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Posts feedback forms to the feedback server. */
public class FeedbackClient {
  /**
   * Each part opens with two dashes and this string, the body closes with it plus two dashes, and
   * the Content-Type header names it.
   */
  private static final String BOUNDARY = "----FeedbackFormBoundary7MA4YWxk";

  private final String serverUrl;
  private final Handler mainThread = new Handler(Looper.getMainLooper());

  public FeedbackClient(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public void sendWithToken(RequestParams params, ResponseHandler handler) {
    post("/feedback", params, handler);
  }

  public void sendWithSessionToken(RequestParams params, ResponseHandler handler) {
    post("/feedback/session", params, handler);
  }

  private void post(String path, RequestParams params, ResponseHandler handler) {
    mainThread.post(handler::onStart);
    new Thread(() -> {
      String body = null;
      Throwable error = null;
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        try (OutputStream out = connection.getOutputStream()) {
          writeForm(params, out);
        }
        int code = connection.getResponseCode();
        // Codes from 400 up carry their body on the error stream, which can be null; in that case
        // the body passed on is null.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        body = in == null ? null : new String(readAll(in), StandardCharsets.UTF_8);
        // Any code outside 200–299 fails but keeps its body, so a 404 gives onFailure with "HTTP
        // 404" and whatever body came back.
        if (code / 100 != 2) {
          error = new IOException("HTTP " + code);
        }
      } catch (IOException e) {
        error = e;
      }
      // Effectively final copies, needed by the lambda that posts the outcome.
      String answer = body;
      Throwable failure = error;
      mainThread.post(() -> {
        if (failure == null) {
          handler.onSuccess(answer);
        } else {
          handler.onFailure(failure, answer);
        }
      });
    }).start();
  }

  private static void writeForm(RequestParams params, OutputStream out) throws IOException {
    // Fields go first, then files, each in insertion order because both maps are LinkedHashMaps.
    for (Map.Entry<String, String> field : params.fields.entrySet()) {
      writePartHead(out, "name=\"" + field.getKey() + "\"\r\n");
      out.write(field.getValue().getBytes(StandardCharsets.UTF_8));
      out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    for (Map.Entry<String, InputStream> file : params.files.entrySet()) {
      // The key serves as both the part name and the filename.
      writePartHead(out, "name=\"" + file.getKey() + "\"; filename=\"" + file.getKey()
          + "\"\r\nContent-Type: application/octet-stream\r\n");
      out.write(readAll(file.getValue()));
      out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
  }

  private static void writePartHead(OutputStream out, String disposition) throws IOException {
    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n")
        .getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      bytes.write(buffer, 0, n);
    }
    in.close();
    return bytes.toByteArray();
  }
}
