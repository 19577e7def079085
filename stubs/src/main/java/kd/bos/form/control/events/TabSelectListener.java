/* Stand-in for the host platform's API (kd.bos): listener for tab page selection. */
package kd.bos.form.control.events;

public interface TabSelectListener {
    default void tabSelected(TabSelectEvent evt) {
    }
}
