package app.transcode.license;

/**
 * Stand-in for the maker's licence server, which can't be had here. It refuses every key.
 */
final class LicenseServer {

    private LicenseServer() {}

    static boolean verify(String packageName, String key) {
        return false;
    }
}
