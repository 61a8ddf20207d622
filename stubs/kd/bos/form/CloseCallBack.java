// Stand-in for the host platform: the action id told to the plug-in when an opened form closes.
package kd.bos.form;

public class CloseCallBack {

    private final String actionId;

    /**
     * Keeps only the action id, unlike the platform's CloseCallBack, which also records the
     * plug-in.
     */
    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
