package app.beacon2;

import android.content.Context;

import com.lannomex.android.bormdm.app.PrefManager;

/**
 * Bu sınıf beaconların tarama kodlarını başlatma durumunu kontrol eden ve başlatan sınıfdır.
 */
public class BeaconScanStarter {
    private final Context context;

    public BeaconScanStarter(Context context) {
        this.context = context;
    }

    /**
     * Scans only when indoor mode is enabled. The application context lets the scanner outlive the
     * caller.
     */
    public void start() {
        PrefManager sp = new PrefManager(this.context);
        if (sp.isIndoorEnabled()) {
            BeaconScanner scanner = new BeaconScanner(context.getApplicationContext());
            scanner.startScanning();
        }
    }
}
