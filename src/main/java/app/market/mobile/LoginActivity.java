/*
 * Drives the phone-number login screen: onCreate binds the views and buttons, and onClick routes
 * each button to its own flow. The "get password" flow switches the screen to code mode, sends an
 * info request whose body supplies a cookie, then posts a request asking for a code to be sent to
 * the entered number. The "enter" flow either loads a captcha, whose answer returns through
 * onCaptchaSolved into login, or calls login directly in code mode. login posts a form through
 * RequestTask, saves the returned tokens and hands off to a navigation callback. The fields call,
 * cookie and useCode are shared across these asynchronous callbacks.
 */
package app.market.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Login activity
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Flag for getting code or password
     */
    private boolean useCode = false;

    /**
     * Current api call
     */
    private Call call;

    /**
     * Device id
     */
    private String deviceId;

    /**
     * Entered number without separators
     */
    private String getNumber() {
        // Strips plus signs, hyphens and spaces from the raw text, so "+7 999 123-45-67" becomes
        // "79991234567"; the validity checks in onClick measure the unstripped text instead.
        return numberField.getText().toString().replaceAll("[\\+\\- ]", "");
    }

    /**
     * Cookie passed to the api headers
     */
    private String cookie;

    /**
     * View stuff
     */
    private LinearLayout loginBox;
    /**
     * View references below are assigned in onCreate and stay null until then, so nothing may
     * touch them earlier.
     */
    private AmountEditText numberField;
    private CaptchaView captchaView;
    private AmountEditText passwordField;
    private TextView errorText;
    private ProgressBar progressBar;

    /**
     * Perform login execution
     *
     * @param captchaAnswer captcha answer
     */
    private void login(final String captchaAnswer) {
        // Get api client
        final OkHttpClient client = AppUtils.newClient();

        // Build login form
        final FormEncodingBuilder form = new FormEncodingBuilder()
                .add(AppUtils.getString(this, R.string.client_id), AppUtils.getString(this, R.string.web_app))
                .add(AppUtils.getString(this, R.string.grant_type), AppUtils.getString(this, R.string.password))
                .add(AppUtils.getString(this, R.string.username), getNumber())
                .add(AppUtils.getString(this, R.string.password), passwordField.getText().toString().trim())
                .add(AppUtils.getString(this, R.string.password_type), AppUtils.getString(this, useCode ? R.string.code : R.string.password));

        // Add captcha answer if login through password
        if (captchaAnswer != null) {
            // Only the password path passes a captcha answer; code mode calls login(null), so the
            // form then carries no captcha field.
            form.add(AppUtils.getString(this, R.string.captcha_response), captchaAnswer);
        }

        // Get request builder for api request 3
        final Request.Builder builder = AppUtils.buildRequest(this, 3, true, deviceId);

        // Get auth request task
        (new RequestTask(this, builder, form.build())).execute(new RequestTask.RequestCallback() {
            // RequestTask hands back the request builder together with an api digest, and the form
            // is posted only from here.
            @Override
            public void onRequest(Request.Builder builder, String apiDigest) {
                // The cookie is assigned only by the code-request flow in onClick, so on a pure
                // password login it holds whatever an earlier code request left there, or null.
                try {
                    // Add headers
                    builder = AppUtils.addHeaders(LoginActivity.this, builder, apiDigest, cookie);
                    // Set call and enqueue request
                    call = client.newCall(builder.post(form.build()).build());
                    // The enqueued call is stored in the shared call field so the exit button can
                    // cancel it and the callbacks can check whether it was cancelled.
                    call.enqueue(new Callback() {
                        // A cancelled call also lands here, which is why the connection error is
                        // shown only when the call was not cancelled, while loading is turned off
                        // in either case.
                        @Override
                        public void onFailure(Request request, IOException ex) {
                            // If request was not canceled
                            if (!call.isCanceled()) {
                                // Show error
                                AppUtils.showError(LoginActivity.this, errorText, R.string.alert_error_internet_connection);
                            }

                            // Not loading
                            AppUtils.setLoading(LoginActivity.this, loginBox, progressBar, false, R.id.exit);
                        }

                        // Any status other than 200 is reported as a wrong number or password,
                        // without looking at the body.
                        @Override
                        public void onResponse(Response response) {
                            // A JSON parse error or a missing key in the success body falls into
                            // the catch below and is shown as a connection error.
                            try {
                                // If request was unsuccessful
                                if (response.code() != 200) {
                                    // The body is closed unread on this branch so the response's
                                    // resources are released.
                                    response.body().close();
                                    // Show error
                                    AppUtils.showError(LoginActivity.this, errorText, R.string.alert_error_invalid_number_password);
                                    // Not loading
                                    AppUtils.setLoading(LoginActivity.this, loginBox, progressBar, false, R.id.exit);
                                }
                                // If request was successful
                                else {
                                    // Get body string
                                    String body = response.body().string();
                                    // Save session and cookie
                                    final JSONObject userData = new JSONObject(body);
                                    // The session gets the access token combined with the
                                    // R.string.type resource, the refresh token, an expiry
                                    // computed by toExpiry from the expires value, the stripped
                                    // number, the device id and the Set-Cookie header.
                                    AppUtils.saveSession(LoginActivity.this,
                                            AppUtils.getString(LoginActivity.this, R.string.type, userData
                                                    .getString(AppUtils.getString(LoginActivity.this, R.string.access))),
                                            userData.getString(AppUtils.getString(LoginActivity.this, R.string.refresh)),
                                            AppUtils.toExpiry(userData.getLong(AppUtils.getString(
                                                    LoginActivity.this, R.string.expires))), getNumber(), deviceId,
                                            response.header(AppUtils.getString(LoginActivity.this, R.string.set_cookie)));

                                    // Register a navigation callback
                                    AppUtils.registerNavigation(new AppUtils.NavigationCallback() {
                                        // The callback is registered before initSession is called,
                                        // the same order the splash screen uses.
                                        @Override
                                        public void onNavigate(String number, boolean subscribed, boolean full_error,
                                                               boolean preLogin, boolean market) {
                                            // Go to navigation activity
                                            final Intent intent = new Intent(LoginActivity.this, LotsActivity.class);

                                            // Set navigation
                                            intent.putExtra("navigation", getIntent().getIntExtra("navigation", 0));

                                            // When preLogin is set, the number, subscribed flag,
                                            // error flag and market flag travel as extras to
                                            // LotsActivity together with the navigation value this
                                            // activity was started with (0 when absent).
                                            if (preLogin) {
                                                // Set number, subscribed flag and navigation params
                                                intent.putExtra("name", number);
                                                intent.putExtra("access", subscribed);
                                                intent.putExtra("error", full_error);
                                                intent.putExtra("market", market);
                                                // finish closes the login screen, so going back from
                                                // LotsActivity does not return to it.
                                                startActivity(intent);
                                                finish();
                                            }
                                            // Otherwise start lots screen
                                            else {
                                                // The same navigation value is forwarded here; the
                                                // third argument is false, where the splash screen
                                                // passes true.
                                                AppUtils.startLots(LoginActivity.this, getIntent().getIntExtra(
                                                        "navigation", 0), false);
                                            }
                                        }
                                    });

                                    // Init session
                                    AppUtils.initSession(LoginActivity.this);
                                }
                            } catch (final Exception ex) {
                                // If request was not canceled
                                if (!call.isCanceled()) {
                                    // Show error
                                    AppUtils.showError(LoginActivity.this, errorText, R.string.alert_error_internet_connection);
                                }

                                // Not loading
                                AppUtils.setLoading(LoginActivity.this, loginBox, progressBar, false, R.id.exit);
                            }
                        }
                    });
                } catch (Exception ignore) {

                }
            }
        });
    }

    /**
     * Handles the three buttons registered in onCreate, and the exit button is also the id passed
     * to every setLoading call.
     */
    @Override
    public void onClick(final View view) {
        // Both login paths require non-empty raw text of at least 16 characters, separators
        // included; the enter path also requires a non-empty password.
        switch (view.getId()) {
            // If clicked "send code" button
            case R.id.getPassword:
                // Check if number is valid
                if (!numberField.getText().toString().isEmpty() && numberField.getText().length() >= 16) {
                    // Login with code from now on
                    useCode = true;

                    // Loading
                    AppUtils.setLoading(this, loginBox, progressBar, true, R.id.exit);

                    // Get api client
                    OkHttpClient client = AppUtils.newClient();

                    // Set call and enqueue info request
                    call = client.newCall(AppUtils.buildRequest(this, deviceId).build());
                    // The info request is sent first because its body is the only source of the
                    // cookie that the code request's headers need.
                    call.enqueue(new Callback() {
                        // Cancellation suppresses the error message here as well, and loading is
                        // turned off in either case.
                        @Override
                        public void onFailure(Request request, IOException ex) {
                            // If request was not canceled
                            if (!call.isCanceled()) {
                                // Show error
                                AppUtils.showError(LoginActivity.this, errorText, R.string.alert_error_internet_connection);
                            }

                            // Not loading
                            AppUtils.setLoading(LoginActivity.this, loginBox, progressBar, false, R.id.exit);
                        }

                        // The status code is not checked; any response body is passed to readBody
                        // to obtain the cookie.
                        @Override
                        public void onResponse(Response response) {
                            // Failures while reading the body or building the follow-up request
                            // are reported as connection errors unless the call was cancelled.
                            try {
                                // Get cookie
                                cookie = AppUtils.readBody(response.body().string());

                                // Media type of the code request
                                MediaType mediaType = MediaType.parse(AppUtils.getString(LoginActivity.this,
                                        R.string.media_type));

                                // Get sms request body
                                final RequestBody smsRequestBody = RequestBody.create(mediaType, AppUtils.getString(
                                        LoginActivity.this, R.string.get_code));

                                // Get request builder for api request 6
                                final Request.Builder builder = AppUtils.buildRequest(LoginActivity.this,
                                        6, true, deviceId, getNumber());

                                // Get sms request task
                                (new RequestTask(LoginActivity.this, builder, smsRequestBody)).execute(
                                        new RequestTask.RequestCallback() {
                                    // The code request runs synchronously inside this callback. A
                                    // 200 reports the code as sent, any other status reports
                                    // failure, and a failed request the connection error.
                                    @Override
                                    public void onRequest(Request.Builder builder, String apiDigest) {
                                        // The code request uses execute, so it blocks inside this
                                        // callback and is never stored in the call field, which
                                        // means the exit button cannot cancel it.
                                        try {
                                            // Add headers
                                            builder = AppUtils.addHeaders(LoginActivity.this, builder,
                                                    apiDigest, cookie);

                                            // Execute request
                                            Response response = client.newCall(builder.post(smsRequestBody).build()).execute();

                                            // Show result and stop loading
                                            AppUtils.showError(LoginActivity.this, errorText, response.code() == 200 ?
                                                    R.string.alert_success_code_sent : R.string.alert_error_code_sent);
                                            // Loading stops after either result, leaving the form
                                            // usable for entering the received code.
                                            AppUtils.setLoading(LoginActivity.this, loginBox, progressBar, false, R.id.exit);
                                            // The body is closed after the result is shown because
                                            // its contents are never read.
                                            response.body().close();
                                        } catch (Exception ex) {
                                            // Show error
                                            AppUtils.showError(LoginActivity.this, errorText, R.string.alert_error_internet_connection);
                                            // Not loading
                                            AppUtils.setLoading(LoginActivity.this, loginBox, progressBar, false, R.id.exit);
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                // If request was not canceled
                                if (!call.isCanceled()) {
                                    // Show error
                                    AppUtils.showError(LoginActivity.this, errorText, R.string.alert_error_internet_connection);
                                }

                                // Not loading
                                AppUtils.setLoading(LoginActivity.this, loginBox, progressBar, false, R.id.exit);
                            }
                        }
                    });
                }
                // If number is not valid
                else {
                    // Show error
                    AppUtils.showError(this, errorText, R.string.alert_error_not_number);
                }
                break;
            // If clicked "enter your password" button
            case R.id.enter:
                // Hide error
                errorText.setVisibility(View.GONE);
                // Clearing the text as well as hiding it keeps an old message from reappearing
                // when the next error makes the view visible.
                errorText.setText("");

                // Check if number is valid
                if (!numberField.getText().toString().isEmpty() && numberField.getText().length() >= 16 &&
                        !passwordField.getText().toString().isEmpty()) {
                    // Loading
                    AppUtils.setLoading(this, loginBox, progressBar, true, R.id.exit);

                    // Login with password and captcha
                    if (!useCode) {
                        // Login does not start here; it runs later, once the captcha listener set
                        // in onCreate receives an answer.
                        captchaView.load();
                    }
                    // Login with code
                    else {
                        // useCode is only ever set to true in this class, so after a code request
                        // every later login skips the captcha.
                        login(null);
                    }
                }
                // If number is not valid
                else {
                    // Show error
                    AppUtils.showError(this, errorText, R.string.alert_error_not_number_password);
                }
                // Each case ends with a break so a click triggers only its own flow.
                break;
            // If clicked "exit" button
            case R.id.exit:
                // Cancel current api call
                if (call != null) {
                    // Cancelling first makes the pending callback's isCanceled check true, so no
                    // error message is shown while the app exits.
                    call.cancel();
                }
                // Terminate application
                System.exit(0);
                break;
        }
    }

    /**
     * Views must be found before the listeners and captcha view are set up, because the click and
     * captcha callbacks use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups would find
        // no views.
        setContentView(R.layout.login);

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get view stuff
        loginBox = (LinearLayout) findViewById(R.id.login_box);
        // Both input fields are cast to AmountEditText, so the layout must declare that type for
        // these ids or the casts throw.
        numberField = (AmountEditText) findViewById(R.id.number);
        passwordField = (AmountEditText) findViewById(R.id.password);
        errorText = (TextView) findViewById(R.id.error);
        // The progress bar and login box are the pair that setLoading toggles in every flow.
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // Set edit fields icons
        numberField.setIcon(R.drawable.ic_minute, 40, getResources().getColor(R.color.color_edit));
        // Both fields get an icon with the same size argument of 40 and the same edit color.
        passwordField.setIcon(R.drawable.ic_password, 40, getResources().getColor(R.color.color_edit));

        // Input definitions for edit texts
        numberField.enableNumericInput();
        // A limit of 16 characters matches the minimum length that onClick requires.
        numberField.setMaxLength(16);

        // Add listeners
        findViewById(R.id.getPassword).setOnClickListener(this);
        // The enter button starts either the captcha or a code login, depending on useCode.
        findViewById(R.id.enter).setOnClickListener(this);
        // The exit button cancels any pending call and ends the process.
        findViewById(R.id.exit).setOnClickListener(this);

        // Get device ID
        deviceId = AppUtils.getDeviceId(this);

        // Create captcha view instance
        captchaView = new CaptchaView(this, (FrameLayout) findViewById(R.id.main), deviceId);

        // Captcha view listener
        captchaView.setListener(new CaptchaView.CaptchaListener() {
            // The captcha answer is the only path into a password login, since onClick never calls
            // login with a non-null argument.
            @Override
            public void onCaptchaSolved(String answer) {
                // Login with password and captcha
                login(answer);
            }
        });
    }
}
