/*
 * Stand-in for the host platform's runtime (kd.bos): the example. It loads a data file, logs in its
 * user, opens the form id given (its list part when it has one, else its form or bill part),
 * invokes each further argument as an operation key, and prints the view after each step.
 */
package kd.bos.host;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Main <data file> <form id> [operation key ...]");
            System.exit(2);
        }
        Host.reset();
        Host.load(args[0]);
        String formId = args[1];
        FormShowParameter parameter = Forms.form(formId) != null && Forms.form(formId).getJSONObject("list") != null ? new ListShowParameter()
                : Forms.form(formId) != null && Forms.form(formId).getJSONObject("form") != null ? new FormShowParameter() : new BillShowParameter();
        parameter.setFormId(formId);
        HostView view = Host.open(parameter);
        if (view == null) {
            System.out.println("not opened: " + Host.lastCancelMessage());
            return;
        }
        System.out.println(view.dump());
        for (int i = 2; i < args.length; i++) {
            System.out.println("> " + args[i]);
            view.invokeOperation(args[i]);
            System.out.println(view.dump());
        }
    }
}
