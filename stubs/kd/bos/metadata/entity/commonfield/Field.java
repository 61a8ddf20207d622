// Stand-in for the host platform: a field's design, kept as a map.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

public class Field {

    protected final Map<String, Object> properties = new LinkedHashMap<>();

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setId(String id) {
        properties.put("id", id);
    }

    public void setKey(String key) {
        properties.put("key", key);
    }
}
