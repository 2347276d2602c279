package app.market.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import operator.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the stub operator server for each test, and helpers to wait for and drive screens
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String NUMBER = "79123456789";
    protected static final String TYPED_NUMBER = "+7 912 345-67-89";

    protected OperatorServer server;

    @Before
    public void startServer() throws Exception {
        server = OperatorServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, failing after 10 s
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the next activity that the app starts and gives its intent
     */
    protected static Intent started(final Activity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Logs the number in by code on the login screen and gives the intent of the lots screen
     */
    protected Intent loginByCode(final String number, String typed, int navigation) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("navigation", navigation)).setup().get();
        ((TextView) login.findViewById(R.id.number)).setText(typed);
        login.findViewById(R.id.getPassword).performClick();
        await(() -> server.code(number) != null);
        ((TextView) login.findViewById(R.id.password)).setText(server.code(number));
        login.findViewById(R.id.enter).performClick();
        return started(login);
    }

    /**
     * Opens the lots screen as the login opens it, once its lots and bidding rules are loaded
     */
    protected LotsActivity openLots(String number, String typed, int navigation) throws Exception {
        final LotsActivity lots = Robolectric.buildActivity(LotsActivity.class,
                loginByCode(number, typed, navigation)).setup().get();
        await(() -> lots.findViewById(R.id.lot_progress).getVisibility() != View.VISIBLE
                && ((float[]) ReflectionHelpers.getField(lots, "smsRanges"))[1] == 500);
        return lots;
    }

    /**
     * The market ends the lot: bought by a buyer, or expired
     */
    protected static void market(String id, String end) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8480/market/" + id + "?end=" + end)
                .openConnection();
        connection.setRequestMethod("POST");
        assertEquals(200, connection.getResponseCode());
    }
}
