// Stand-in for the update check (not served): the real one asks an app store for a newer version,
// and no store is here, so it finds none and shows nothing.
package androidmads.updatehandler.app;

import android.app.Activity;

public class UpdateHandler {
    public UpdateHandler(Activity activity) {
    }

    public void start() {
    }
}
