// Stand-in for the host platform: one radio button of a group.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field {

    public void setGroup(String group) {
        properties.put("group", group);
    }

    public void setItems(String items) {
        properties.put("items", items);
    }
}
