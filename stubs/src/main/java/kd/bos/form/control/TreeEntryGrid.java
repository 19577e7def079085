/* Stand-in for the host platform's API (kd.bos): a grid whose rows form a tree (rows with id and pid). */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) {
        state().put("collapse", collapse);
    }
}
