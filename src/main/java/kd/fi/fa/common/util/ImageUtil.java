package kd.fi.fa.common.util;

import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * Image paths as stored on records, turned into addresses a client loads.
 */
public class ImageUtil {

    /** An empty or absolute path as it is; a stored relative path under the platform's address. */
    public static String getImageTruePath(String path) {
        if (StringUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return UrlService.getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }
}
