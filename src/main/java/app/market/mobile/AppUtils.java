package app.market.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests, session, accounts, ads and UI helpers of the app
 */
public final class AppUtils {

    /**
     * Header names shared with the operator's API
     */
    private static final String DEVICE_HEADER = "X-Device-Id";
    private static final String DIGEST_HEADER = "X-Api-Digest";
    private static final String COOKIE_HEADER = "Cookie";
    private static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * Preference files: the accounts with their sessions, and the remembered add panel values
     */
    private static final String SESSION = "session";
    private static final String SETTINGS = "settings";

    /**
     * Installer of the apps that came from the store
     */
    private static final String STORE = "com.android.vending";

    /**
     * Set once the ads are initialised and the interstitial is loading
     */
    public static boolean adsEnabled = false;

    /**
     * Interstitial shown on add, change and a lot's tap
     */
    public static InterstitialAd interstitial;

    /**
     * Shared client of the current account
     */
    private static OkHttpClient client;

    /**
     * Callback of initSession
     */
    private static NavigationCallback navigation;

    /**
     * Callback of requestAccess
     */
    private static NavigationCallback result;

    /**
     * Receives the result of an access check. initSession calls onNavigate, requestAccess calls
     * onResult; both get the display name, whether the number may sell, whether the check failed,
     * whether the session is usable, and whether the app came from the store.
     */
    public abstract static class NavigationCallback {

        public void onNavigate(String name, boolean access, boolean error, boolean auth, boolean market) {
        }

        public void onResult(String name, boolean access, boolean error, boolean auth, boolean market) {
        }
    }

    private AppUtils() {
    }

    /**
     * Client for a login attempt
     */
    public static OkHttpClient newClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        return client;
    }

    /**
     * Shared client of the current account
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = newClient();
        }
        return client;
    }

    /**
     * Request to the API number api. Login requests carry the given device id; the others carry
     * the current account's token, cookie and device id. The suffix follows the path.
     */
    public static Request.Builder buildRequest(Context ctx, int api, boolean login, String deviceId, String... suffix) {
        Request.Builder builder = new Request.Builder().url(ctx.getString(R.string.server_address)
                + ctx.getResources().getStringArray(R.array.api_paths)[api] + (suffix.length > 0 ? suffix[0] : ""));

        if (login) {
            return builder.header(DEVICE_HEADER, deviceId);
        }

        SharedPreferences session = ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE);
        String number = current(ctx);
        builder.header(AUTHORIZATION_HEADER, session.getString(number + ".token", ""))
                .header(DEVICE_HEADER, session.getString(number + ".device", ""));
        String cookie = session.getString(number + ".cookie", null);
        return cookie == null ? builder : builder.header(COOKIE_HEADER, cookie);
    }

    /**
     * Info request of the device, whose body gives the cookie
     */
    public static Request.Builder buildRequest(Context ctx, String deviceId) {
        return buildRequest(ctx, 0, true, deviceId);
    }

    /**
     * Cookie from the body of the info request
     */
    public static String readBody(String body) throws Exception {
        return new JSONObject(body).getString("cookie");
    }

    /**
     * Adds the API digest and, once there is one, the cookie
     */
    public static Request.Builder addHeaders(Context ctx, Request.Builder builder, String apiDigest, String cookie) {
        builder.header(DIGEST_HEADER, apiDigest);
        return cookie == null ? builder : builder.header(COOKIE_HEADER, cookie);
    }

    /**
     * Id of this device, made once
     */
    public static String getDeviceId(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE);
        String deviceId = preferences.getString("device", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Absolute expiry time of a token that expires in the given seconds
     */
    public static long toExpiry(long expires) {
        return System.currentTimeMillis() + expires * 1000;
    }

    /**
     * Saves the session of the number and makes it the current account
     */
    public static void saveSession(Context ctx, String token, String refresh, long expiry, String number,
                                   String deviceId, String cookie) {
        List<String> numbers = getNumbers(ctx);
        if (!numbers.contains(number)) {
            numbers.add(number);
        }
        ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE).edit()
                .putString("numbers", new JSONArray(numbers).toString())
                .putInt("current", numbers.indexOf(number))
                .putString(number + ".token", token)
                .putString(number + ".refresh", refresh)
                .putLong(number + ".expiry", expiry)
                .putString(number + ".device", deviceId)
                .putString(number + ".cookie", cookie)
                .commit();
    }

    /**
     * Sets the callback of initSession
     */
    public static void registerNavigation(NavigationCallback callback) {
        navigation = callback;
    }

    /**
     * Sets the callback of requestAccess
     */
    public static void setNavigationCallback(NavigationCallback callback) {
        result = callback;
    }

    /**
     * Checks the stored session of the current account and reports through onNavigate
     */
    public static void initSession(Activity activity) {
        checkAccess(activity, true);
    }

    /**
     * Checks the access of the current account and reports through onResult
     */
    public static void requestAccess(Context ctx) {
        checkAccess(ctx, false);
    }

    /**
     * Without a usable session, reports no auth at once; else asks the server. A refused token is
     * no auth, any other failure is an error.
     */
    private static void checkAccess(final Context ctx, final boolean navigate) {
        final String number = current(ctx);
        if (number == null || ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE)
                .getLong(number + ".expiry", 0) < System.currentTimeMillis()) {
            report(ctx, navigate, null, false, !navigate, false);
            return;
        }

        getClient().newCall(buildRequest(ctx, 2, false, "").build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException ex) {
                report(ctx, navigate, number, false, true, true);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    if (response.code() == 401 || response.code() == 403) {
                        report(ctx, navigate, number, false, false, false);
                    } else {
                        JSONObject data = new JSONObject(response.body().string())
                                .getJSONObject(getString(ctx, R.string.data));
                        report(ctx, navigate, data.getString(getString(ctx, R.string.name)),
                                data.getBoolean(getString(ctx, R.string.can_sell)), false, true);
                    }
                } catch (Exception ex) {
                    report(ctx, navigate, number, false, true, true);
                }
            }
        });
    }

    private static void report(final Context ctx, final boolean navigate, final String name, final boolean access,
                               final boolean error, final boolean auth) {
        final boolean market = STORE.equals(ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()));
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (navigate && navigation != null) {
                    navigation.onNavigate(name, access, error, auth, market);
                } else if (!navigate && result != null) {
                    result.onResult(name, access, error, auth, market);
                }
            }
        });
    }

    /**
     * Without a usable session: from the splash opens the login screen on the tab; after a login
     * opens the lots screen on the tab with the error alert, whose retry checks access again
     */
    public static void startLots(Activity activity, int navigation, boolean fromSplash) {
        Intent intent = new Intent(activity, fromSplash ? LoginActivity.class : LotsActivity.class);
        intent.putExtra("navigation", navigation);
        if (!fromSplash) {
            intent.putExtra("error", true);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Saved numbers
     */
    public static List<String> getNumbers(Context ctx) {
        List<String> numbers = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE)
                    .getString("numbers", "[]"));
            for (int i = 0; i < array.length(); i++) {
                numbers.add(array.getString(i));
            }
        } catch (Exception ignore) {

        }
        return numbers;
    }

    /**
     * Position of the current account, -1 when there is none
     */
    public static int getCurrentIndex(Context ctx) {
        return getNumbers(ctx).isEmpty() ? -1 : ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE).getInt("current", -1);
    }

    /**
     * Switches to the account at the position
     */
    public static void setCurrentIndex(Context ctx, int position) {
        ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE).edit().putInt("current", position).commit();
    }

    /**
     * Drops the account at the position (-1: the current one); the first saved number left becomes
     * current. With openLogin, the login screen opens.
     */
    public static void logout(Context ctx, int position, boolean openLogin) {
        List<String> numbers = getNumbers(ctx);
        int index = position == -1 ? getCurrentIndex(ctx) : position;
        if (index >= 0 && index < numbers.size()) {
            numbers.remove(index);
            ctx.getSharedPreferences(SESSION, Context.MODE_PRIVATE).edit()
                    .putString("numbers", new JSONArray(numbers).toString())
                    .putInt("current", numbers.isEmpty() ? -1 : 0)
                    .commit();
        }
        if (openLogin) {
            ctx.startActivity(new Intent(ctx, LoginActivity.class));
            ((Activity) ctx).finish();
        }
    }

    private static String current(Context ctx) {
        int index = getCurrentIndex(ctx);
        return index == -1 ? null : getNumbers(ctx).get(index);
    }

    /**
     * Stored boolean by key
     */
    public static boolean getBooleanSetting(Context ctx, int key) {
        return ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getBoolean(String.valueOf(key), false);
    }

    public static void putBooleanSetting(Context ctx, int key, boolean value) {
        ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(String.valueOf(key), value).commit();
    }

    /**
     * Stored string by key, empty when none
     */
    public static String getStringSetting(Context ctx, int key) {
        return ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(String.valueOf(key), "");
    }

    public static void putStringSetting(Context ctx, int key, String value) {
        ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putString(String.valueOf(key), value).commit();
    }

    /**
     * Remembered emojis, keyed by their order
     */
    public static HashMap<Integer, String> getSavedEmojis(Context ctx) {
        HashMap<Integer, String> emojis = new HashMap<>();
        String saved = ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString("emojis", "");
        if (!saved.isEmpty()) {
            for (String name : saved.split(",")) {
                emojis.put(emojis.size(), name);
            }
        }
        return emojis;
    }

    /**
     * Remembers one more emoji
     */
    public static void saveEmoji(Context ctx, String name) {
        String saved = ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString("emojis", "");
        ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("emojis", saved.isEmpty() ? name : saved + "," + name).commit();
    }

    /**
     * Forgets the last remembered emoji
     */
    public static void removeSavedEmoji(Context ctx) {
        String saved = ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString("emojis", "");
        ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("emojis", saved.contains(",") ? saved.substring(0, saved.lastIndexOf(',')) : "").commit();
    }

    /**
     * String resource, formatted with the arguments when there are any
     */
    public static String getString(Context ctx, int id, Object... args) {
        return args.length == 0 ? ctx.getString(id) : ctx.getString(id, args);
    }

    /**
     * Shows the message in the text view
     */
    public static void showError(Context ctx, final TextView view, final int message) {
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(message);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows or hides the progress bar over the login box
     */
    public static void setLoading(Context ctx, LinearLayout box, ProgressBar progress, boolean loading, int usable) {
        showProgress(ctx, box, progress, loading, usable);
    }

    /**
     * Shows or hides the progress bar; while it shows, the panel's views are disabled, but the
     * view with the id usable (-1: none)
     */
    public static void showProgress(Context ctx, final ViewGroup panel, final ProgressBar progress, final boolean show,
                                    final int usable) {
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(show ? View.VISIBLE : View.GONE);
                enable(panel, !show, usable);
            }
        });
    }

    private static void enable(ViewGroup group, boolean enabled, int usable) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getId() == usable) {
                continue;
            }
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                enable((ViewGroup) child, enabled, usable);
            }
        }
    }

    /**
     * Sorts the list in place: active lots first, then bought, revoked and expired, each newest
     * first
     */
    public static ArrayList<Lot> sortLots(ArrayList<Lot> lots) {
        Collections.sort(lots, new Comparator<Lot>() {
            @Override
            public int compare(Lot a, Lot b) {
                return a.getStatus() != b.getStatus() ? a.getStatus() - b.getStatus() : Long.compare(b.getDate(), a.getDate());
            }
        });
        return lots;
    }

    /**
     * Initialises the ad SDK
     */
    public static void initMobileAds() {
        MobileAds.initialize();
    }

    /**
     * Loads the banner, and the interstitial, which loads again each time it is closed
     */
    public static void loadBanner(Activity activity, AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
        interstitial = new InterstitialAd(activity);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitial.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
        adsEnabled = true;
    }
}
