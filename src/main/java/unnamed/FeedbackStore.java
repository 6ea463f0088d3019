package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Keeps, per API key, the last report that failed to upload, until the feedback screen opens again. */
public final class FeedbackStore {
  private static final Map<String, Map> reports = new HashMap<>();

  public static synchronized void save(Map requestData, byte[] screenshot, String apiKey) {
    Map report = new HashMap(requestData);
    report.put("screenshot", screenshot);
    reports.put(apiKey, report);
  }

  /** The saved report, fields as sent ("text", ...), handed back once; or null. */
  public static synchronized Map load(String apiKey) {
    return reports.remove(apiKey);
  }
}
