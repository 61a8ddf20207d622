// Stand-in for the host platform: a panel that keeps the list of controls it is handed.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    private List<Map<String, Object>> controls;

    public List<Map<String, Object>> getControls() {
        return controls;
    }

    public void addControls(List<Map<String, Object>> controls) {
        this.controls = controls;
    }
}
