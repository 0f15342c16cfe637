package kd.fi.fa.common.util;

import kd.bos.url.UrlService;

/**
 * Turns the stored path of a picture field into the address a client loads it from.
 */
public class ImageUtil {

    /** A full address is kept; a relative path is put under the domain root. */
    public static String getImageTruePath(String picturefield) {
        if (picturefield == null || picturefield.isEmpty() || picturefield.matches("(?i)^https?://.*")) {
            return picturefield;
        }
        String rootUrl = UrlService.getDomainContextUrl();
        if (rootUrl.endsWith("/")) {
            rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
        }
        return rootUrl + (picturefield.startsWith("/") ? "" : "/") + picturefield;
    }
}
