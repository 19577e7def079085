/* Stand-in for the host platform's API (kd.bos): listener for row clicks on an entry grid (no plug-in here handles one, so it declares nothing). */
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
