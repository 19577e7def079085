/* Stand-in for the host platform's API (kd.bos): listener for remove and remove-all clicks on the selected-items panel. */
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    /** Called for both a single remove and a remove-all (then the event's param is null). */
    default void RemoveClick(F7SelectedListRemoveEvent evt) {
    }
}
