/*
 * Checks where the splash screen sends the user: to login when no number is saved, and to lots
 * when one is. The tab comes from an mb-app link, and a plain or link-less launch gives tab 0. The
 * loading row appears only after three seconds.
 */
package app.market.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class LaunchTest extends AppTest {

    @Test
    public void withoutSessionOpensLoginOnTheLinkTab() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("MB-APP://SC_SMS"))).setup().get();
        Intent intent = started(splash);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("navigation", -1));

        // started with no action, or viewed with no link: the first tab
        for (Intent plain : new Intent[]{new Intent(), new Intent(Intent.ACTION_VIEW)}) {
            assertEquals(0, started(Robolectric.buildActivity(SplashActivity.class, plain).setup().get())
                    .getIntExtra("navigation", -1));
        }
    }

    @Test
    public void loadingRowShowsAfterThreeSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(View.GONE, splash.findViewById(R.id.loading).getVisibility());
        // Idling the main looper by 3 s of looper time is enough to reveal the row, with no server
        // answer involved.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void withSessionOpensLotsWithTheAccessCheck() throws Exception {
        loginByCode(NUMBER, TYPED_NUMBER, 0);
        // After a code login the splash goes straight to lots, maps sc_minute to tab 1, passes the
        // name the server gave and sets the access flag. It also finishes itself, so back does not
        // return to it.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mb-app://sc_minute"))).setup().get();
        Intent intent = started(splash);
        assertEquals(LotsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("navigation", -1));
        assertEquals("Ivan", intent.getStringExtra("name"));
        assertTrue(intent.getBooleanExtra("access", false));
        assertTrue(splash.isFinishing());
    }
}
