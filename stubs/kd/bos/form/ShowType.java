// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, Floating, InContainer, NonModal, InCurrentForm
}
