/*
 * Stand-in for the feedback server and the update download server that the screens talk to.
 * A POST's multipart form is parsed and kept with its path; it is answered 200 with a short JSON
 * body, or 400 when it carries neither "token" nor "sessionToken". A GET is answered with the bytes
 * of the file of that name in the folder given at start, or 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
  private static final Pattern NAME = Pattern.compile(" name=\"([^\"]*)\"");

  /** A form that was posted. */
  public static class Post {
    public final String path;
    public final Map<String, String> fields = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();

    Post(String path) {
      this.path = path;
    }
  }

  public final List<Post> posts = new CopyOnWriteArrayList<>();
  private final File folder;
  private final HttpServer server;

  /** Listens on 127.0.0.1 at the port (0 for any free one), serving GETs from the folder. */
  public StandInServer(int port, File folder) throws IOException {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status;
    byte[] answer;
    if ("POST".equals(exchange.getRequestMethod())) {
      Post post = parse(exchange);
      posts.add(post);
      boolean hasToken = post.fields.containsKey("token") || post.fields.containsKey("sessionToken");
      status = hasToken ? 200 : 400;
      answer = (hasToken ? "{\"status\":\"ok\"}" : "{\"status\":\"fail\",\"error\":\"no token\"}")
          .getBytes(StandardCharsets.UTF_8);
    } else {
      File file = new File(folder, exchange.getRequestURI().getPath());
      status = file.isFile() ? 200 : 404;
      answer = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }
    exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  private static Post parse(HttpExchange exchange) throws IOException {
    Post post = new Post(exchange.getRequestURI().getPath());
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
    // ISO-8859-1 keeps every byte as one char, so file parts come back unchanged
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    for (String part : body.split(Pattern.quote(boundary))) {
      int headEnd = part.indexOf("\r\n\r\n");
      String head = headEnd < 0 ? "" : part.substring(0, headEnd);
      Matcher name = NAME.matcher(head);
      if (!name.find()) {
        continue;
      }
      byte[] content = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
      if (head.contains("filename=")) {
        post.files.put(name.group(1), content);
      } else {
        post.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
      }
    }
    return post;
  }
}
