/* Stand-in for the host platform's API (kd.bos): listener for clicks on buttons and toolbars. */
package kd.bos.form.control.events;

public interface ClickListener {
}
