// Stand-in for the host platform: one item of a combo property.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private final String value;

    /**
     * Keeps only the value, unlike the platform's ValueMapItem, which also keeps the image key and
     * name.
     */
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
