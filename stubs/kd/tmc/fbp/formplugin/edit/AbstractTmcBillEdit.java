// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

/** The base of the treasury bill and dialog plugins. */
public class AbstractTmcBillEdit extends AbstractBillPlugIn {
}
