/* Stand-in for the host platform's API (kd.bos): the kind of a confirm box. */
package kd.bos.form;

public enum ConfirmTypes {
    Default,
    Delete
}
