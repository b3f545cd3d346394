// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.mvc.list;

import kd.bos.mvc.form.FormView;

/** The view of a bill list. */
public class ListView extends FormView {
}
