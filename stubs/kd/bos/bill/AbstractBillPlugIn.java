// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The base of a bill's plugins. */
public class AbstractBillPlugIn extends AbstractFormPlugin {
    public void afterCopyData(EventObject e) {
    }
}
