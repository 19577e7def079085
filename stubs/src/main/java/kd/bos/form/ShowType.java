/* Stand-in for the host platform's API (kd.bos): where a form is shown. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage,
    Modal,
    NewTabPage
}
