/* Stand-in for the host platform's API (kd.bos): listener for clicks on tree nodes. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
