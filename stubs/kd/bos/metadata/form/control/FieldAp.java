// Stand-in for the host platform: the design of a field's control.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    public void setFireUpdEvt(boolean fireUpdEvt) {
        properties.put("fireUpdEvt", fireUpdEvt);
    }

    public void setWidth(LocaleString width) {
        properties.put("width", width.toString());
    }

    public void setField(Field field) {
        properties.put("field", field.getProperties());
    }
}
