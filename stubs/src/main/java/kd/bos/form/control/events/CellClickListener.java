/* Stand-in for the host platform's API (kd.bos): listener for cell clicks on a grid. */
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
