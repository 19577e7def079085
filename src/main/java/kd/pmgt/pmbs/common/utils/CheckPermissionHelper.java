/*
 * Registers the permission check of a file URL in the distributed cache, keyed by the URL, so the
 * file service can check the permission when the URL is opened.
 */
package kd.pmgt.pmbs.common.utils;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.pmgt.pmbs.common.param.PermCheckParam;

public class CheckPermissionHelper {
    public static final String FILE_URL_PERM_CHECK = "fileUrlPermCheck:";

    public static void setFileUrlPermCheckParam(PermCheckParam param) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache()
                .put(FILE_URL_PERM_CHECK + param.getUrl(), JSON.toJSONString(param));
    }
}
