/*
 * Callback for DataHelper.scanForPokemon, called once per request on the main thread with the
 * parsed status or the failure.
 */
package com.alrorix.poketracker.Interface;

import com.alrorix.poketracker.Object.Scan;

public interface ScanReceiver {
    void onScanComplete(Scan scanResult);

    void onScanFailed(Exception ex);
}
