// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

/** The view of a bill: one record, new or loaded by its pk. */
public class BillView extends FormView {
}
