/* Stand-in for the host platform's API (kd.bos): the buttons of a message box. */
package kd.bos.form;

public enum MessageBoxOptions {
    OK,
    OKCancel
}
