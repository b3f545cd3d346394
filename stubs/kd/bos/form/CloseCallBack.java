// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form;

/** Names the plugin (by its class) and the action id that closedCallBack receives when a child view closes. */
public class CloseCallBack {
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
