/* Stand-in for the host platform's API (kd.bos): the text entered in a search box. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {
    private final String text;

    /** source is the Search control. */
    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
