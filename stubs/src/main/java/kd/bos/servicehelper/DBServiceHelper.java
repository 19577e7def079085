/* Stand-in for the host platform's API (kd.bos): new ids from the store's one sequence. */
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
