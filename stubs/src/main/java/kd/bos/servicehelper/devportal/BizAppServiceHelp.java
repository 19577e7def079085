/* Stand-in for the host platform's API (kd.bos): all applications (bos_devportal_bizapp rows). */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,bizcloud", null);
    }
}
