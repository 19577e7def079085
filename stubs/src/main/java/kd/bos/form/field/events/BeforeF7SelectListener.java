/* Stand-in for the host platform's API (kd.bos): listener called before a field's lookup (F7) list opens. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    default void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
