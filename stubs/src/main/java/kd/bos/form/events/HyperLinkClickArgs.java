/* Stand-in for the host platform's API (kd.bos): the cancellable list hyperlink-click event, wrapping a HyperLinkClickEvent. */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final HyperLinkClickEvent hyperLinkClickEvent;

    /** The source is that of the wrapped event (the control clicked). */
    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        super(hyperLinkClickEvent.getSource());
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }

    /** The stand-in opens nothing itself on a hyperlink click, so there is nothing to cancel. */
    public void setCancel(boolean cancel) {
    }
}
