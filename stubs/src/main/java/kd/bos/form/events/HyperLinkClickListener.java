/* Stand-in for the host platform's API (kd.bos): listener for hyperlink clicks on a grid. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
