package app.market.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Splash activity
 */
public class SplashActivity extends Activity {

    /**
     * Navigation action
     */
    private int navigation = 0;

    /**
     * The deep-link target is resolved before the navigation callback is registered, so the
     * callback reads the final value of the navigation field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        // If opened by a view intent
        if (Intent.ACTION_VIEW.equalsIgnoreCase(getIntent().getAction())) {
            // And it's internet action
            if ("mb-app://sc_internet".equalsIgnoreCase(getIntent().getDataString())) {
                // Internet and any unrecognised view URI both give 0, the field's default. The URI
                // comparison ignores case.
                navigation = 0;
            }
            // And it's minutes action
            else if ("mb-app://sc_minute".equalsIgnoreCase(getIntent().getDataString())) {
                navigation = 1;
            }
            // And it's sms action
            else if ("mb-app://sc_sms".equalsIgnoreCase(getIntent().getDataString())) {
                navigation = 2;
            }
        }

        // Register navigation callback
        AppUtils.registerNavigation(new AppUtils.NavigationCallback() {
            @Override
            public void onNavigate(String number, boolean subscribed, boolean full_error, boolean preLogin,
                                   boolean market) {
                // Go to navigation activity
                if (preLogin) {
                    Intent intent = new Intent(SplashActivity.this, LotsActivity.class);

                    // Set number, subscribed flag, error flag and navigation param
                    intent.putExtra("navigation", navigation);
                    intent.putExtra("name", number);
                    intent.putExtra("access", subscribed);
                    intent.putExtra("error", full_error);
                    intent.putExtra("market", market);
                    startActivity(intent);

                    // Finishing removes the splash from the back stack, so Back from the lots
                    // screen does not return here.
                    finish();
                }
                // Otherwise start lots screen
                else {
                    // This passes true as the last argument, where the login screen passes false
                    // to the same call.
                    AppUtils.startLots(SplashActivity.this, navigation, true);
                }
            }
        });

        // Init session
        AppUtils.initSession(this);

        // Wait for 3 sec, then show loading layout
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
            }
        }, 3000);

        try {
            // Install GMS security provider on devices before Lollipop
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // This runs only below API 21. Both Play services exceptions are ignored, so
                // startup continues with whatever security provider the device already has.
                ProviderInstaller.installIfNeeded(this);
            }

        } catch (GooglePlayServicesRepairableException ignore) {

        } catch (GooglePlayServicesNotAvailableException ignore) {

        }
    }
}
