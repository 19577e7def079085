/*
 * Stand-in for the host platform's API (kd.bos): the licence check. There is no licence server
 * here, so it always answers that the user holds no licence; no key, setting or data changes that.
 */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityName, long userId) {
        return new LicenseCheckResult(false, "当前用户没有该应用的许可，无法打开。");
    }
}
