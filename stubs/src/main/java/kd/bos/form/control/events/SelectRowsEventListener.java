/* Stand-in for the host platform's API (kd.bos): listener for selection changes on a grid. */
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
