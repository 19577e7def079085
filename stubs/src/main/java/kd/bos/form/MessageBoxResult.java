/* Stand-in for the host platform's API (kd.bos): the answer to a message box (OK answers Yes). */
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No
}
