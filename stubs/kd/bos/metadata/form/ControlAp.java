// Stand-in for the host platform: a control's design, kept as the map that createControl hands to the form.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    protected final Map<String, Object> properties = new LinkedHashMap<>();

    public void setId(String id) {
        properties.put("id", id);
    }

    public void setKey(String key) {
        properties.put("key", key);
    }

    public void setName(LocaleString name) {
        properties.put("name", name.toString());
    }

    public void setForeColor(String foreColor) {
        properties.put("foreColor", foreColor);
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(properties);
    }
}
