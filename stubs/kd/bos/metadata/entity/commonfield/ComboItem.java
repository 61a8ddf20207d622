// Stand-in for the host platform: one item of a combo or radio group.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private final String value;

    /**
     * Keeps only the value, unlike the platform's ComboItem, which also keeps the sequence and
     * caption.
     */
    public ComboItem(int seq, LocaleString caption, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
