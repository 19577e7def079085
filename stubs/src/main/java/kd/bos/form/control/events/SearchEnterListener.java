/* Stand-in for the host platform's API (kd.bos): listener for Enter in a search box. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent evt) {
    }
}
