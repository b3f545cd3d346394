// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.url;

/** The addresses the host is reached at. */
public final class UrlService {
    private UrlService() {
    }

    /** The host's base address (system property domain.contextUrl, else a local one). */
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
