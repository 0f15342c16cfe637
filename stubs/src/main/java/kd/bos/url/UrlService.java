// Stand-in of the host platform: the address the platform serves its pages and images from; the
// setting "domain.contextUrl" points it at this machine.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
