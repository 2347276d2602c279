/*
 * Shows the signed-in user's traffic lots for sale, one tab per traffic type (0 internet, 1
 * minutes, 2 SMS), and runs the add, change, delete, error, ad-removal purchase, settings and
 * account panels as overlays inside a single alert frame. loadLots starts a chain: the lots
 * request is enqueued, and its callback runs two more requests in turn with execute() on the
 * callback thread, one for the balance and one for the bidding rules that replace the range
 * arrays. Network callbacks share state with click handlers through fields such as trafficType,
 * lots, selectedLot, remainder, the bought totals, adsRemoved, addingLot and emojiNames, and they
 * push every view change through runOnUiThread helpers. Billing setup queries which products are
 * owned; adsRemoved then decides whether ads load and whether saved add-panel values, the settings
 * panel and account switching take effect.
 */
package app.market.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick serves every button registered in onCreate and dispatches on the view id. Row taps
 * arrive through onLotClick from LotAdapter.
 */
public class LotsActivity extends Activity implements LotAdapter.LotClickListener, View.OnClickListener {

	/**
	 * The add, delete, in-app, settings and users panels, along with errorPanel, are children that
	 * toggleAlert shows inside alertFrame by number 0 to 5. emojiBox holds at most three emoji
	 * icons for the add panel.
	 */
	private LinearLayout navigationBar, addPanel, deletePanel, emojiBox, inAppPanel, settingsPanel, usersPanel;

	/**
	 * A new adapter is built after each completed lots load. refreshLots and notifyLotChanged act
	 * on whichever adapter is current.
	 */
	private LotAdapter lotAdapter;

	private CheckBox sellerNameCheck, settingsCountBox, settingsPriceBox, settingsSmileBox, settingsNameBox;

	private RecyclerView lotList;

	private AdView adView;

	private FrameLayout alertFrame;

	private AmountEditText productInput, priceInput;

	private AppCompatSpinner usersSpinner;

	private ProgressBar lotProgress, panelProgress, errorProgress;

	private RelativeLayout errorPanel;

	/**
	 * alert_add_run reads the bounds back out of productMinText, productMaxText, priceMinText and
	 * priceMaxText by splitting on " - ". The formatted text must therefore keep the number in the
	 * piece after the first " - ".
	 */
	private TextView sumText, lotCountText, saleText, usersMessage, lotMessage, addTitle, settingsMessage, productMinText, productMaxText, priceMinText, priceMaxText, addRunLabel, addErrorText;

	private TextView internetBalance, minuteBalance, smsBalance;

	/**
	 * Holds the step of the newest loadLots chain that is currently in flight. It is read and
	 * replaced under the activity's monitor, both by loadLots and by the callback's next().
	 */
	private Call pendingCall;

	private ImageView noAdsButton, addLotButton;

	private View selectedTab;

	/**
	 * trafficType selects the tab and the range array. remainder is the balance shown for that
	 * tab. totalCost, boughtCount and totalVolume count bought lots. selectedLot indexes lots, and
	 * selectedPlan indexes productIds.
	 */
	private int trafficType = 0, boughtCount = 0, iconSize = 0, selectedLot = 0, remainder = 0, totalCost = 0, totalVolume = 0, selectedPlan = 0;

	/**
	 * Each array holds {min volume, max volume, min cost per unit, max cost per unit}, in the same
	 * order the rules step fills it. Price bounds are the entered volume times index 2, rounded
	 * up, and times index 3, rounded down.
	 */
	private float[] internetRanges = {1.0f, 120.0f, 15.0f, 150.0f}, minuteRanges = {50.0f, 4000.0f, 0.8f, 5.5f}, smsRanges = {50.0f, 1000.0f, 0.5f, 5.5f};

	private BillingHelper billingHelper;

	/**
	 * Maps each emoji name to its drawable id. It is filled in onCreate and turns the names from
	 * server responses into the ids stored in Lot.
	 */
	private HashMap<String, Integer> emojiIds = new HashMap<>();

	/**
	 * Maps slot 0 to 2 to an emoji name, in the same order as the icon views in emojiBox. Removals
	 * always take the highest key, so the keys stay contiguous from 0. It stays null until the add
	 * panel first opens.
	 */
	private HashMap<Integer, String> emojiNames;

	private ArrayList<Lot> lots = new ArrayList<>();

	/**
	 * billingReady is set once billing setup ends, whatever the result. adsInitialized makes
	 * initAds run only once. adsRemoved holds when any of the three products is owned. addingLot
	 * tells a new lot apart from a change to the selected one.
	 */
	private boolean hasAccess, hasError, openInMarket, billingReady, adsInitialized, adsRemoved = false, addingLot;

	/**
	 * The same key is passed both to the BillingHelper constructor and to each launchPurchase
	 * call.
	 */
	private String billingKey = "YOUR_LICENSE_KEY";

	/**
	 * The indices match selectedPlan, which the in-app radio group sets to 0, 1 or 2.
	 */
	private String[] productIds = {"no_ads_1", "no_ads_3", "no_ads_6"};

	/**
	 * Parses productInput as an integer, multiplies it by value, then rounds up or down. With
	 * product 7 and 0.8 rounded up, the result is 6 (from 5.6); with 5.5 rounded down, it is 38
	 * (from 38.5). Text that is not an integer throws NumberFormatException.
	 */
	private int scaleInput(float value, boolean useCeil) {

		return (int) (useCeil ? Math.ceil(Integer.valueOf(productInput.getText().toString()) * value) : Math.floor(Integer.valueOf(productInput.getText().toString()) * value));
	}

	/**
	 * On a successful query, sets adsRemoved from ownership, loads ads when nothing is owned, and
	 * hides the no-ads button and both upsell messages when something is. A failed query is
	 * treated as not removed. Any exception is dropped.
	 */
	private BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

		@Override
		public void onQueryFinished(BillingResult result, Inventory inventory) {

			try {

				if (billingHelper != null && !result.isFailure()) {

					adsRemoved = inventory.getPurchase(productIds[0]) != null || inventory.getPurchase(productIds[1]) != null || inventory.getPurchase(productIds[2]) != null;

					if (!adsRemoved) {

						initAds();
					}

					noAdsButton.setVisibility(adsRemoved ? View.GONE : View.VISIBLE);

					settingsMessage.setVisibility(adsRemoved ? View.GONE : View.VISIBLE);

					usersMessage.setVisibility(adsRemoved ? View.GONE : View.VISIBLE);
				}
				else {

					adsRemoved = false;

					initAds();
				}
			}
			catch (Exception e) {


			}
		}
	};

	/**
	 * On success with one of the three products, closes the in-app panel (3) and hides the no-ads
	 * button. purchase is only read in that branch. A failure loads ads instead.
	 */
	private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {

		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {

			if (billingHelper != null && !result.isFailure()) {

				if (purchase.getSku().equals(productIds[0]) || purchase.getSku().equals(productIds[1]) || purchase.getSku().equals(productIds[2])) {

					toggleAlert(alertFrame, 3, false);

					noAdsButton.setVisibility(View.GONE);
				}
			}
			else {

				adsRemoved = false;

				initAds();
			}
		}
	};

	/**
	 * getIdentifier returns 0 when no drawable has that name.
	 */
	private int drawableId(String name) {

		return getResources().getIdentifier(name, "drawable", getPackageName());
	}

	/**
	 * billingReady turns true as soon as setup finishes, even after a failure, so any later call
	 * does nothing at all, including the inventory query. A failed setup loads ads.
	 */
	private void queryInventory() {

		if (!billingReady) {

			billingHelper.startSetup(new BillingHelper.SetupListener() {

				@Override
				public void onSetupFinished(BillingResult result) {

					billingReady = true;

					if (billingHelper != null && !result.isFailure()) {

						try {

							billingHelper.queryInventory(inventoryListener);
						}
						catch (BillingHelper.BillingException e) {

						}
					}
					else {

						adsRemoved = false;

						initAds();
					}
				}

			});
		}
	}

	/**
	 * The maximum length is the digit count of maxPrice: 1500 allows 4 digits. A null value puts
	 * minPrice in the field.
	 */
	private void setPriceRange(int minPrice, int maxPrice, String value) {

		this.priceInput.setMaxLength(String.valueOf(maxPrice).length());

		this.priceInput.setText(value == null ? String.valueOf(minPrice) : value);

		this.priceMinText.setText(AppUtils.getString(this, R.string.alert_add_format, "min.", minPrice));

		this.priceMaxText.setText(AppUtils.getString(this, R.string.alert_add_format, "max.", maxPrice));
	}

	/**
	 * Prepares the add panel for the current addingLot mode. In change mode the product field is
	 * locked, and isSettingEnabled is false, so saved values are never used there. Saved product
	 * and price are stored under 8, 9, 10 and 11, 12, 13 for types 0, 1, 2.
	 */
	private void setupProductInput(int icon, int hint, float[] ranges) {

		addErrorText.setVisibility(View.GONE);

		if (addingLot) {

			addTitle.setText(AppUtils.getString(this, R.string.alert_add));

			addRunLabel.setText(AppUtils.getString(this, R.string.alert_add_run));

			productInput.setEnabled(true);
		}
		else {

			addTitle.setText(AppUtils.getString(this, R.string.alert_change));

			addRunLabel.setText(AppUtils.getString(this, R.string.alert_add_change));

			productInput.setEnabled(false);
		}

		String product = "", price = "";

		// Saved product and price values are used only when isSettingEnabled holds; otherwise the
		// defaults below apply.
		boolean isShowProduct = AppUtils.getBooleanSetting(this, 16), isShowPrice = AppUtils.getBooleanSetting(this, 17);

		if (trafficType == 0) {

			if (isSettingEnabled(isShowProduct)) {

				product = AppUtils.getStringSetting(this, 8);
			}

			if (isSettingEnabled(isShowPrice)) {

				price = AppUtils.getStringSetting(this, 11);
			}
		}
		else if (trafficType == 1) {

			if (isSettingEnabled(isShowProduct)) {

				product = AppUtils.getStringSetting(this, 9);
			}

			if (isSettingEnabled(isShowPrice)) {

				price = AppUtils.getStringSetting(this, 12);
			}
		}
		else if (trafficType == 2) {

			if (isSettingEnabled(isShowProduct)) {

				product = AppUtils.getStringSetting(this, 10);
			}

			if (isSettingEnabled(isShowPrice)) {

				price = AppUtils.getStringSetting(this, 13);
			}
		}

		// Defaults: product is the minimum volume, and price is that volume times the minimum unit
		// cost, truncated. Internet gives 1 and 15, minutes give 50 and 40, SMS gives 50 and 25.
		if (product.isEmpty()) {

			product = String.valueOf((int) ranges[0]);
		}

		if (price.isEmpty()) {

			price = String.valueOf((int) (ranges[0] * ranges[2]));
		}

		// The field length comes from the maximum volume's digits, so 120 allows 3.
		this.productInput.setMaxLength(String.valueOf((int) ranges[1]).length());

		this.productInput.setIcon(icon, 40, getResources().getColor(R.color.color_edit));

		this.productInput.setHint(hint);

		// Once the watcher from onCreate is attached, this setText resets the price to its
		// minimum. setPriceRange must therefore come last, so the saved or default price survives.
		this.productInput.setText(product);

		this.productMinText.setText(AppUtils.getString(this, R.string.alert_add_format, "min.", (int) ranges[0]));

		this.productMaxText.setText(AppUtils.getString(this, R.string.alert_add_format, "max.", (int) ranges[1]));

		// The saved seller-name choice (15) applies only when the name setting (19) is enabled;
		// otherwise the box is unchecked.
		this.sellerNameCheck.setChecked(isSettingEnabled(AppUtils.getBooleanSetting(this, 19)) && AppUtils.getBooleanSetting(this, 15));

		// Minutes with product 50 gives bounds ceil(50*0.8)=40 and floor(50*5.5)=275, with the
		// price field set to the chosen value.
		this.setPriceRange(scaleInput(ranges[2], true), scaleInput(ranges[3], false), price);
	}

	/**
	 * A message of -1 clears the text. This runs on the UI thread because network callbacks call
	 * it.
	 */
	private void showLotMessage(final int message, final boolean showList, final boolean showMessage) {

		runOnUiThread(new Runnable() {

				@Override
				public void run() {

					lotList.setVisibility(showList ? View.VISIBLE : View.GONE);

					if (message == -1) {

						lotMessage.setText("");
					}
					else {

						lotMessage.setText(message);
					}

					lotMessage.setVisibility(showMessage ? View.VISIBLE : View.GONE);
				}
			});
	}

	/**
	 * A null adapter empties the list. When the spinner turns on, any visible message is hidden.
	 */
	private void showLots(final LotAdapter adapter, final boolean showProgress) {

		runOnUiThread(new Runnable() {

				@Override
				public void run() {

					lotList.setAdapter(adapter);

					if (showProgress && lotMessage.isShown()) {

						lotMessage.setVisibility(View.GONE);
					}

					lotProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
				}
			});
	}

	/**
	 * The icon is inserted at index so its position matches its emojiNames key. Slots 1 and 2 get
	 * a left margin to separate them from the previous icon.
	 */
	private void addEmojiIcon(final Drawable icon, final int index) {

		ImageView emoji = new ImageView(this);

		emoji.setImageDrawable(icon);

		emoji.setAdjustViewBounds(true);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);

		if (index == 1 || index == 2) {

			params.setMargins((int) getResources().getDimension(R.dimen.icon_padding), 0, 0, 0);
		}

		emoji.setLayoutParams(params);

		emojiBox.addView(emoji, index);
	}

	/**
	 * A null name is ignored, and a fourth emoji is dropped. The name is persisted only while
	 * adding a lot with the smile setting (18) in effect.
	 */
	private void addEmoji(Drawable icon, String name) {

		if (name != null) {

			if (!emojiBox.isShown()) {

				emojiBox.setVisibility(View.VISIBLE);
			}

			if (emojiNames.size() < 3) {

				int index = emojiNames.size();

				emojiNames.put(index, name);

				addEmojiIcon(icon, index);

				if (addingLot && isSettingEnabled(AppUtils.getBooleanSetting(this, 18))) {

					AppUtils.saveEmoji(this, name);
				}
			}
		}
	}

	/**
	 * Saved-preference features apply only while adding a lot and only after ads have been
	 * removed.
	 */
	private boolean isSettingEnabled(boolean enabled) {

		return addingLot && adsRemoved && enabled;
	}

	/**
	 * Removes from the end. Each pass takes the view and the key at the current size minus one, so
	 * views and map shrink together.
	 */
	private void clearEmojis() {

		if (emojiNames != null) {

			int count = emojiNames.size();

			for (int i = count; i > 0; i--) {

				emojiBox.removeViewAt(emojiNames.size() - 1);

				emojiNames.remove(emojiNames.size() - 1);
			}
		}
	}

	/**
	 * The current tab and the add button are disabled while a lot load runs, and re-enabled when
	 * it ends or fails.
	 */
	private void setControlsEnabled(final boolean enabled) {

		runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (selectedTab != null) {

						selectedTab.setEnabled(enabled);
					}

					addLotButton.setEnabled(enabled);
				}
			});
	}

	/**
	 * Maps status text to 0 active, 1 bought, 2 revoked, 3 expired, or -1 for anything else,
	 * without regard to case. onLotClick acts only on 0.
	 */
	private int parseStatus(String status) {

		return status.equalsIgnoreCase(AppUtils.getString(this, R.string.active)) ? 0 : status.equalsIgnoreCase(AppUtils.getString(this, R.string.bought)) ? 1 : status.equalsIgnoreCase(AppUtils.getString(this, R.string.revoked)) ? 2 : status.equalsIgnoreCase(AppUtils.getString(this, R.string.expired)) ? 3 : -1;
	}

	private void setInfo(final String sum, final String lot, final String sale) {

		runOnUiThread(new Runnable() {

				@Override
				public void run() {

					sumText.setText(sum);

					lotCountText.setText(lot);

					saleText.setText(sale);
				}
			});
	}

	/**
	 * Expects each tab to be a ViewGroup whose first child's first child is a TextView, with a
	 * third child that marks selection. The selected tab shows remainder, already reset to 0, and
	 * the others show nothing. It ends by loading the lots for the new tab.
	 */
	private void selectNavigation(View panel, View current) {

		setControlsEnabled(true);

		selectedTab = current;

		remainder = 0;

		for (int i = 0; i < ((ViewGroup) panel).getChildCount(); i++) {

			boolean selected = ((ViewGroup) panel).getChildAt(i).getId() == current.getId();

			TextView badge = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) panel).getChildAt(i)).getChildAt(0)).getChildAt(0);

			badge.setText(selected ? String.valueOf(remainder) : "");

			((ViewGroup) ((ViewGroup) panel).getChildAt(i)).getChildAt(2).setVisibility(selected ? View.VISIBLE : View.GONE);
		}

		loadLots();
	}

	private void notifyLotChanged(final int position) {

		runOnUiThread(new Runnable() {

				@Override
				public void run() {

					lotAdapter.refreshItem(position);
				}
			});
	}

	private void setAddButtonVisible(final boolean visible) {

		runOnUiThread(new Runnable() {

				@Override
				public void run() {

					addLotButton.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			});
	}

	private void refreshLots() {

		runOnUiThread(new Runnable() {

				@Override
				public void run() {

					lotAdapter.refresh();
				}
			});
	}

	/**
	 * Writes remainder only into the balance text of the current traffic type.
	 */
	private void updateBalance() {

		runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (trafficType == 0) {

						internetBalance.setText(String.valueOf(remainder));
					}
					else if (trafficType == 1) {

						minuteBalance.setText(String.valueOf(remainder));
					}
					else if (trafficType == 2) {

						smsBalance.setText(String.valueOf(remainder));
					}
				}

			});
	}

	/**
	 * Strips the first three characters of the resource entry name, undoing the "ic_" prefix used
	 * by drawableId and toggleAlert. "ic_cat" gives "cat".
	 */
	private String getEmojiName(int emoji) {

		return getResources().getResourceEntryName(emoji).substring(3);
	}

	/**
	 * Without ad removal, all four boxes are shown unchecked, and alert_settings_run saves
	 * nothing.
	 */
	private void fillSettings() {

		if (adsRemoved) {

			settingsCountBox.setChecked(AppUtils.getBooleanSetting(this, 16));

			settingsPriceBox.setChecked(AppUtils.getBooleanSetting(this, 17));

			settingsSmileBox.setChecked(AppUtils.getBooleanSetting(this, 18));

			settingsNameBox.setChecked(AppUtils.getBooleanSetting(this, 19));
		}
		else {

			settingsCountBox.setChecked(false);

			settingsPriceBox.setChecked(false);

			settingsSmileBox.setChecked(false);

			settingsNameBox.setChecked(false);
		}

		settingsPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Tries the market scheme first. The catch retries with the web address only when no activity
	 * handles that scheme.
	 */
	private void openMarket(String id) {

		Intent intent = new Intent(Intent.ACTION_VIEW);

		try {

			intent.setData(Uri.parse("market://details?id=" + id));

			startActivity(intent);
		}
		catch (ActivityNotFoundException e) {

			// no market app installed, fall back to the web page
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + id));

			startActivity(intent);
		}
	}

	/**
	 * Three outcomes: with an error, the error panel opens; without access, a message replaces the
	 * list and the add button is hidden; otherwise the request chain starts.
	 */
	private void loadLots() {

		// A newer load cancels the older chain. pendingCall moves from the lots request to the
		// balance request to the rules request, so the cancel reaches whichever step is in flight.
		// A cancelled chain takes no further step, and its failure paths skip the error alert.
		synchronized (this) {

			if (pendingCall != null) {

				pendingCall.cancel();
			}
		}

		// Balance and totals are zeroed first, so the previous tab's numbers never show while the
		// new load runs or after it fails.
		remainder = 0;

		setInfo(AppUtils.getString(this, R.string.lots_info_format, 0), "0", "0");

		updateBalance();

		if (hasError) {

			toggleAlert(alertFrame, 2, true);
		}
		else if (!hasAccess && !hasError) {

			showLots(null, false);

			setControlsEnabled(true);

			AppUtils.showProgress(this, errorPanel, errorProgress, false, -1);

			showLotMessage(R.string.alert_error_not_sell, false, true);

			setAddButtonVisible(false);
		}
		else {

			showLotMessage(-1, true, false);

			setAddButtonVisible(true);

			showLots(null, true);

			setControlsEnabled(false);

			final OkHttpClient client = AppUtils.getClient();

			// Only the first step is enqueued. The balance step and the rules step run with
			// execute() on this callback's thread.
			pendingCall = client.newCall(AppUtils.buildRequest(this, 4, false, "").build());

			pendingCall.enqueue(new Callback() {

					// This chain's own step in flight; a newer load moves pendingCall on to its own
					private Call call = pendingCall;

					/**
					 * Moves this chain on to the api request, unless a newer load has cancelled it
					 */
					private boolean next(int api) {

						// Uses the same monitor as the cancel in loadLots. A cancel either lands
						// before the check, which stops the chain, or after the new call is stored
						// in pendingCall, where it still reaches that call.
						synchronized (LotsActivity.this) {

							if (call.isCanceled()) {

								return false;
							}

							pendingCall = call = client.newCall(AppUtils.buildRequest(LotsActivity.this, api, false, "").build());

							return true;
						}
					}

					@Override
					public void onFailure(Request request, IOException e) {

						// A cancelled chain leaves the UI alone, because a newer load already owns
						// it.
						if (!call.isCanceled()) {

							showLots(null, false);

							setControlsEnabled(true);

							AppUtils.showProgress(LotsActivity.this, errorPanel, errorProgress, false, -1);

							toggleAlert(alertFrame, 2, true);
						}
					}

					@Override
					public void onResponse(Response response) {

						try {

							String body;

							remainder = 0;

							// The balance step runs before this response's body is read; that body
							// is read further down.
							if (!next(7)) {

								return;
							}

							body = call.execute().body().string();

							JSONArray rests = new JSONObject(body).getJSONObject(AppUtils.getString(LotsActivity.this, R.string.data)).getJSONArray(AppUtils.getString(LotsActivity.this, R.string.rests));

							String uom = null;

							// The unit string used to pick balance entries is mb, min or sms,
							// depending on the tab.
							if (trafficType == 0) {

								uom = AppUtils.getString(LotsActivity.this, R.string.mb);
							}
							else if (trafficType == 1) {

								uom = AppUtils.getString(LotsActivity.this, R.string.min);
							}
							else if (trafficType == 2) {

								uom = AppUtils.getString(LotsActivity.this, R.string.sms);
							}

							for (int i = 0; i < rests.length(); i++) {

								JSONObject item = rests.getJSONObject(i);

								// Only entries whose rest type equals the tariff text and whose
								// unit equals the tab's unit are summed.
								if (item.getString(AppUtils.getString(LotsActivity.this, R.string.rest_type)).equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.tariff)) && item.getString(AppUtils.getString(LotsActivity.this, R.string.uom)).equalsIgnoreCase(uom)) {

									remainder += item.getInt(AppUtils.getString(LotsActivity.this, R.string.remain));
								}
							}

							if (trafficType == 0) {

								// For internet, integer division by 1024 truncates: 3584 gives 3.
								remainder /= 1024;
							}

							updateBalance();

							body = response.body().string();

							JSONObject obj = new JSONObject(body);

							// The totals and the list are rebuilt from scratch from this response.
							totalCost = 0;

							boughtCount = 0;

							totalVolume = 0;

							lots.clear();

							uom = null;

							// Lots are matched against the traffic type names data, voice or sms,
							// which differ from the balance units above.
							if (trafficType == 0) {

								uom = AppUtils.getString(LotsActivity.this, R.string.data);
							}
							else if (trafficType == 1) {

								uom = AppUtils.getString(LotsActivity.this, R.string.voice);
							}
							else if (trafficType == 2) {

								uom = AppUtils.getString(LotsActivity.this, R.string.sms);
							}

							JSONArray data = obj.getJSONArray(AppUtils.getString(LotsActivity.this, R.string.data));

							for (int i = 0; i < data.length(); i++) {

								JSONObject item = data.getJSONObject(i);

								if (item.getString(AppUtils.getString(LotsActivity.this, R.string.traffic_type)).equalsIgnoreCase(uom)) {

									int[] emojis = {0, 0, 0};

									JSONObject seller = item.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.seller));

									String name = seller.getString(AppUtils.getString(LotsActivity.this, R.string.name));

									// The server sends the literal text "null" for a missing name,
									// and it is shown with the no_name text instead.
									if (name.equalsIgnoreCase("null")) {

										name = AppUtils.getString(LotsActivity.this, R.string.no_name);
									}

									String date = item.getString(AppUtils.getString(LotsActivity.this, R.string.creation_date));

									// The pattern includes milliseconds only when the date
									// contains a dot. Z expects a numeric zone offset such as
									// +0300.
									SimpleDateFormat sdf = new SimpleDateFormat(date.indexOf(".") != -1 ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

									// Expects at most three names, each a key of emojiIds.
									// Anything else throws, and the catch below shows the error
									// panel.
									for (int e = 0; e < seller.getJSONArray(AppUtils.getString(LotsActivity.this, R.string.emojis)).length(); e++) {

										emojis[e] = emojiIds.get(seller.getJSONArray(AppUtils.getString(LotsActivity.this, R.string.emojis)).getString(e));
									}

									// Stores the volume as text and the cost as an int, along with
									// the parsed status and the creation time in milliseconds.
									lots.add(new Lot(item.getString(AppUtils.getString(LotsActivity.this, R.string.id)), name, emojis, item.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.volume)).getString(AppUtils.getString(LotsActivity.this, R.string.value)), item.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.cost)).getInt(AppUtils.getString(LotsActivity.this, R.string.amount)), parseStatus(item.getString(AppUtils.getString(LotsActivity.this, R.string.status))), sdf.parse(date).getTime()));

									// Only lots already bought add their cost and volume to the
									// totals.
									if (item.getString(AppUtils.getString(LotsActivity.this, R.string.status)).equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.bought))) {

										totalCost += item.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.cost)).getInt(AppUtils.getString(LotsActivity.this, R.string.amount));

										boughtCount++;

										totalVolume += item.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.volume)).getInt(AppUtils.getString(LotsActivity.this, R.string.value));
									}
								}
							}

							// sortLots' result replaces the list before the adapter is built
							// around it.
							lots = AppUtils.sortLots(lots);

							lotAdapter = new LotAdapter(LotsActivity.this, trafficType, lots);

							lotAdapter.setLotClickListener(LotsActivity.this);

							showLots(lotAdapter, false);

							setControlsEnabled(true);

							setInfo(AppUtils.getString(LotsActivity.this, R.string.lots_info_format, totalCost), String.valueOf(boughtCount), String.valueOf(totalVolume));

							if (lots.size() > 0) {

								showLotMessage(-1, true, false);
							}
							else {

								showLotMessage(R.string.alert_error_not_empty, false, true);
							}

							// The rules step runs after the lots are shown, so a failure here
							// still opens the error panel over a filled list.
							if (!next(5)) {

								return;
							}

							body = call.execute().body().string();

							// The new ranges take effect the next time the add panel or the
							// product watcher reads them. Volumes are read as ints, and costs are
							// parsed from their string amounts as floats.
							JSONArray rules = new JSONObject(body).getJSONObject(AppUtils.getString(LotsActivity.this, R.string.data)).getJSONArray(AppUtils.getString(LotsActivity.this, R.string.bidding_rules));

							for (int i = 0; i < rules.length(); i++) {

								JSONObject rule = rules.getJSONObject(i);

								String type = rule.getString(AppUtils.getString(LotsActivity.this, R.string.traffic_type));

								if (type.equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.data))) {

									internetRanges = new float[]{
										rule.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.min_volume)).getInt(AppUtils.getString(LotsActivity.this, R.string.value)),
										rule.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.max_volume)).getInt(AppUtils.getString(LotsActivity.this, R.string.value)),
										Float.valueOf(rule.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.min_cost)).getString(AppUtils.getString(LotsActivity.this, R.string.amount))),
										Float.valueOf(rule.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.max_cost)).getString(AppUtils.getString(LotsActivity.this, R.string.amount)))
									};
								}
								else if (type.equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.voice))) {

									minuteRanges = new float[]{
										rule.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.min_volume)).getInt(AppUtils.getString(LotsActivity.this, R.string.value)),
										rule.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.max_volume)).getInt(AppUtils.getString(LotsActivity.this, R.string.value)),
										Float.valueOf(rule.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.min_cost)).getString(AppUtils.getString(LotsActivity.this, R.string.amount))),
										Float.valueOf(rule.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.max_cost)).getString(AppUtils.getString(LotsActivity.this, R.string.amount)))
									};
								}
								else if (type.equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.sms))) {

									smsRanges = new float[]{
										rule.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.min_volume)).getInt(AppUtils.getString(LotsActivity.this, R.string.value)),
										rule.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.max_volume)).getInt(AppUtils.getString(LotsActivity.this, R.string.value)),
										Float.valueOf(rule.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.min_cost)).getString(AppUtils.getString(LotsActivity.this, R.string.amount))),
										Float.valueOf(rule.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.max_cost)).getString(AppUtils.getString(LotsActivity.this, R.string.amount)))
									};
								}
							}
						}
						catch (Exception e) {

							// Cancelling during execute() throws into this catch. The isCanceled
							// check keeps a superseded chain from showing the error panel.
							if (!call.isCanceled()) {

								showLots(null, false);

								setControlsEnabled(true);

								AppUtils.showProgress(LotsActivity.this, errorPanel, errorProgress, false, -1);

								toggleAlert(alertFrame, 2, true);
							}
						}
					}

				});
		}
	}

	/**
	 * noAccount is read before logout runs. After five seconds, the error path hides the error
	 * panel only when no account remains; the users path hides the users panel only when one does,
	 * and always ends its spinner.
	 */
	private void logoutCurrent(final boolean fromErrorAlert) {

		final boolean noAccount = AppUtils.getCurrentIndex(this) == -1;

		AppUtils.logout(this, -1, noAccount);

		if (!fromErrorAlert) {

			AppUtils.showProgress(LotsActivity.this, usersPanel, panelProgress, true, R.id.alert_users_cancel);
		}

		new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					if (fromErrorAlert) {

						if (noAccount) {

							toggleAlert(alertFrame, 2, false);
						}
					}
					else {

						if (!noAccount) {

							toggleAlert(alertFrame, 6, false);
						}

						AppUtils.showProgress(LotsActivity.this, usersPanel, panelProgress, false, R.id.alert_users_cancel);
					}
				}

			}, 5000);

		if (!noAccount) {

			AppUtils.requestAccess(this);
		}
	}

	/**
	 * Numbers 0 to 5 select the add, delete, error, in-app, settings and users panels. Showing
	 * reveals the panel if it is not already visible, then always fades the frame in. Hiding fades
	 * the frame out, then hides the frame and that panel.
	 */
	private void toggleAlert(final FrameLayout current, final int selected, final boolean show) {

		runOnUiThread(new Runnable() {

				@Override
				public void run() {

					int duration = getResources().getInteger(android.R.integer.config_longAnimTime);

					if (show) {

						if (selected == 0 && !addPanel.isShown()) {

							// Adding starts from the saved emojis when the smile setting applies,
							// or from none. Changing rebuilds names from the selected lot's ids
							// and skips zero entries.
							if (addingLot) {

								emojiNames = isSettingEnabled(AppUtils.getBooleanSetting(LotsActivity.this, 18)) ? AppUtils.getSavedEmojis(LotsActivity.this) : new HashMap<Integer, String>();
							}
							else {

								emojiNames = new HashMap<>();

								Lot lot = lots.get(selectedLot);

								int[] emojis = lot.getEmojis();

								// The product is set before the price because the watcher resets
								// the price on every product change; the reverse order would lose
								// the lot's price.
								productInput.setText(String.valueOf(lot.getVolume()));

								priceInput.setText(String.valueOf(lot.getCost()));

								// The checkbox is checked whenever the lot's name is not the
								// no_name text.
								sellerNameCheck.setChecked(!lot.getName().equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.no_name)));

								for (int i = 0; i < emojis.length; i++) {

									if (emojis[i] != 0) {

										emojiNames.put(i, getEmojiName(emojis[i]));
									}
								}
							}

							// Icons are drawn when changing a lot or when the smile setting
							// applies, and the box is hidden when there are none.
							if (!addingLot || isSettingEnabled(AppUtils.getBooleanSetting(LotsActivity.this, 18))) {

								if (!emojiBox.isShown()) {

									emojiBox.setVisibility(View.VISIBLE);
								}

								if (emojiNames.size() == 0) {

									emojiBox.setVisibility(View.GONE);
								}

								for (int i = 0; i < emojiNames.size(); i++) {

									addEmojiIcon(getResources().getDrawable(getResources().getIdentifier("ic_" + emojiNames.get(i), "drawable", getPackageName())), i);
								}
							}

							addPanel.setVisibility(View.VISIBLE);
						}
						else if (selected == 1 && !deletePanel.isShown()) {

							deletePanel.setVisibility(View.VISIBLE);
						}
						else if (selected == 2 && !errorPanel.isShown()) {

							errorPanel.setVisibility(View.VISIBLE);
						}
						else if (selected == 3 && !inAppPanel.isShown()) {

							inAppPanel.setVisibility(View.VISIBLE);
						}
						else if (selected == 4 && !settingsPanel.isShown()) {

							fillSettings();
						}
						else if (selected == 5 && !usersPanel.isShown()) {

							usersPanel.setVisibility(View.VISIBLE);
						}

						current.setAlpha(0);

						current.setVisibility(View.VISIBLE);

						// A null listener keeps an earlier hide's end listener from being attached
						// to this fade-in.
						current.animate().alpha(1.0f).setDuration(duration).setListener(null);
					}
					else {

						current.animate().alpha(0.0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {

								@Override
								public void onAnimationEnd(Animator animation) {

									current.setVisibility(View.GONE);

									// Closing the add panel also removes its emoji icons. Closing
									// the in-app panel resets the plan to the first product.
									if (selected == 0) {

										clearEmojis();

										emojiBox.setVisibility(View.GONE);

										addPanel.setVisibility(View.GONE);
									}
									else if (selected == 1) {

										deletePanel.setVisibility(View.GONE);
									}
									else if (selected == 2) {

										errorPanel.setVisibility(View.GONE);
									}
									else if (selected == 3) {

										selectedPlan = 0;

										inAppPanel.setVisibility(View.GONE);
									}
									else if (selected == 4) {

										settingsPanel.setVisibility(View.GONE);
									}
									else if (selected == 5) {

										usersPanel.setVisibility(View.GONE);
									}
								}
							});
					}
				}
			});
	}

	/**
	 * Runs at most once, whether it is reached from inventory, purchase or setup failure.
	 */
	private void initAds() {

		if (!adsInitialized) {

			adsInitialized = true;

			AppUtils.initMobileAds();

			adView = (AdView) findViewById(R.id.banner);

			AppUtils.loadBanner(this, adView);
		}
	}

	/**
	 * Only active lots (status 0) open the delete panel, which also offers the change action.
	 * Resetting the add panel's progress first makes a later change start clean.
	 */
	@Override
	public void onLotClick(int position) {

		if (lots.get(position).getStatus() == 0) {

			AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, false, R.id.alert_add_cancel);

			selectedLot = position;

			toggleAlert(alertFrame, 1, true);

			if (AppUtils.adsEnabled && AppUtils.interstitial.isLoaded()) {

				AppUtils.interstitial.show();
			}
		}
	}

	/**
	 * A public no-op with the View signature that Android requires for layout onClick handlers.
	 */
	public void none(View v) {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The billing helper handles its own request codes, such as the 10001 used in
		// launchPurchase; every other result goes to the superclass.
		if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Two separate if chains check the id. The ids differ, so at most one branch runs per click.
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.navigation_internet) {

			// trafficType is set before selectNavigation because loadLots and updateBalance read
			// it.
			trafficType = 0;

			selectNavigation(navigationBar, v);
		}
		else if (id == R.id.navigation_minute) {

			trafficType = 1;

			selectNavigation(navigationBar, v);
		}
		else if (id == R.id.navigation_sms) {

			trafficType = 2;

			selectNavigation(navigationBar, v);
		}
		else if (id == R.id.rate_us) {

			if (openInMarket) {

				openMarket(getPackageName());
			}
			else {

				// When openInMarket is false, a fixed web page opens instead of the store listing.
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://4pda.ru/forum/index.php?showtopic=982002")));
			}
		}
		else if (id == R.id.settings) {

			toggleAlert(alertFrame, 4, true);
		}
		else if (id == R.id.users) {

			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.selected_item, AppUtils.getNumbers(this));

			adapter.setDropDownViewResource(R.layout.dropdown_item);

			usersSpinner.setAdapter(adapter);

			// This selection fires the spinner listener, which ignores it because the position
			// equals the current index.
			usersSpinner.setSelection(AppUtils.getCurrentIndex(this));

			toggleAlert(alertFrame, 5, true);
		}

		if (id == R.id.no_ads) {

			toggleAlert(alertFrame, 3, true);
		}
		else if (id == R.id.lot_add) {

			// addingLot is set before setupProductInput and toggleAlert because both read it.
			// clearEmojis removes icons left from a previous opening before toggleAlert builds new
			// ones.
			addingLot = true;

			AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, false, R.id.alert_add_cancel);

			clearEmojis();

			if (trafficType == 0) {

				setupProductInput(R.drawable.ic_internet, R.string.alert_add_internet, internetRanges);
			}
			else if (trafficType == 1) {

				setupProductInput(R.drawable.ic_minute, R.string.alert_add_minute, minuteRanges);
			}
			else if (trafficType == 2) {

				setupProductInput(R.drawable.ic_sms, R.string.alert_add_message, smsRanges);
			}

			toggleAlert(alertFrame, 0, true);

			if (AppUtils.adsEnabled && AppUtils.interstitial.isLoaded()) {

				AppUtils.interstitial.show();
			}
		}
		else if (id == R.id.alert_delete_cancel) {

			toggleAlert(alertFrame, 1, false);
		}
		else if (id == R.id.alert_delete_change) {

			// Change mode locks the product field and ignores saved values. toggleAlert then fills
			// the fields and emojis from the selected lot.
			addingLot = false;

			AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, false, R.id.alert_add_cancel);

			clearEmojis();

			if (trafficType == 0) {

				setupProductInput(R.drawable.ic_internet, R.string.alert_add_internet, internetRanges);
			}
			else if (trafficType == 1) {

				setupProductInput(R.drawable.ic_minute, R.string.alert_add_minute, minuteRanges);
			}
			else if (trafficType == 2) {

				setupProductInput(R.drawable.ic_sms, R.string.alert_add_message, smsRanges);
			}

			toggleAlert(alertFrame, 0, true);

			if (AppUtils.adsEnabled && AppUtils.interstitial.isLoaded()) {

				AppUtils.interstitial.show();
			}
		}
		else if (id == R.id.alert_delete_run) {

			AppUtils.showProgress(LotsActivity.this, deletePanel, panelProgress, true, R.id.alert_delete_cancel);

			// Sends DELETE on the lot's id appended to the path of request 4.
			AppUtils.getClient().newCall(AppUtils.buildRequest(this, 4, false, "", "/" + lots.get(selectedLot).getId()).delete().build()).enqueue(new Callback() {

					@Override
					public void onFailure(Request request, IOException e) {

						AppUtils.showProgress(LotsActivity.this, deletePanel, panelProgress, false, R.id.alert_delete_cancel);

						AppUtils.showProgress(LotsActivity.this, errorPanel, errorProgress, false, -1);

						toggleAlert(alertFrame, 2, true);
					}

					@Override
					public void onResponse(Response response) {

						try {

							String body = response.body().string();

							JSONObject obj = new JSONObject(body);

							JSONObject meta = obj.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.meta));

							String status = meta.getString(AppUtils.getString(LotsActivity.this, R.string.status));

							// Kept before the sorts below move the lot away from selectedLot.
							Lot lot = lots.get(selectedLot);

							// The meta status decides the lot's new state: err_bought becomes
							// bought and adds to the totals; ok or err_general becomes revoked;
							// err_expired becomes expired. Each change happens only if the lot is
							// not already in that state, so the totals are never counted twice.
							if (status.equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.err_bought)) && lots.get(selectedLot).getStatus() != 1) {

								totalCost += lots.get(selectedLot).getCost();

								boughtCount++;

								// The volume text is parsed as an int, so a lot of "5" adds 5 to
								// totalVolume.
								totalVolume += Integer.valueOf(lots.get(selectedLot).getVolume());

								setInfo(AppUtils.getString(LotsActivity.this, R.string.lots_info_format, totalCost), String.valueOf(boughtCount), String.valueOf(totalVolume));

								lots.get(selectedLot).setStatus(1);

								lots = AppUtils.sortLots(lots);

								refreshLots();
							}
							else if ((status.equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.ok)) || status.equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.err_general))) && lots.get(selectedLot).getStatus() != 2) {

								lots.get(selectedLot).setStatus(2);

								lots = AppUtils.sortLots(lots);

								refreshLots();
							}
							else if (status.equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.err_expired)) && lots.get(selectedLot).getStatus() != 3) {

								lots.get(selectedLot).setStatus(3);

								lots = AppUtils.sortLots(lots);

								refreshLots();
							}

							// Runs after every parsed response but a bought one, whose traffic is
							// sold, and adds the lot's volume back to the balance.
							if (lot.getStatus() != 1) {

								// With a lot volume of "5" and a remainder of 3, the balance
								// becomes 8.
								remainder += Integer.valueOf(lot.getVolume());
							}

							updateBalance();

							AppUtils.showProgress(LotsActivity.this, deletePanel, panelProgress, false, R.id.alert_delete_cancel);

							toggleAlert(alertFrame, 1, false);
						}
						catch (Exception e) {

							AppUtils.showProgress(LotsActivity.this, deletePanel, panelProgress, false, R.id.alert_delete_cancel);

							AppUtils.showProgress(LotsActivity.this, errorPanel, errorProgress, false, -1);

							toggleAlert(alertFrame, 2, true);
						}
					}

				});
		}
		else if (id == R.id.alert_add_cancel) {

			toggleAlert(alertFrame, 0, false);
		}
		else if (id == R.id.alert_add_run) {

			int price = 0;

			int product;

			// Empty fields count as 0 and so fail the minimum check below.
			if (productInput.getText().toString().isEmpty()) {

				product = 0;
			}
			else {

				product = Integer.valueOf(productInput.getText().toString());
			}

			if (priceInput.getText().toString().isEmpty()) {

				price = 0;
			}
			else {

				price = Integer.valueOf(priceInput.getText().toString());
			}

			// The bounds are the numbers shown on screen. With minutes at 50 and the default
			// ranges, that is 50 to 4000 for product and 40 to 275 for price.
			int minProduct = Integer.valueOf(productMinText.getText().toString().split(" - ")[1]);

			int maxProduct = Integer.valueOf(productMaxText.getText().toString().split(" - ")[1]);

			int minPrice = Integer.valueOf(priceMinText.getText().toString().split(" - ")[1]);

			int maxPrice = Integer.valueOf(priceMaxText.getText().toString().split(" - ")[1]);

			if (product < minProduct || product > maxProduct || price < minPrice || price > maxPrice) {

				AppUtils.showError(LotsActivity.this, addErrorText, R.string.alert_error_invalid_traffic_price);
			}
			else {

				// volumeType and trafficName fill the add_lot body. For internet the unit is gb,
				// for minutes it is min, and for SMS it is sms.
				String volumeType = "", trafficName = "";

				boolean isShowProduct = AppUtils.getBooleanSetting(this, 16), isShowPrice = AppUtils.getBooleanSetting(this, 17);

				if (this.trafficType == 0) {

					volumeType = AppUtils.getString(this, R.string.gb);
					
					trafficName = AppUtils.getString(this, R.string.data);

					// Called only when isSettingEnabled holds. 8, 9, 10 and 11, 12, 13 are the same
					// numbers setupProductInput passes to AppUtils.getStringSetting for each traffic
					// type.
					if (isSettingEnabled(isShowProduct)) {

						AppUtils.putStringSetting(this, 8, productInput.getText().toString());
					}

					if (isSettingEnabled(isShowPrice)) {

						AppUtils.putStringSetting(this, 11, priceInput.getText().toString());
					}
				}
				else if (this.trafficType == 1) {

					volumeType = AppUtils.getString(this, R.string.min);
					
					trafficName = AppUtils.getString(this, R.string.voice);

					if (isSettingEnabled(isShowProduct)) {

						AppUtils.putStringSetting(this, 9, productInput.getText().toString());
					}

					if (isSettingEnabled(isShowPrice)) {

						AppUtils.putStringSetting(this, 12, priceInput.getText().toString());
					}
				}
				else if (this.trafficType == 2) {

					volumeType = AppUtils.getString(this, R.string.sms);
					
					trafficName = AppUtils.getString(this, R.string.sms);

					if (isSettingEnabled(isShowProduct)) {

						AppUtils.putStringSetting(this, 10, productInput.getText().toString());
					}

					if (isSettingEnabled(isShowPrice)) {

						AppUtils.putStringSetting(this, 13, priceInput.getText().toString());
					}
				}

				final OkHttpClient client = AppUtils.getClient();

				if (addingLot) {

					AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, true, R.id.alert_add_cancel);

					// Sends PUT with the add_lot body built from product, unit, price and traffic
					// name.
					client.newCall(AppUtils.buildRequest(this, 4, false, "").put(RequestBody.create(MediaType.parse(AppUtils.getString(LotsActivity.this, R.string.media_type)), AppUtils.getString(LotsActivity.this, R.string.add_lot, product, volumeType, price, trafficName))).build()).enqueue(new Callback() {

							@Override
							public void onFailure(Request request, IOException e) {

								AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, false, R.id.alert_add_cancel);

								AppUtils.showProgress(LotsActivity.this, errorPanel, errorProgress, false, -1);

								toggleAlert(alertFrame, 2, true);
							}

							@Override
							public void onResponse(Response response) {

								try {

									String body = response.body().string();

									JSONObject obj = new JSONObject(body);

									String status = obj.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.meta)).getString(AppUtils.getString(LotsActivity.this, R.string.status));

									// err_no_traffic and err_limday each show a message and leave
									// the panel open for another try.
									if (status.equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.err_no_traffic))) {

										AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, false, R.id.alert_add_cancel);

										AppUtils.showError(LotsActivity.this, addErrorText, R.string.alert_error_not_traffic);
									}
									else if (status.equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.err_limday))) {

										AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, false, R.id.alert_add_cancel);

										AppUtils.showError(LotsActivity.this, addErrorText, R.string.alert_error_not_limit);
									}
									else {

										JSONObject data = obj.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.data));

										String emojiData = "";

										// Names are quoted and joined with commas, with no
										// trailing comma: keys 0 "cat" and 1 "cool" give
										// "cat","cool".
										for (int i = 0; i < emojiNames.size(); i++) {

											emojiData += "\"" + emojiNames.get(i) + (emojiNames.size() - 1 == i ? "\"" : "\",");
										}

										// seller name and emojis are set by a separate update of the new lot
										if (sellerNameCheck.isChecked() || !emojiData.isEmpty()) {

											// The PATCH carries the seller flag, the emoji list,
											// and the cost amount and currency from the PUT reply.
											// It runs with execute() on this thread, and its data
											// then replaces the PUT's.
											Request lot = AppUtils.buildRequest(LotsActivity.this, 4, false, "", "/" + data.getString(AppUtils.getString(LotsActivity.this, R.string.id))).patch(RequestBody.create(MediaType.parse(AppUtils.getString(LotsActivity.this, R.string.media_type)), AppUtils.getString(LotsActivity.this, R.string.add_seller, sellerNameCheck.isChecked(), emojiData, data.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.cost)).getInt(AppUtils.getString(LotsActivity.this, R.string.amount)), data.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.cost)).getString(AppUtils.getString(LotsActivity.this, R.string.currency))))).build();

											String patchResponse = client.newCall(lot).execute().body().string();

											data = new JSONObject(patchResponse).getJSONObject(AppUtils.getString(LotsActivity.this, R.string.data));
										}

										int[] emojis = {0, 0, 0};

										JSONObject seller = data.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.seller));

										String name = seller.getString(AppUtils.getString(LotsActivity.this, R.string.name));

										// An empty name is also shown with the no_name text here.
										if (name.isEmpty() || name.equalsIgnoreCase("null")) {

											name = AppUtils.getString(LotsActivity.this, R.string.no_name);
										}

										String date = data.getString(AppUtils.getString(LotsActivity.this, R.string.creation_date));

										SimpleDateFormat sdf = new SimpleDateFormat(date.indexOf(".") != -1 ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

										for (int e = 0; e < seller.getJSONArray(AppUtils.getString(LotsActivity.this, R.string.emojis)).length(); e++) {

											emojis[e] = emojiIds.get(seller.getJSONArray(AppUtils.getString(LotsActivity.this, R.string.emojis)).getString(e));
										}

										// The new lot is inserted at the head and the list is not
										// re-sorted.
										lots.add(0, new Lot(data.getString(AppUtils.getString(LotsActivity.this, R.string.id)), name, emojis, data.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.volume)).getString(AppUtils.getString(LotsActivity.this, R.string.value)), data.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.cost)).getInt(AppUtils.getString(LotsActivity.this, R.string.amount)), parseStatus(data.getString(AppUtils.getString(LotsActivity.this, R.string.status))), sdf.parse(date).getTime()));

										// A new lot counts toward the totals only if the server
										// already reports it as bought.
										if (data.getString(AppUtils.getString(LotsActivity.this, R.string.status)).equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.bought))) {

											totalCost += data.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.cost)).getInt(AppUtils.getString(LotsActivity.this, R.string.amount));

											boughtCount++;

											totalVolume += data.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.volume)).getInt(AppUtils.getString(LotsActivity.this, R.string.value));
										}

										refreshLots();

										showLotMessage(-1, true, false);

										// The balance drops by the entered product: 10 taken from
										// 25 leaves 15.
										remainder -= Integer.valueOf(productInput.getText().toString());

										updateBalance();

										AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, false, R.id.alert_add_cancel);

										toggleAlert(alertFrame, 0, false);
									}
								}
								catch (Exception e) {

									AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, false, R.id.alert_add_cancel);

									AppUtils.showProgress(LotsActivity.this, errorPanel, errorProgress, false, -1);

									toggleAlert(alertFrame, 2, true);
								}
							}

						});
				}
				else {

					// The lot is captured here, so the callback updates this object even if
					// selectedLot changes meanwhile.
					final Lot lot = lots.get(selectedLot);

					// A change must alter the price; an equal price is rejected before any request
					// is sent.
					if (Integer.valueOf(priceInput.getText().toString()) == lot.getCost()) {

						AppUtils.showError(LotsActivity.this, addErrorText, R.string.alert_error_invalid_change_price);
					}
					else {

						AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, true, R.id.alert_add_cancel);

						String emojiData = "";

						int[] emojis = {0, 0, 0};

						// The emoji ids are rebuilt from the names so the local lot can be updated
						// after the server accepts the change.
						for (int i = 0; i < emojiNames.size(); i++) {

							emojiData += "\"" + emojiNames.get(i) + (emojiNames.size() - 1 == i ? "\"" : "\",");

							emojis[i] = emojiIds.get(emojiNames.get(i));
						}

						// Sends PATCH on the lot's id with the seller flag, emojis, new price and
						// the rub currency text.
						Request changeLot = AppUtils.buildRequest(LotsActivity.this, 4, false, "", "/" + lot.getId()).patch(RequestBody.create(MediaType.parse(AppUtils.getString(LotsActivity.this, R.string.media_type)), AppUtils.getString(LotsActivity.this, R.string.add_seller, sellerNameCheck.isChecked(), emojiData, Integer.valueOf(priceInput.getText().toString()), AppUtils.getString(LotsActivity.this, R.string.rub)))).build();

						client.newCall(changeLot).enqueue(new Callback() {

								@Override
								public void onFailure(Request request, IOException e) {

									AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, false, R.id.alert_add_cancel);

									AppUtils.showProgress(LotsActivity.this, errorPanel, errorProgress, false, -1);

									toggleAlert(alertFrame, 2, true);
								}

								@Override
								public void onResponse(Response response) {

									try {

										String body = response.body().string();

										JSONObject obj = new JSONObject(body);

										String status = obj.getJSONObject(AppUtils.getString(LotsActivity.this, R.string.meta)).getString(AppUtils.getString(LotsActivity.this, R.string.status));

										// An error status shows a message and keeps the panel
										// open. Otherwise the local lot takes the new cost, emojis
										// and name.
										if (status.equalsIgnoreCase(AppUtils.getString(LotsActivity.this, R.string.error))) {

											AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, false, R.id.alert_add_cancel);

											AppUtils.showError(LotsActivity.this, addErrorText, R.string.alert_error_invalid_change_lot);
										}
										else {

											lot.setCost(Integer.valueOf(priceInput.getText().toString()));

											lot.setEmojis(emojis);

											// The checkbox text, set in onCreate from the intent's
											// name extra, becomes the lot's name when checked.
											lot.setName(sellerNameCheck.isChecked() ? sellerNameCheck.getText().toString() : AppUtils.getString(LotsActivity.this, R.string.no_name));

											notifyLotChanged(selectedLot);

											AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, false, R.id.alert_add_cancel);

											toggleAlert(alertFrame, 0, false);
										}
									}
									catch (Exception e) {

										AppUtils.showProgress(LotsActivity.this, addPanel, panelProgress, false, R.id.alert_add_cancel);

										AppUtils.showProgress(LotsActivity.this, errorPanel, errorProgress, false, -1);

										toggleAlert(alertFrame, 2, true);
									}
								}

							});
					}
				}
			}
		}
		else if (id == R.id.alert_inApp_cancel) {

			toggleAlert(alertFrame, 3, false);
		}
		else if (id == R.id.alert_inApp_run) {

			try {

				// The product is chosen by selectedPlan, and 10001 is the request code later
				// passed through onActivityResult. Billing exceptions are dropped.
				billingHelper.launchPurchase(this, productIds[selectedPlan], 10001, purchaseListener, billingKey);
			}
			catch (BillingHelper.BillingException e) {

			}
		}
		else if (id == R.id.alert_error_exit) {

			// The error panel's exit runs logoutCurrent in its error mode.
			AppUtils.showProgress(LotsActivity.this, errorPanel, errorProgress, true, -1);

			logoutCurrent(true);
		}
		else if (id == R.id.alert_error_run) {

			AppUtils.showProgress(LotsActivity.this, errorPanel, errorProgress, true, -1);

			// A retry shows the spinner and requests access again.
			AppUtils.requestAccess(this);
		}
		else if (id == R.id.alert_settings_cancel) {

			toggleAlert(alertFrame, 4, false);
		}
		else if (id == R.id.alert_settings_run) {

			// Without ad removal, nothing is saved and the settings panel stays open.
			if (adsRemoved) {

				AppUtils.putBooleanSetting(this, 16, settingsCountBox.isChecked());

				AppUtils.putBooleanSetting(this, 17, settingsPriceBox.isChecked());

				AppUtils.putBooleanSetting(this, 18, settingsSmileBox.isChecked());

				AppUtils.putBooleanSetting(this, 19, settingsNameBox.isChecked());

				toggleAlert(alertFrame, 4, false);
			}
		}
		else if (id == R.id.alert_users_logout) {

			logoutCurrent(false);
		}
		else if (id == R.id.alert_users_cancel) {

			toggleAlert(alertFrame, 5, false);
		}
		else if (id == R.id.alert_users_run) {

			if (adsRemoved) {

				// Starts LoginActivity carrying the current tab and finishes this activity. This
				// path also requires ads to be removed.
				startActivity(new Intent(this, LoginActivity.class).putExtra("navigation", trafficType != -1 ? trafficType : 0));

				finish();
			}
		}
		else if (id == R.id.alert_add_select1) {

			// Each of the eight select buttons adds its own name, and every name is a key of
			// emojiIds.
			addEmoji(((ImageView) v).getDrawable(), "bomb");
		}
		else if (id == R.id.alert_add_select2) {

			addEmoji(((ImageView) v).getDrawable(), "cat");
		}
		else if (id == R.id.alert_add_select3) {

			addEmoji(((ImageView) v).getDrawable(), "cool");
		}
		else if (id == R.id.alert_add_select4) {

			addEmoji(((ImageView) v).getDrawable(), "devil");
		}
		else if (id == R.id.alert_add_select5) {

			addEmoji(((ImageView) v).getDrawable(), "rich");
		}
		else if (id == R.id.alert_add_select6) {

			addEmoji(((ImageView) v).getDrawable(), "scream");
		}
		else if (id == R.id.alert_add_select7) {

			addEmoji(((ImageView) v).getDrawable(), "tongue");
		}
		else if (id == R.id.alert_add_select8) {

			addEmoji(((ImageView) v).getDrawable(), "zipped");
		}
		else if (id == R.id.alert_add_remove) {

			if (emojiNames.size() > 0) {

				// Removes the newest emoji's view and key together, hides the box when it empties,
				// and drops the saved emoji when the smile setting applies.
				emojiBox.removeViewAt(emojiNames.size() - 1);

				emojiNames.remove(emojiNames.size() - 1);

				if (emojiNames.size() == 0) {

					emojiBox.setVisibility(View.GONE);
				}

				if (addingLot && isSettingEnabled(AppUtils.getBooleanSetting(this, 18))) {

					AppUtils.removeSavedEmoji(this);
				}
			}
		}
	}

	/**
	 * The first setupProductInput runs before the product watcher is attached, so its default
	 * price is not reset. selectNavigation starts the first load before billingHelper exists and
	 * before any listeners are registered.
	 */
	@Override
	protected void onCreate(Bundle bundle) {

		super.onCreate(bundle);

		setContentView(R.layout.lots);

    	navigationBar = (LinearLayout) findViewById(R.id.navigation);

		internetBalance = (TextView) findViewById(R.id.navigation_internet_balance);

		minuteBalance = (TextView) findViewById(R.id.navigation_minute_balance);

    	smsBalance = (TextView) findViewById(R.id.navigation_sms_balance);

		sumText = (TextView) findViewById(R.id.info_sum);

		lotCountText = (TextView) findViewById(R.id.info_lot);

		saleText = (TextView) findViewById(R.id.info_sale);

		lotList = (RecyclerView) findViewById(R.id.lot_data);

		lotMessage = (TextView) findViewById(R.id.lot_message);

		noAdsButton = (ImageView) findViewById(R.id.no_ads);

		addLotButton = (ImageView) findViewById(R.id.lot_add);

		lotProgress = (ProgressBar) findViewById(R.id.lot_progress);

		alertFrame = (FrameLayout) findViewById(R.id.alert);

		deletePanel = (LinearLayout) findViewById(R.id.alert_delete);

		addPanel = (LinearLayout) findViewById(R.id.alert_add);

		addTitle = (TextView) findViewById(R.id.alert_add_title);

		inAppPanel = (LinearLayout) findViewById(R.id.alert_inApp);

		settingsPanel = (LinearLayout) findViewById(R.id.alert_settings);

		settingsCountBox = (CheckBox) findViewById(R.id.alert_settings_count);

		settingsPriceBox = (CheckBox) findViewById(R.id.alert_settings_price);

		settingsSmileBox = (CheckBox) findViewById(R.id.alert_settings_smile);

		settingsNameBox = (CheckBox) findViewById(R.id.alert_settings_name);

		settingsMessage = (TextView) findViewById(R.id.alert_settings_message);

		productInput = (AmountEditText) findViewById(R.id.alert_add_product);

		priceInput = (AmountEditText) findViewById(R.id.alert_add_price);

		productMinText = (TextView) findViewById(R.id.alert_add_product_min);

		productMaxText = (TextView) findViewById(R.id.alert_add_product_max);

		priceMinText = (TextView) findViewById(R.id.alert_add_price_min);

		priceMaxText = (TextView) findViewById(R.id.alert_add_price_max);

		emojiBox = (LinearLayout) findViewById(R.id.alert_add_box);

		sellerNameCheck = (CheckBox) findViewById(R.id.alert_add_name);

		addRunLabel = (TextView) findViewById(R.id.alert_add_run_name);

		addErrorText = (TextView) findViewById(R.id.alert_add_error);

		panelProgress = (ProgressBar) findViewById(R.id.alert_progress);

		errorPanel = (RelativeLayout) findViewById(R.id.alert_error);

		errorProgress = (ProgressBar) findViewById(R.id.alert_error_progress);

		usersPanel = (LinearLayout) findViewById(R.id.alert_users);

		usersSpinner = (AppCompatSpinner) findViewById(R.id.alert_users_all);

		usersMessage = (TextView) findViewById(R.id.alert_users_message);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Emoji icons are made square at this size.
		iconSize = (int) getResources().getDimension(R.dimen.icon_size);

		emojiIds.put("bomb", drawableId("ic_bomb"));

		emojiIds.put("cat", drawableId("ic_cat"));

		emojiIds.put("cool", drawableId("ic_cool"));

		emojiIds.put("devil", drawableId("ic_devil"));

		emojiIds.put("rich", drawableId("ic_rich"));

		emojiIds.put("scream", drawableId("ic_scream"));

		emojiIds.put("tongue", drawableId("ic_tongue"));

		emojiIds.put("zipped", drawableId("ic_zipped"));

		lotList.setLayoutManager(new LinearLayoutManager(this));
		
		lotList.setHasFixedSize(true);

		// The name extra labels the seller-name box, and that label becomes a changed lot's name.
		sellerNameCheck.setText(getIntent().getStringExtra("name"));

		hasAccess = getIntent().getBooleanExtra("access", false);

		hasError = getIntent().getBooleanExtra("error", false);

		LinearLayout navigationInternet = (LinearLayout) findViewById(R.id.navigation_internet);
		LinearLayout navigationMinute = (LinearLayout) findViewById(R.id.navigation_minute);
		LinearLayout navigationMessage = (LinearLayout) findViewById(R.id.navigation_sms);

		// The navigation extra picks the tab. A value outside 0 to 2 selects no tab and loads
		// nothing.
		trafficType = getIntent().getIntExtra("navigation", 0);

		openInMarket = getIntent().getBooleanExtra("market", true);

		if (trafficType == 0) {

			setupProductInput(R.drawable.ic_internet, R.string.alert_add_internet, internetRanges);

			selectNavigation(navigationBar, navigationInternet);
		}
		else if (trafficType == 1) {

			setupProductInput(R.drawable.ic_minute, R.string.alert_add_minute, minuteRanges);

			selectNavigation(navigationBar, navigationMinute);
		}
		else if (trafficType == 2) {

			setupProductInput(R.drawable.ic_sms, R.string.alert_add_message, smsRanges);

			selectNavigation(navigationBar, navigationMessage);
		}

		billingHelper = new BillingHelper(this, billingKey);

		// Inventory is queried now only without an error. Otherwise the navigation callback
		// queries it once an error-free result arrives.
		if (!hasError) {

			queryInventory();
		}

		priceInput.setIcon(R.drawable.ic_ruble, 40, getResources().getColor(R.color.color_edit));

		navigationInternet.setOnClickListener(this);
		navigationMinute.setOnClickListener(this);
		navigationMessage.setOnClickListener(this);

		noAdsButton.setOnClickListener(this);

		addLotButton.setOnClickListener(this);

		findViewById(R.id.rate_us).setOnClickListener(this);
		findViewById(R.id.settings).setOnClickListener(this);
		findViewById(R.id.users).setOnClickListener(this);

		findViewById(R.id.alert_delete_cancel).setOnClickListener(this);
		findViewById(R.id.alert_delete_change).setOnClickListener(this);
		findViewById(R.id.alert_delete_run).setOnClickListener(this);

		findViewById(R.id.alert_add_cancel).setOnClickListener(this);
		findViewById(R.id.alert_add_run).setOnClickListener(this);

		findViewById(R.id.alert_error_exit).setOnClickListener(this);
		findViewById(R.id.alert_error_run).setOnClickListener(this);

		findViewById(R.id.alert_inApp_cancel).setOnClickListener(this);
		findViewById(R.id.alert_inApp_run).setOnClickListener(this);

		findViewById(R.id.alert_settings_cancel).setOnClickListener(this);
		findViewById(R.id.alert_settings_run).setOnClickListener(this);

		findViewById(R.id.alert_users_logout).setOnClickListener(this);
		findViewById(R.id.alert_users_cancel).setOnClickListener(this);
		findViewById(R.id.alert_users_run).setOnClickListener(this);

		findViewById(R.id.alert_add_select1).setOnClickListener(this);
		findViewById(R.id.alert_add_select2).setOnClickListener(this);
		findViewById(R.id.alert_add_select3).setOnClickListener(this);
		findViewById(R.id.alert_add_select4).setOnClickListener(this);
		findViewById(R.id.alert_add_select5).setOnClickListener(this);
		findViewById(R.id.alert_add_select6).setOnClickListener(this);
		findViewById(R.id.alert_add_select7).setOnClickListener(this);
		findViewById(R.id.alert_add_select8).setOnClickListener(this);
		findViewById(R.id.alert_add_remove).setOnClickListener(this);

		// Stores the new access, error and market flags. On error, it only stops the retry
		// spinner; otherwise it hides the error panel unless the users panel is open, and queries
		// inventory. It reloads the lots in both cases.
		AppUtils.setNavigationCallback(new AppUtils.NavigationCallback() {

				@Override
				public void onResult(String name, boolean access, boolean error, boolean auth, boolean market) {

					hasAccess = access;

					hasError = error;

					openInMarket = market;

					if (hasError) {

						AppUtils.showProgress(LotsActivity.this, errorPanel, errorProgress, false, -1);
					}
					else {

						if (!usersPanel.isShown()) {

							toggleAlert(alertFrame, 2, false);
						}

						queryInventory();
					}

					loadLots();
				}

			});

		productInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable e) {

					// An empty product sets the price range to 0 to 0 and the price to "0". SMS
					// with product 100 gives ceil(100*0.5)=50 and floor(100*5.5)=550.
					int min = 0, max = 0;

					if (!e.toString().isEmpty()) {

						// Any trafficType outside 0 to 2 leaves these zeros, giving the range 0 to
						// 0.
						float[] rule = new float[4];

						if (trafficType == 0) {

							rule = internetRanges;
						}
						else if (trafficType == 1) {

							rule = minuteRanges;
						}
						else if (trafficType == 2) {

							rule = smsRanges;
						}

						min = scaleInput(rule[2], true);

						max = scaleInput(rule[3], false);
					}

					// A null value resets the price to the new minimum on every product edit.
					setPriceRange(min, max, null);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {


				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {


				}

			});

		sellerNameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {

					// putBooleanSetting is called with 15 only under the same condition on 19 that
					// setupProductInput uses before passing 15 to AppUtils.getBooleanSetting.
					if (isSettingEnabled(AppUtils.getBooleanSetting(LotsActivity.this, 19))) {

						AppUtils.putBooleanSetting(LotsActivity.this, 15, isChecked);
					}
				}
			});

		((RadioGroup) findViewById(R.id.alert_inApp_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {

					switch (checkedId) {
						case R.id.alert_inApp1:

							selectedPlan = 0;

							break;
						case R.id.alert_inApp3:

							selectedPlan = 1;

							break;
						case R.id.alert_inApp6:

							selectedPlan = 2;

							break;
					}
				}
			});

		// Selecting a different account reloads the lots for it and closes the users panel.
		usersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					// Spinner also reports selections made in code. Comparing with
					// AppUtils.getCurrentIndex skips the selection set when the users panel opens,
					// and switching accounts requires ads removed.
					if (adsRemoved && position != AppUtils.getCurrentIndex(LotsActivity.this)) {

						AppUtils.setCurrentIndex(LotsActivity.this, position);

						loadLots();

						toggleAlert(alertFrame, 5, false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}

			});
	}

	/**
	 * billingHelper is set to null so that billing listeners arriving afterwards fail their null
	 * checks and do nothing.
	 */
	@Override
	public void onDestroy() {

		if (adView != null) {

			adView.destroy();
		}

		if (billingHelper != null) {

			billingHelper.dispose();

			billingHelper = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {

		// The banner is paused and resumed along with the activity, but only once initAds has
		// created it.
		if (adView != null) {

			adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {

		if (adView != null) {

			adView.resume();
		}

		super.onResume();
	}

}
