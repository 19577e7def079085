/* Stand-in for the host platform's API (kd.bos): told when every row of a list is selected. */
package kd.bos.list.events;

public interface ListRowSelectAllListener {
    void listRowSelectAll(ListRowSelectAllEvent event);
}
