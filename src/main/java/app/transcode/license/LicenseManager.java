package app.transcode.license;

import android.content.Context;

/**
 * Licence state. Every job checks {@link #ready}, which only a verification by the licence server
 * sets.
 */
public final class LicenseManager {

    public static final class Holder {
        public static final LicenseManager INSTANCE = new LicenseManager();
    }

    public volatile boolean ready = false;

    private Context context;

    private LicenseManager() {}

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Asks the licence server whether the key is valid for this app's package, and keeps the answer.
     */
    public boolean verifyLicenseRes(String key) {
        ready = LicenseServer.verify(context.getPackageName(), key);
        return ready;
    }
}
