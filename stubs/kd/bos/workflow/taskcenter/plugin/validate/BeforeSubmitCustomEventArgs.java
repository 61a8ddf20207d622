// Stand-in for the host platform: sent before an approval is submitted; a plug-in may cancel it.
package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

public class BeforeSubmitCustomEventArgs extends CustomEventArgs {

    private final Map<String, Object> submitParams;
    private boolean cancel;

    public BeforeSubmitCustomEventArgs(Map<String, Object> submitParams) {
        this.submitParams = submitParams;
    }

    public Map<String, Object> getSubmitParams() {
        return submitParams;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
