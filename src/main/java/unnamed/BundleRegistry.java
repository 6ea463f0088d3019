package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Hands a screen's data from its caller to the activity, by an id that fits in an Intent. */
public final class BundleRegistry {
  private static final BundleRegistry instance = new BundleRegistry();

  private final Map<Integer, Map> bundles = new HashMap<>();
  private int lastId;

  public static BundleRegistry getInstance() {
    return instance;
  }

  public synchronized int put(Map data) {
    bundles.put(++lastId, data);
    return lastId;
  }

  public synchronized Map get(int id) {
    return bundles.get(id);
  }

  public synchronized void remove(int id) {
    bundles.remove(id);
  }
}
