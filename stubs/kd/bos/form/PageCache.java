// Stand-in for the host platform: a form's page cache; big objects share the one map.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache {

    private final Map<String, String> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void putBigObject(String key, String value) {
        values.put(key, value);
    }

    public String getBigObject(String key) {
        return values.get(key);
    }

    public void removeBigObject(String key) {
        values.remove(key);
    }
}
