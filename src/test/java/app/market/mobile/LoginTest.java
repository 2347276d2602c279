/*
 * Drives the login screen against the stub operator server through requesting a code, logging in
 * by code, and logging in by password through a captcha. It also covers the errors for bad input,
 * refused answers and lost connections. open starts the screen on tab 1, type fills both fields,
 * and loading reads the progress bar. Tests wait for the error text together with a hidden
 * progress bar, which tells a finished request apart from one still running.
 */
package app.market.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.okhttp.Call;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class LoginTest extends AppTest {

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("navigation", 1)).setup().get();
    }

    private static void type(LoginActivity login, String number, String password) {
        ((TextView) login.findViewById(R.id.number)).setText(number);
        ((TextView) login.findViewById(R.id.password)).setText(password);
    }

    private static boolean loading(LoginActivity login) {
        return login.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sendCodeFetchesTheCookieThenSendsTheCode() throws Exception {
        final LoginActivity login = open();
        // The typed number with spaces and dashes must reach the server as the plain digits of
        // NUMBER, since server.code is looked up by those digits.
        type(login, TYPED_NUMBER, "");
        login.findViewById(R.id.getPassword).performClick();
        await(() -> text(login, R.id.error).equals("Code sent"));
        assertTrue(server.code(NUMBER) != null);
        assertTrue(!loading(login));
    }

    @Test
    public void sendCodeRefusesShortNumbersAndUnknownOnes() throws Exception {
        final LoginActivity login = open();
        // A number short of full length is refused as Not a number. A full number that the stub
        // does not know gets Code not sent.
        type(login, "+7 912 345-67", "");
        login.findViewById(R.id.getPassword).performClick();
        await(() -> text(login, R.id.error).equals("Not a number"));

        type(login, "+7 900 000-00-00", "");
        login.findViewById(R.id.getPassword).performClick();
        await(() -> text(login, R.id.error).equals("Code not sent"));
    }

    @Test
    public void sendCodeWithoutServerShowsConnectionError() throws Exception {
        // the connection drops while the code request runs, after the cookie came
        ((HttpServer) ReflectionHelpers.getField(server, "server")).createContext("/api/code/", HttpExchange::close);
        final LoginActivity dropped = open();
        type(dropped, TYPED_NUMBER, "");
        dropped.findViewById(R.id.getPassword).performClick();
        await(() -> text(dropped, R.id.error).equals("No connection to the server") && !loading(dropped));

        server.stop();
        final LoginActivity login = open();
        type(login, TYPED_NUMBER, "");
        login.findViewById(R.id.getPassword).performClick();
        await(() -> text(login, R.id.error).equals("No connection to the server") && !loading(login));
    }

    @Test
    public void codeLoginSavesTheSessionAndOpensLots() throws Exception {
        // loginByCode passes tab 1 through to the lots intent, and the logged-in number is saved
        // as the first entry of the app's number list.
        Intent lots = loginByCode(NUMBER, TYPED_NUMBER, 1);
        assertEquals(LotsActivity.class.getName(), lots.getComponent().getClassName());
        assertEquals(1, lots.getIntExtra("navigation", -1));
        assertEquals("Ivan", lots.getStringExtra("name"));
        assertEquals(NUMBER, AppUtils.getNumbers(RuntimeEnvironment.getApplication()).get(0));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        final LoginActivity login = open();
        type(login, TYPED_NUMBER, "");
        login.findViewById(R.id.getPassword).performClick();
        await(() -> server.code(NUMBER) != null);
        // Prefixing x turns the real code into a wrong one.
        type(login, TYPED_NUMBER, "x" + server.code(NUMBER));
        login.findViewById(R.id.enter).performClick();
        await(() -> text(login, R.id.error).equals("Invalid number or password") && !loading(login));
    }

    /**
     * Answers the captcha that the login screen shows over itself, rightly or not
     */
    private void solveCaptcha(final LoginActivity login, boolean right) throws Exception {
        // The captcha is added as the last child of the main frame, so the test polls until that
        // child is a CaptchaView. Its child 1 is the answer field and child 2 the submit button.
        // The right answer comes from the stub, keyed by the device id.
        final FrameLayout main = (FrameLayout) login.findViewById(R.id.main);
        await(() -> main.getChildAt(main.getChildCount() - 1) instanceof CaptchaView);
        CaptchaView captcha = (CaptchaView) main.getChildAt(main.getChildCount() - 1);
        ((EditText) captcha.getChildAt(1)).setText(right ? server.captcha(AppUtils.getDeviceId(login)) : "?????");
        ((Button) captcha.getChildAt(2)).performClick();
    }

    @Test
    public void passwordLoginGoesThroughTheCaptcha() throws Exception {
        LoginActivity login = open();
        type(login, TYPED_NUMBER, "secret");
        login.findViewById(R.id.enter).performClick();
        solveCaptcha(login, true);
        // A right password and a right captcha answer open lots with the access flag true.
        Intent lots = started(login);
        assertEquals(LotsActivity.class.getName(), lots.getComponent().getClassName());
        assertTrue(lots.getBooleanExtra("access", false));
    }

    @Test
    public void wrongPasswordOrAnswerIsRefused() throws Exception {
        final LoginActivity login = open();
        // A wrong password with a right answer, and a right password with a wrong answer, both end
        // in the same error text.
        type(login, TYPED_NUMBER, "wrong");
        login.findViewById(R.id.enter).performClick();
        solveCaptcha(login, true);
        await(() -> text(login, R.id.error).equals("Invalid number or password") && !loading(login));

        type(login, TYPED_NUMBER, "secret");
        login.findViewById(R.id.enter).performClick();
        solveCaptcha(login, false);
        await(() -> text(login, R.id.error).equals("Invalid number or password") && !loading(login));
    }

    @Test
    public void emptyPasswordShowsItsError() {
        LoginActivity login = open();
        type(login, TYPED_NUMBER, "");
        login.findViewById(R.id.enter).performClick();
        // The error is checked without awaiting, because an empty password is refused within the
        // click itself.
        assertEquals("Enter the number and the password", text(login, R.id.error));
    }

    @Test
    public void exitCancelsTheCallAndEndsTheApp() {
        LoginActivity login = open();
        type(login, TYPED_NUMBER, "");
        login.findViewById(R.id.getPassword).performClick();
        // This manager allows everything but throws on exit, which turns System.exit into a
        // catchable exception so the test can check status 0 and go on. The previous manager is
        // restored in finally so that later code can exit normally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            login.findViewById(R.id.exit).performClick();
            fail("the app did not end");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The code request started above left a Call in the screen's call field, and exit must
        // have cancelled it.
        assertTrue(((Call) ReflectionHelpers.getField(login, "call")).isCanceled());
    }
}
