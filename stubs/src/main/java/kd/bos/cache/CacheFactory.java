/* Stand-in for the host platform's API (kd.bos): gives the one distributed cache. */
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache cache = new DistributeSessionlessCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return cache;
    }
}
