// Stand-in for the host platform: a radio group with its items and default.
package kd.bos.metadata.entity.commonfield;

import java.util.List;
import java.util.stream.Collectors;

public class RadioGroupField extends Field {

    public void setDefValue(String defValue) {
        properties.put("defValue", defValue);
    }

    public void setItems(List<ComboItem> items) {
        properties.put("items", items.stream().map(ComboItem::getValue).collect(Collectors.toList()));
    }
}
