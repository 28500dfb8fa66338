package stubs.host;

import android.os.Environment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device around the app, as the start and the tests need it: mounted external storage and the
 * MediaStore stand-in. The GL surface stand-ins are registered for every run in
 * robolectric.properties (shadows=).
 */
public final class Host {
    private Host() {}

    public static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }
}
