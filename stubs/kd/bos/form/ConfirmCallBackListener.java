// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form;

/** Names the callback id and the plugin whose confirmCallBack receives the answer. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
