/*
 * Hands out the platform's common temporary file cache, asking the common cache factory again on
 * each call instead of keeping a reference.
 */
package kd.fi.fa.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

/**
 * 资产模块使用的缓存。
 */
public class CacheHelper {

    /** 临时文件缓存，用于下载生成的文件。 */
    public static TempFileCache getTempFileCache() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache();
    }
}
