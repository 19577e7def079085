/* Stand-in for the host platform's API (kd.bos): a control of a form, known by its key. */
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.host.HostView;

public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Shows the control's data again; most controls show what the model holds and do nothing. */
    public void bindData() {
    }

    /** This control's state, kept in the view under its key, since plug-ins build new control objects. */
    protected Map<String, Object> state() {
        return ((HostView) view).state(key);
    }
}
