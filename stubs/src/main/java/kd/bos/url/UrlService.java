// Stand-in of the host platform: the addresses of the running server. The domain root is the
// setting "domain.contextUrl", by default a server on this machine.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp/");
    }
}
