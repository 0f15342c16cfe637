// Stand-in of the host platform: files kept for a while for download, each reached by its URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.url.UrlService;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the stream's bytes for the timeout (seconds) and answers the URL that downloads them. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            String url = UrlService.getDomainContextUrl() + "tempfile/download.do?id=" + UUID.randomUUID() + "&name="
                + URLEncoder.encode(name, StandardCharsets.UTF_8);
            files.put(url, in.readAllBytes());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file the URL downloads, or null. */
    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
