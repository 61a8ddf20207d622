// Stand-in for the host platform: a control of a form, with its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The stand-in's controls keep no view or model: nothing reads them back. */
    public void setView(IFormView view) {
    }

    public void setModel(DataModel model) {
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A click by the user: each listener is told. */
    public void click() {
        clickListeners.forEach(listener -> listener.click(new EventObject(this)));
    }
}
