/* Stand-in for the host platform's API (kd.bos): the answer of a licence check. */
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    /** The form to show instead when there is no licence; none here. */
    public FormShowParameter getCancelFormShowParameter() {
        return null;
    }
}
