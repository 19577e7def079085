/* Stand-in for the host platform's API (kd.bos): an operation invoked on a form (the source of operation events). */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
