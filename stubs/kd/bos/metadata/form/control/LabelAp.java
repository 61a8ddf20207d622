// Stand-in for the host platform: a label's design.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    public void setClickable(boolean clickable) {
        properties.put("clickable", clickable);
    }
}
