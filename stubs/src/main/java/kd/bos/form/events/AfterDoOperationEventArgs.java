/* Stand-in for the host platform's API (kd.bos): the event raised after an operation has run. */
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;

    /** source is the operate object (e.g. a FormOperate). */
    public AfterDoOperationEventArgs(Object source, String operateKey) {
        super(source);
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
