/* Stand-in for the host platform's API (kd.bos): listener for clicks on list rows. */
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }

    default void listRowDoubleClick(ListRowClickEvent evt) {
    }
}
