/* Stand-in for the host platform's API (kd.bos): told when a list's selection is cleared. */
package kd.bos.list.events;

import java.util.EventObject;

public interface ClearSelectionListener {
    void clearSelection(EventObject event);
}
