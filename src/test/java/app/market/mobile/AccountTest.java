/*
 * Drives the lots screen against the stub operator server to check the ad-free purchase,
 * interstitial ads, the settings panel, switching and logging out numbers, and the rate-us link.
 * Each test opens the screen with openLots, which first logs in by code, then clicks views and
 * uses await to run the looper until the server's answers are handled. Ownership of "no_ads_3" is
 * a static switch on InAppBillingService that every test shares, so ownNothing resets it after
 * each one. Tests that log in twice keep both numbers in the app's saved number list, which the
 * users panel and the error alert read.
 */
package app.market.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Purchases, ads, settings, accounts and rate us on the lots screen
 */
public class AccountTest extends AppTest {

    /**
     * Runs after each test, because the stub billing state is static and outlives the activity;
     * without this, one test's owned product would leave the next test ad-free.
     */
    @After
    public void ownNothing() {
        InAppBillingService.setOwned("no_ads_3", false);
    }

    @Test
    public void unpaidPurchaseKeepsTheAds() throws Exception {
        // With nothing owned, the banner shows its ad text. Choosing a product in the purchase
        // panel and running it while leaving it unpaid must keep both the no-ads button and the
        // settings message visible.
        final LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        assertEquals("Ad", text(lots, R.id.banner));
        lots.findViewById(R.id.no_ads).performClick();
        await(() -> shown(lots, R.id.alert_inApp));
        lots.findViewById(R.id.alert_inApp6).performClick();
        lots.findViewById(R.id.alert_inApp_run).performClick();
        assertEquals(View.VISIBLE, lots.findViewById(R.id.no_ads).getVisibility());
        assertEquals(View.VISIBLE, lots.findViewById(R.id.alert_settings_message).getVisibility());
    }

    @Test
    public void ownedProductRemovesTheAds() throws Exception {
        // Ownership is set before the screen opens. Right after openLots, the banner is empty and
        // the no-ads button, the settings message and the users message are all gone.
        InAppBillingService.setOwned("no_ads_3", true);
        LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        assertEquals(View.GONE, lots.findViewById(R.id.no_ads).getVisibility());
        assertEquals(View.GONE, lots.findViewById(R.id.alert_settings_message).getVisibility());
        assertEquals(View.GONE, lots.findViewById(R.id.alert_users_message).getVisibility());
        assertEquals("", text(lots, R.id.banner));
    }

    /**
     * Closes the interstitial, which loads again
     */
    private static void closeAd() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Waiting for the reload means the caller's next check sees a newly shown ad dialog rather
        // than the one just dismissed.
        await(() -> AppUtils.interstitial.isLoaded());
    }

    @Test
    public void interstitialShowsOnAddChangeAndTap() throws Exception {
        final LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        // Three actions must each put an ad dialog on screen: opening the add panel, tapping a lot
        // row, and choosing change in the delete panel. closeAd runs between them so each check
        // sees a fresh dialog.
        lots.findViewById(R.id.lot_add).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        closeAd();
        ((TextView) lots.findViewById(R.id.alert_add_price)).setText("20");
        lots.findViewById(R.id.alert_add_run).performClick();
        await(() -> !shown(lots, R.id.alert));

        RecyclerView list = (RecyclerView) lots.findViewById(R.id.lot_data);
        // Row views are bound on a later layout pass, so the holder at position 0 is polled for
        // instead of being read at once.
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        closeAd();
        lots.findViewById(R.id.alert_delete_change).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void settingsStartTheAddPanelWithAdsRemovedOnly() throws Exception {
        final LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        lots.findViewById(R.id.settings).performClick();
        ((CheckBox) lots.findViewById(R.id.alert_settings_count)).setChecked(true);
        lots.findViewById(R.id.alert_settings_run).performClick();
        // Without the owned product, boolean setting 16 stays false after running the settings
        // panel, even though the count box was checked.
        assertFalse(AppUtils.getBooleanSetting(lots, 16));

        // A second screen is opened with the product owned, and all four setting boxes are turned
        // on and saved. After a lot of volume 3 at price 50 is sold with the name box and one
        // emoji, reopening the add panel must prefill those values, with exactly one emoji view in
        // alert_add_box.
        InAppBillingService.setOwned("no_ads_3", true);
        final LotsActivity paid = openLots(NUMBER, TYPED_NUMBER, 0);
        paid.findViewById(R.id.settings).performClick();
        for (int id : new int[]{R.id.alert_settings_count, R.id.alert_settings_price, R.id.alert_settings_smile,
                R.id.alert_settings_name}) {
            ((CheckBox) paid.findViewById(id)).setChecked(true);
        }
        paid.findViewById(R.id.alert_settings_run).performClick();
        await(() -> !shown(paid, R.id.alert));

        paid.findViewById(R.id.lot_add).performClick();
        ((TextView) paid.findViewById(R.id.alert_add_product)).setText("3");
        ((TextView) paid.findViewById(R.id.alert_add_price)).setText("50");
        paid.findViewById(R.id.alert_add_name).performClick();
        paid.findViewById(R.id.alert_add_select2).performClick();
        paid.findViewById(R.id.alert_add_run).performClick();
        await(() -> !shown(paid, R.id.alert));

        paid.findViewById(R.id.lot_add).performClick();
        assertEquals("3", text(paid, R.id.alert_add_product));
        assertEquals("50", text(paid, R.id.alert_add_price));
        assertTrue(((CheckBox) paid.findViewById(R.id.alert_add_name)).isChecked());
        assertEquals(1, ((ViewGroup) paid.findViewById(R.id.alert_add_box)).getChildCount());
    }

    @Test
    public void usersPanelSwitchesAddsAndLogsOut() throws Exception {
        InAppBillingService.setOwned("no_ads_3", true);
        loginByCode(NUMBER, TYPED_NUMBER, 0);
        // Two numbers are logged in, and the second is opened on tab 2. In the stub its SMS
        // balance is 500, while the first number's is 100.
        final LotsActivity lots = openLots("79001112233", "+7 900 111-22-33", 2);
        assertEquals("500", text(lots, R.id.navigation_sms_balance));
        lots.findViewById(R.id.users).performClick();
        final AppCompatSpinner users = (AppCompatSpinner) lots.findViewById(R.id.alert_users_all);
        // The spinner lists both saved numbers and starts on index 1, the number that is current.
        assertEquals(2, users.getCount());
        assertEquals(1, users.getSelectedItemPosition());

        // Choosing the first number reloads the screen for it: the balance turns to 100, the panel
        // closes and the saved current index becomes 0.
        users.setSelection(0);
        await(() -> text(lots, R.id.navigation_sms_balance).equals("100") && !shown(lots, R.id.alert));
        assertEquals(0, AppUtils.getCurrentIndex(lots));

        lots.findViewById(R.id.users).performClick();
        // Logging out the current first number drops it, so the remaining number becomes current
        // and its balance of 500 shows.
        lots.findViewById(R.id.alert_users_logout).performClick();
        await(() -> text(lots, R.id.navigation_sms_balance).equals("500"));
        assertEquals("79001112233", AppUtils.getNumbers(lots).get(AppUtils.getCurrentIndex(lots)));

        // Run in the users panel opens the login screen to add a number and carries the current
        // tab, 2, in the navigation extra.
        lots.findViewById(R.id.alert_users_run).performClick();
        Intent login = started(lots);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(2, login.getIntExtra("navigation", -1));
    }

    @Test
    public void errorAlertExitLogsOutAndGoesOnWithTheNextNumber() throws Exception {
        loginByCode(NUMBER, TYPED_NUMBER, 0);
        final LotsActivity lots = openLots("79001112233", "+7 900 111-22-33", 0);
        // Stopping the server makes the SMS tab's load fail, so the error alert shows and its exit
        // logs out the current number. Once one number is left and the alert's progress is gone,
        // the first number is current and the alert is still shown, since the server is still
        // down.
        server.stop();
        lots.findViewById(R.id.navigation_sms).performClick();
        await(() -> shown(lots, R.id.alert_error));
        lots.findViewById(R.id.alert_error_exit).performClick();
        await(() -> AppUtils.getNumbers(lots).size() == 1 && lots.findViewById(R.id.alert_error_progress).getVisibility() == View.GONE);
        assertEquals(NUMBER, AppUtils.getNumbers(lots).get(AppUtils.getCurrentIndex(lots)));
        assertTrue(shown(lots, R.id.alert_error));
    }

    @Test
    public void lastLogoutStillLeadsToTheLoginScreen() throws Exception {
        // With only one number saved, logging it out leaves no current number (index -1) and shows
        // the error alert; its exit then leads to the login screen.
        final LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        lots.findViewById(R.id.users).performClick();
        lots.findViewById(R.id.alert_users_logout).performClick();
        await(() -> shown(lots, R.id.alert_error));
        assertEquals(-1, AppUtils.getCurrentIndex(lots));
        lots.findViewById(R.id.alert_error_exit).performClick();
        assertEquals(LoginActivity.class.getName(), started(lots).getComponent().getClassName());
    }

    @Test
    public void rateUsOpensTheStoreOrTheForum() throws Exception {
        RuntimeEnvironment.getApplication().getPackageManager()
                .setInstallerPackageName("app.market.mobile", "com.android.vending");
        LotsActivity lots = openLots(NUMBER, TYPED_NUMBER, 0);
        lots.findViewById(R.id.rate_us).performClick();
        assertEquals("market://details?id=app.market.mobile", started(lots).getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=app.market.mobile"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        lots.findViewById(R.id.rate_us).performClick();
        assertEquals(web.getDataString(), started(lots).getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // With the installer cleared and a new lots screen opened, rate us leads to a link
        // containing showtopic instead of either store address.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("app.market.mobile", null);
        LotsActivity sideloaded = openLots(NUMBER, TYPED_NUMBER, 0);
        sideloaded.findViewById(R.id.rate_us).performClick();
        assertTrue(started(sideloaded).getDataString().contains("showtopic"));
    }
}
