/* Stand-in for the host platform's API (kd.bos): the cancellable event raised before a form opens. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;

    /** source is the show parameter of the form being opened. */
    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    /** A refused opening shows no other form here, so this one is not kept. */
    public void setCancelFormShowParameter(FormShowParameter cancelFormShowParameter) {
    }
}
