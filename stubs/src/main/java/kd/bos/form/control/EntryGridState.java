/* Stand-in for the host platform's API (kd.bos): the selection state of a grid. */
package kd.bos.form.control;

public class EntryGridState {
    private final int[] selectedRows;

    public EntryGridState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
