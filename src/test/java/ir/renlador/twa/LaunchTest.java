/*
 * Checks which URL LauncherActivity opens. It is the web app address with version, notif_perm and
 * market appended. A url extra is used only when its scheme, host and port match the web app.
 */
package ir.renlador.twa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static String opened(String urlExtra) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without the extra, the start URL is used.
        if (urlExtra != null) launch.putExtra("url", urlExtra);
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        // The activity opens its URL by starting an ACTION_VIEW, and this reads that intent back.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void opensTheWebAppWithVersionPermissionAndMarket() {
        assertEquals("https://webapp.example/?version=2.0.0&notif_perm=0&market=myket", opened(null));
    }

    @Test
    public void usesAUrlExtraOfTheSameOriginOnly() {
        // The host matches without regard to case. The extra's own spelling, path and query are
        // kept, and the parameters are added after them.
        assertEquals("https://WEBAPP.example/prices?id=3&version=2.0.0&notif_perm=0&market=myket",
                opened("https://WEBAPP.example/prices?id=3"));
        assertEquals("https://webapp.example/?version=2.0.0&notif_perm=0&market=myket",
                opened("https://other.example/prices"));
        // An explicit port doesn't match the default one, so the start URL is used instead.
        assertEquals("https://webapp.example/?version=2.0.0&notif_perm=0&market=myket",
                opened("https://webapp.example:8443/prices"));
    }
}
