package unnamed;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** The fields and files of a multipart/form-data request. */
public class RequestParams {
  final Map<String, String> fields = new LinkedHashMap<>();
  final Map<String, InputStream> files = new LinkedHashMap<>();

  public RequestParams(Map<String, String> fields) {
    for (Map.Entry<String, String> field : fields.entrySet()) {
      put(field.getKey(), field.getValue());
    }
  }

  /** A null value is left out of the form. */
  public void put(String name, String value) {
    if (value != null) {
      fields.put(name, value);
    }
  }

  public void putFile(String name, InputStream content) {
    files.put(name, content);
  }
}
