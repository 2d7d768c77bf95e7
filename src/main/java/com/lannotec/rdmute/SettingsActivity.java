/*
 * Shows the app's settings screen: the activity hosts a toolbar and a preference fragment, and the
 * fragment builds its entries from XML. Whenever a stored value changes, the fragment refreshes
 * summaries, listeners and feature gating. Premium features are gated on a stored purchase flag.
 * That flag is kept in step with the billing client, which starts only after a remote config fetch
 * succeeds, so the product list from remote config is active when the purchase check runs. Nested
 * screens are shown inside the same fragment, and two static fields let the activity's back
 * handling return to the root screen.
 */
package com.lannotec.rdmute;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lannotec.rdmute.data.InAppProduct;
import com.lannotec.rdmute.data.PurchaseVerifyResult;
import com.lannotec.rdmute.data.SmsFilter;
import com.lannotec.rdmute.data.SmsFilters;
import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.HttpUtil;
import com.lannotec.rdmute.helper.NetworkRequestListener;
import com.lannotec.rdmute.helper.Util;
import com.lannotec.rdmute.messages.StartFeatureMessage;
import com.lannotec.rdmute.services.RdmuteOrientationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Fragment whose screen was last swapped for a nested screen, shared by
     * onPreferenceStartScreen and onBackPressed. It is null until a nested screen is opened.
     * Because it is static it outlives fragment instances, and only onDestroy clears it.
     */
    private static PreferenceFragmentCompat mPreferenceFragmentCompat;
    /**
     * Screen that was showing before the swap; onBackPressed puts it back into
     * mPreferenceFragmentCompat.
     */
    private static PreferenceScreen oldPreferenceScreen;
    /**
     * Filled by ButterKnife.bind in onCreate, which must run after setContentView so the toolbar
     * view exists.
     */
    @BindView(R.id.toolbar) Toolbar mToolbar;


    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ButterKnife.bind(this);
        //Setup toolbars
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Each onCreate, including one after the activity is recreated, replaces the settings
        // container's content with a new SettingsFragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
    }

    /**
     * Calling super lets FragmentActivity route the result to the fragment that called
     * requestPermissions, so SettingsFragment receives the result for request 9999.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sub-screen belongs to this screen's fragment; settings opened again start at the top.
        mPreferenceFragmentCompat = null;
        oldPreferenceScreen = null;
    }

    /**
     * One object serves four roles: it refreshes on preference changes, receives billing purchase
     * updates and connection state, and opens nested screens in place.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener,
            PurchasesUpdatedListener, BillingClientStateListener,
            PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

        /**
         * Preference handles are looked up again on every configurePreferencesDisplayValues call.
         * Each stays null until the first lookup, or when the XML has no entry with that key.
         */
        private Preference manageSubscriptions;
        private Preference buyPremium;
        private Preference exceptionListPref;
        private Preference isSendSMS;
        private Preference smsSettings;
        private Preference smsFilter;
        private Preference exceptionRingTone;
        private Preference onlyForCalls;
        private Preference smsRoaming;
        private Preference dndStartTime;
        private Preference dndEndTime;
        /**
         * Assigned in onCreate before super.onCreate, because building the preferences runs
         * configurePreferencesDisplayValues, which reads remote config strings.
         */
        private FirebaseRemoteConfig mFirebaseRemoteConfig;
        /**
         * Built only inside the successful remote config fetch callback, so it stays null until
         * that fetch completes.
         */
        private BillingClient mBillingClient;
        /**
         * Context captured in onCreate and used by billing callbacks, dialogs and listeners that
         * run after creation.
         */
        private Context mContext;

        private static final String TAG = "PREFERENCES";

        /**
         * PreferenceFragmentCompat.onCreate calls this, so it runs during super.onCreate, after
         * mContext and mFirebaseRemoteConfig are already set.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences defined in the XML file
            setPreferencesFromResource(R.xml.preferences, rootKey);
            configurePreferencesDisplayValues();
        }

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
            // Rather than opening a new fragment, the caller's own screen is swapped. The caller
            // and its current screen are saved first so onBackPressed can restore them.
            oldPreferenceScreen = caller.getPreferenceScreen();
            mPreferenceFragmentCompat = caller;
            caller.setPreferenceScreen(pref);

            // Returning true tells the library the navigation is handled, so it does not try any
            // other way to show the screen.
            return true;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Refresh the displayed values whenever a preference value changes
            configurePreferencesDisplayValues();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

            // 9999 is the request code used by the SEND_SMS switch listener. That listener
            // returned false, so the switch is still off, and a grant turns it on here.
            if (requestCode == 9999) {
                for (int i = 0; i < permissions.length; i++) {
                    // The loop matches by permission name, so the order of the arrays does not
                    // matter; a denial leaves the switch off.
                    if (permissions[i].equals(Manifest.permission.SEND_SMS)) {
                        // setChecked stores the value without passing through the switch's change
                        // listener again, so no warning or permission check repeats.
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            ((SwitchPreference) isSendSMS).setChecked(true);
                        }
                    }
                }

            }

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {

            if (preference.hasKey()) {
                // Only the exception ringtone entry gets custom handling; every click, this one
                // included, still reaches super below.
                if (preference.getKey().equals(Constants.PREF_NAME_EXCEPTION_RINGTONE)) {

                    final Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    // The picker lists both ringtone and notification sounds, offers a default
                    // entry and hides the silent entry.
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_NOTIFICATION);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_RINGTONE_URI);

                    // The stored value is read with the default ringtone URI string as its
                    // fallback. For example, with nothing stored the fallback comes back, matches,
                    // and the default URI is marked as the current choice; a stored content URI is
                    // parsed instead so the picker highlights it.
                    if (Helper.getPrefString(getContext(), Constants.PREF_NAME_EXCEPTION_RINGTONE, String.valueOf(Settings.System.DEFAULT_RINGTONE_URI))
                            .equals(String.valueOf(Settings.System.DEFAULT_RINGTONE_URI))) {
                        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_RINGTONE_URI);
                    } else {
                        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                Uri.parse(Helper.getPrefString(getContext(),
                                        Constants.PREF_NAME_EXCEPTION_RINGTONE, String.valueOf(Settings.System.DEFAULT_RINGTONE_URI))));
                    }

                    // The choice arrives in onActivityResult, which does not check this request
                    // code of 0.
                    startActivityForResult(ringtoneIntent, 0);
                }
            }

            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // A cancelled picker gives no data or no picked URI, which leaves the stored ringtone
            // unchanged.
            if (data != null) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    // Stored as the URI's string form, the same form onPreferenceTreeClick parses
                    // back when the picker opens again.
                    Helper.putPrefString(getContext(), Constants.PREF_NAME_EXCEPTION_RINGTONE, uri.toString());
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            // Set before super.onCreate, because super builds the preferences and the refresh it
            // triggers uses mContext for the widget broadcast and dialogs.
            mContext = getContext();

            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();
            mFirebaseRemoteConfig.setConfigSettings(configSettings);

            // With a 600-second cache expiration, a config fetched less than ten minutes earlier
            // is reused without a network call. Passing the activity scopes the listener to that
            // activity's life.
            mFirebaseRemoteConfig.fetch(600).addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Fetched values are activated before billing starts, so
                        // onBillingSetupFinished reads the new INAPP_PRODUCTS. A failed fetch
                        // builds no billing client at all.
                        mFirebaseRemoteConfig.activateFetched();

                        mBillingClient = BillingClient.newBuilder(mContext).setListener(SettingsFragment.this).build();
                        // The connection result comes back to onBillingSetupFinished or
                        // onBillingServiceDisconnected on this fragment.
                        mBillingClient.startConnection(SettingsFragment.this);
                    }
                }
            });

            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * The listener is registered only while the fragment is resumed and removed in onPause, so
         * changes made while paused cause no refresh.
         */
        @Override
        public void onResume() {
            super.onResume();

            // Register the preference change listener
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();

            // Unregister the preference change listener
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onBillingSetupFinished(int responseCode) {
            // Billing callbacks can arrive when no context was captured; the method then does
            // nothing.
            if (mContext == null)
                return;

            // Only an OK setup checks purchases; any other code is logged, and the stored premium
            // flag is left as it was.
            if (responseCode == BillingClient.BillingResponse.OK) {

                // Remote config holds a JSON array of products. Gson returns null for an empty
                // string, and that null sends matching to the fixed SKU checks further down.
                List<InAppProduct> inAppProducts = new Gson().fromJson(mFirebaseRemoteConfig.getString("INAPP_PRODUCTS"),
                                                                                      new TypeToken<List<InAppProduct>>() {}.getType());
                List<Purchase> purchasesList = null;
                if (mBillingClient != null) {
                    // Subscriptions are queried first. One-time purchases are queried only when no
                    // subscription is returned, so a user with a subscription never has one-time
                    // purchases checked here.
                    Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    purchasesList = result.getPurchasesList();
                    if (purchasesList == null || purchasesList.size() < 1) {
                        result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        purchasesList = result.getPurchasesList();
                    }
                }

                if (purchasesList != null) {

                    // Purchases are checked in order, and the method returns right after the first
                    // one with a known SKU, so later purchases are never examined.
                    for (Purchase purchase : purchasesList) {

                        if (inAppProducts != null) {

                            for (InAppProduct product : inAppProducts) {
                                // Example: a product entry with the same SKU as the purchase
                                // triggers verification and unlocks the features.
                                if (product.getSku().equals(purchase.getSku())) {

                                    // The server check is asynchronous. The premium flag and token
                                    // are written just below, right after the request is sent and
                                    // before any reply.
                                    HttpUtil httpUtil = new HttpUtil(mContext);
                                    HashMap<String, String> httpParams = new HashMap<>();
                                    httpParams.put("verifyType", product.getSkuType());
                                    httpParams.put("token", purchase.getPurchaseToken());
                                    httpParams.put("productId", purchase.getSku());
                                    httpParams.put("packageName", purchase.getPackageName());

                                    httpUtil.doPOST("https://purchase-verify.example/verifypurchase", httpParams, new NetworkRequestListener() {
                                        @Override
                                        public void onCompleted(String result) {
                                            PurchaseVerifyResult verifyResult = new Gson().fromJson(result, PurchaseVerifyResult.class);
                                            // A reply marked invalid removes both premium keys.
                                            // The preferences change listener then refreshes and
                                            // disables the premium entries, but only while the
                                            // fragment is resumed.
                                            if (!verifyResult.isValid()) {
                                                Helper.removePreferences(mContext, "PREF_NAME_PREMIUM_IS_PURCHASED");
                                                Helper.removePreferences(mContext, "PREF_NAME_PREMIUM_PURCHASE_TOKEN");
                                            }
                                        }

                                        // A server error keeps the flags that were written below.
                                        @Override
                                        public void onServerError(String error) {
                                        }
                                    });

                                    // These writes also fire the preferences change listener,
                                    // whose refresh reads the flag as true and keeps the buy entry
                                    // hidden.
                                    Helper.putPrefString(mContext, "PREF_NAME_PREMIUM_PURCHASE_TOKEN", purchase.getPurchaseToken());
                                    Helper.putPrefBoolean(mContext, "PREF_NAME_PREMIUM_IS_PURCHASED", true);

                                    // Premium features are enabled and the buy entry is swapped
                                    // for the subscription management entry. These handles must
                                    // already have been found by a refresh.
                                    exceptionListPref.setEnabled(true);
                                    exceptionRingTone.setEnabled(true);
                                    isSendSMS.setEnabled(true);
                                    smsSettings.setEnabled(true);
                                    manageSubscriptions.setEnabled(true);
                                    manageSubscriptions.setVisible(true);
                                    buyPremium.setEnabled(false);
                                    buyPremium.setVisible(false);


                                    return;
                                }
                            }
                        } else {
                            // These fixed SKUs are used only when the remote config product list
                            // could not be parsed.
                            if (purchase.getSku().equals("rdmute_premium") || purchase.getSku().equals("rd_mute_premium_yearly_subscr") || purchase.getSku().equals("rd_mute_premium_yearly_subscr_01")) {
                                Helper.putPrefString(mContext, "PREF_NAME_PREMIUM_PURCHASE_TOKEN", purchase.getPurchaseToken());
                                Helper.putPrefBoolean(mContext, "PREF_NAME_PREMIUM_IS_PURCHASED", true);

                                exceptionListPref.setEnabled(true);
                                exceptionRingTone.setEnabled(true);
                                isSendSMS.setEnabled(true);
                                smsSettings.setEnabled(true);
                                manageSubscriptions.setEnabled(true);
                                manageSubscriptions.setVisible(true);
                                buyPremium.setEnabled(false);
                                buyPremium.setVisible(false);

                                return;
                            }
                        }

                    }
                }

                // Reached when there are no purchases or none matches. The SMS switch is turned
                // off and both premium keys are removed, so the next refresh disables the premium
                // entries.
                if (isSendSMS != null) {
                    ((SwitchPreference) isSendSMS).setChecked(false);
                }
                Helper.removePreferences(mContext, "PREF_NAME_PREMIUM_IS_PURCHASED");
                Helper.removePreferences(mContext, "PREF_NAME_PREMIUM_PURCHASE_TOKEN");

            } else {
                Log.d(TAG, "BILLING RESPONSE CODE : " + responseCode);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Reconnects at once with this fragment as listener; a successful connection calls
            // onBillingSetupFinished again and rechecks purchases.
            mBillingClient.startConnection(this);
        }

        @Override
        public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
            // Products are resolved the same way as during setup, with the same fallback to fixed
            // SKUs when the list is null.
            List<InAppProduct> inAppProducts = new Gson().fromJson(mFirebaseRemoteConfig.getString("INAPP_PRODUCTS"),
                                                                                  new TypeToken<List<InAppProduct>>() {}.getType());

            // A null list skips matching and goes straight to the response code handling below.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (inAppProducts != null) {
                        for (InAppProduct product : inAppProducts) {
                            if (product.getSku().equals(purchase.getSku())) {
                                // No server verification is sent here; a match writes the flag and
                                // token directly and logs the purchase.
                                Helper.putPrefString(mContext, "PREF_NAME_PREMIUM_PURCHASE_TOKEN", purchase.getPurchaseToken());
                                Helper.putPrefBoolean(mContext, "PREF_NAME_PREMIUM_IS_PURCHASED", true);

                                Bundle params = new Bundle();
                                params.putString(FirebaseAnalytics.Param.ITEM_NAME, product.getSku());
                                // Logged as a standard purchase event, with the SKU as the item
                                // name.
                                FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);

                                exceptionListPref.setEnabled(true);
                                exceptionRingTone.setEnabled(true);
                                isSendSMS.setEnabled(true);
                                smsSettings.setEnabled(true);
                                manageSubscriptions.setEnabled(true);
                                manageSubscriptions.setVisible(true);
                                buyPremium.setEnabled(false);
                                buyPremium.setVisible(false);

                                // A matched purchase ends the method, so the response code below
                                // is not examined.
                                return;
                            }
                        }
                    } else {
                        if (purchase.getSku().equals("rdmute_premium") || purchase.getSku().equals("rd_mute_premium_yearly_subscr") || purchase.getSku().equals("rd_mute_premium_yearly_subscr_01")) {
                            Helper.putPrefString(mContext, "PREF_NAME_PREMIUM_PURCHASE_TOKEN", purchase.getPurchaseToken());
                            Helper.putPrefBoolean(mContext, "PREF_NAME_PREMIUM_IS_PURCHASED", true);

                            exceptionListPref.setEnabled(true);
                            exceptionRingTone.setEnabled(true);
                            isSendSMS.setEnabled(true);
                            smsSettings.setEnabled(true);
                            manageSubscriptions.setEnabled(true);
                            manageSubscriptions.setVisible(true);
                            buyPremium.setEnabled(false);
                            buyPremium.setVisible(false);

                            return;
                        }
                    }

                }
            }

            // Five error codes map to dialogs, and any other code, such as a user cancel, is only
            // logged. An OK response that reaches this point had no purchase with a known SKU, so
            // premium state is cleared the same way as during setup.
            if (responseCode != BillingClient.BillingResponse.OK) {
                Log.d(TAG, "BILLING RESPONSE CODE : " + responseCode);
                switch (responseCode) {
                    case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                        showPurchaseError(R.string.msg_iap_error_7);
                        break;
                    case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                        showPurchaseError(R.string.msg_iap_error_3);
                        break;
                    case BillingClient.BillingResponse.ERROR:
                        showPurchaseError(R.string.msg_iap_error_6);
                        break;
                    case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                        showPurchaseError(R.string.msg_iap_error_4);
                        break;
                    case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                        showPurchaseError(R.string.msg_iap_error_2);
                        break;
                }
            } else {
                if (isSendSMS != null) {
                    ((SwitchPreference) isSendSMS).setChecked(false);
                }
                Helper.removePreferences(mContext, "PREF_NAME_PREMIUM_IS_PURCHASED");
                Helper.removePreferences(mContext, "PREF_NAME_PREMIUM_PURCHASE_TOKEN");
            }
        }

        private void showPurchaseError(int resId) {
            // Skips the dialog when the fragment has no activity or its activity is finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.title_buy_premium)
                        .setMessage(resId)
                        .setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }

        private void configurePreferencesDisplayValues() {
            // Set summary to be the user-description for the selected value
            ListPreference muteTimerList = (ListPreference) findPreference(Constants.PREF_NAME_MUTE_TIMER_MILLIS);
            if (muteTimerList != null) {
                // The list stores milliseconds as a numeric string. Long.parseLong turns it into
                // the number that Helper formats into the summary.
                muteTimerList.setSummary(String.format(getString(R.string.pref_set_timer_mode_sum), Helper.millisecondsToFormatedString(getContext(), Long.parseLong(muteTimerList.getValue()))));
            }

            // These defaults stay if the package lookup fails: an empty name and code 0.
            String versionName = "";
            int versionCode = 0;
            try {
                PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Preference rdMuteInfo = findPreference("RDMUTE_INFO");
            if (rdMuteInfo != null) {
                // substring(3) drops the first three digits of the version code; for example,
                // 2010456 becomes "0456". The code must have at least three digits.
                rdMuteInfo.setSummary(String.format(getString(R.string.pref_app_info), versionName, Integer.toString(versionCode).substring(3)));
            }

            //Send Intent to update widgets
            Intent updateIntent = new Intent("com.lannotec.rdmute.TIMER_MODE_WIDGET_UPDATE");
            // Sent on every refresh, and a refresh runs on every stored preference change.
            mContext.sendBroadcast(updateIntent);

            // The handles are refreshed here on each call, and the billing callbacks and
            // permission result use these same fields.
            buyPremium = findPreference("PREF_NAME_BUY_PREMIUM");
            manageSubscriptions = findPreference("PREF_NAME_MANAGE_SUBSCRIPTION");
            exceptionListPref = findPreference("PREF_EXCEPTION_LIST");
            isSendSMS = findPreference(Constants.PREF_NAME_IS_SEND_SMS);
            smsSettings = findPreference("PREF_SCREEN_SMS_SETTINGS");
            smsFilter = findPreference("PREF_NAME_SMS_FILTER");
            onlyForCalls = findPreference(Constants.PREF_NAME_ONLY_FOR_CALLS);
            exceptionRingTone = findPreference(Constants.PREF_NAME_EXCEPTION_RINGTONE);
            smsRoaming = findPreference(Constants.PREF_NAME_SEND_SMS_WHILE_ROAMING);
            dndStartTime = findPreference(Constants.PREF_NAME_DO_NOT_DISTURB_START);
            dndEndTime = findPreference(Constants.PREF_NAME_DO_NOT_DISTURB_END);

            // Both times are stored as "HH:mm" strings, with defaults of 23:00 and 06:30 when
            // nothing is stored.
            if (dndStartTime != null && dndEndTime != null) {
                dndStartTime.setSummary(String.format(Locale.getDefault(), mContext.getString(R.string.pref_set_do_not_disturb_mode_summary), Helper.getPrefString(mContext, Constants.PREF_NAME_DO_NOT_DISTURB_START, "23:00")));
                dndEndTime.setSummary(String.format(Locale.getDefault(), mContext.getString(R.string.pref_set_do_not_disturb_mode_summary), Helper.getPrefString(mContext, Constants.PREF_NAME_DO_NOT_DISTURB_END, "06:30")));

                dndStartTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // Example: "23:00" splits into "23" and "00", giving hour 23 and minute 0
                        // as the picker's start value. A stored value without a colon would fail
                        // to parse.
                        String time = Helper.getPrefString(mContext, Constants.PREF_NAME_DO_NOT_DISTURB_START, "23:00");
                        int hour = Integer.parseInt(time.split(":")[0]);
                        int minutes = Integer.parseInt(time.split(":")[1]);

                        // The last argument true shows a 24-hour picker, matching the 24-hour
                        // strings that are stored.
                        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                // Example: hour 7 and minute 5 are stored as "07:05", the same
                                // shape that the parse above reads back.
                                Helper.putPrefString(mContext, Constants.PREF_NAME_DO_NOT_DISTURB_START, String.format(Locale.getDefault(), "%1$02d:%2$02d", selectedHour, selectedMinute));
                                dndStartTime.setSummary(String.format(Locale.getDefault(), mContext.getString(R.string.pref_set_do_not_disturb_mode_summary), String.format(Locale.getDefault(), "%1$02d:%2$02d", selectedHour, selectedMinute)));
                                // Both Util calls run after the save, so they see the new start
                                // time.
                                Util.addDoNotDisturbMutes(mContext);
                                Util.scheduleDndModeJob(mContext);
                            }
                        }, hour, minutes, true);
                        timePickerDialog.show();

                        return false;
                    }
                });


                dndEndTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // Same parsing and picker as the start time, but with the end key and its
                        // 06:30 default.
                        String time = Helper.getPrefString(mContext, Constants.PREF_NAME_DO_NOT_DISTURB_END, "06:30");
                        int hour = Integer.parseInt(time.split(":")[0]);
                        int minute = Integer.parseInt(time.split(":")[1]);

                        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                // Saved before the Util calls, so they see the new end time.
                                Helper.putPrefString(mContext, Constants.PREF_NAME_DO_NOT_DISTURB_END, String.format(Locale.getDefault(), "%1$02d:%2$02d", selectedHour, selectedMinute));
                                dndEndTime.setSummary(String.format(Locale.getDefault(), mContext.getString(R.string.pref_set_do_not_disturb_mode_summary), String.format(Locale.getDefault(), "%1$02d:%2$02d", selectedHour, selectedMinute)));
                                Util.addDoNotDisturbMutes(mContext);
                                Util.scheduleDndModeJob(mContext);
                            }
                        }, hour, minute, true);
                        timePickerDialog.show();

                        return false;
                    }
                });
            }

            if (onlyForCalls != null) {
                onlyForCalls.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {
                        Boolean onlyForCalls = (Boolean) value;
                        // Stored before posting: this listener runs before the preference saves
                        // the value, and RdmuteMuteService reads it back on another thread.
                        Helper.putPrefBoolean(mContext, Constants.PREF_NAME_ONLY_FOR_CALLS, onlyForCalls);

                        // Turning the option on puts the orientation service in the stop list, and
                        // turning it off puts it in the start list; the other list is passed as
                        // null.
                        if (onlyForCalls) {
                            ArrayList<Class<?>> classesToStop = new ArrayList<>();
                            classesToStop.add(RdmuteOrientationService.class);

                            StartFeatureMessage message = new StartFeatureMessage(getContext(), "ONLY FOR CALLS", null, classesToStop);
                            EventBus.getDefault().post(message);
                        } else {
                            ArrayList<Class<?>> classesToStart = new ArrayList<>();
                            classesToStart.add(RdmuteOrientationService.class);

                            StartFeatureMessage message = new StartFeatureMessage(getContext(), "ONLY FOR CALLS", classesToStart, null);
                            EventBus.getDefault().post(message);
                        }

                        // Returning true lets the switch save the value as well.
                        return true;
                    }
                });
            }

            if (smsRoaming != null) {
                // The roaming check needs READ_PHONE_STATE. Without that permission the option is
                // disabled and its summary explains why.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // The summary changes only while roaming; otherwise the XML summary stays.
                    if (Helper.isRoaming(mContext))
                        smsRoaming.setSummary(mContext.getString(R.string.pref_send_sms_while_roaming_summary));
                } else {
                    smsRoaming.setEnabled(false);
                    smsRoaming.setSummary(mContext.getString(R.string.pref_send_sms_while_roaming_disabled_summary));
                }
            }

            if (smsFilter != null) {
                smsFilter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Example: "123, 456" becomes "123,456" and then the entries "123" and
                        // "456". An empty input gives one entry with an empty number.
                        String numbers = ((String) newValue).replace(" ", "");
                        SmsFilters smsFilters = new SmsFilters();
                        List<SmsFilter> smsFilterList = new ArrayList<>();
                        String[] numbersList = numbers.split(",");

                        for (String phoneNumber : numbersList) {
                            SmsFilter smsFilterNum = new SmsFilter();
                            smsFilterNum.setPhoneNumber(phoneNumber);
                            smsFilterList.add(smsFilterNum);
                        }

                        smsFilters.setPhoneNumbers(smsFilterList);

                        Gson gson = new Gson();
                        // The parsed list is stored as JSON under SMS_FILTERS, and returning true
                        // lets the preference keep the raw text as well.
                        Helper.putPrefString(mContext, Constants.SMS_FILTERS, gson.toJson(smsFilters));
                        return true;
                    }
                });
            }

            if (isSendSMS != null) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                    // From Android M, a switch stored as on without SEND_SMS permission is reset
                    // to off on each refresh.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ((SwitchPreference) isSendSMS).setChecked(false);
                    }
                }

                isSendSMS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {

                        // The first toggle in either direction only shows the warning once and
                        // records that it was shown. The change is rejected, so the user must
                        // toggle again.
                        if (!Helper.getPrefBoolean(getContext(), Constants.PREF_NAME_IS_SMS_MESSAGE_SHOW, false)) {

                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.msg_sms_enable_warning_title)
                                    .setMessage(R.string.msg_sms_enable_warning)
                                    .setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();

                            Helper.putPrefBoolean(getContext(), Constants.PREF_NAME_IS_SMS_MESSAGE_SHOW, true);
                            return false;
                        }

                        // If the permission is missing on M or later, it is requested and this
                        // change is rejected; a grant is turned into an on state in
                        // onRequestPermissionsResult.
                        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 9999);
                                return false;
                            }
                        }

                        // Turning SMS off removes the stored list of numbers already sent to.
                        if (!(Boolean) value) {
                            Helper.removePreferences(mContext, Constants.SENT_PHONE_NUMBERS);
                        }
                        return true;
                    }
                });
            }

            // Gating runs only when all five of these entries are found.
            if (exceptionListPref != null && exceptionRingTone != null && isSendSMS != null && smsSettings != null && buyPremium != null) {

                // This flag is written and removed by the billing callbacks and the verification
                // reply.
                boolean isPremiumPurchased = Helper.getPrefBoolean(mContext, "PREF_NAME_PREMIUM_IS_PURCHASED", false);

                // Without the flag, the premium entries are disabled, the SMS switch is forced off
                // and the buy entry is shown. With the flag, only the buy entry is hidden.
                if (!isPremiumPurchased) {
                    exceptionListPref.setEnabled(false);
                    exceptionRingTone.setEnabled(false);
                    isSendSMS.setEnabled(false);
                    ((SwitchPreference) isSendSMS).setChecked(false);
                    smsSettings.setEnabled(false);
                    manageSubscriptions.setVisible(false);
                    buyPremium.setEnabled(true);
                    buyPremium.setVisible(true);
                } else {
                    buyPremium.setVisible(false);
                }

                buyPremium.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The product list is read at click time, so it reflects the latest
                        // activated remote config.
                        List<InAppProduct> inAppProducts = new Gson().fromJson(mFirebaseRemoteConfig.getString("INAPP_PRODUCTS"),
                                                                                              new TypeToken<List<InAppProduct>>() {}.getType());
                        InAppProduct defaultProduct = null;
                        if (inAppProducts != null) {
                            // The loop has no break, so when several products are marked default
                            // the last one wins. With none marked, or an unparsable list, the
                            // fixed yearly subscription is used.
                            for (InAppProduct inAppProduct : inAppProducts) {
                                if (inAppProduct.isDefault()) {
                                    defaultProduct = inAppProduct;
                                }
                            }
                        }

                        BillingFlowParams flowParams;

                        if (defaultProduct != null) {
                            flowParams = BillingFlowParams.newBuilder()
                                    .setSku(defaultProduct.getSku())
                                    .setType(defaultProduct.getSkuType())
                                    .build();
                        } else {
                            flowParams = BillingFlowParams.newBuilder()
                                    .setSku("rd_mute_premium_yearly_subscr_01")
                                    .setType(BillingClient.SkuType.SUBS)
                                    .build();
                        }

                        // The billing client must already exist, which requires the earlier remote
                        // config fetch to have succeeded. The result arrives in
                        // onPurchasesUpdated.
                        mBillingClient.launchBillingFlow(getActivity(), flowParams);

                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
                        firebaseAnalytics.logEvent("BUY_PREMIUM_BUTTON_CLICK", null);

                        return false;
                    }
                });

                // Remote text replaces the XML title and summary only when both values are
                // non-empty.
                if (!mFirebaseRemoteConfig.getString("RC_BUY_PREMIUM_TITLE").isEmpty() && !mFirebaseRemoteConfig.getString("RC_BUY_PREMIUM_SUMMARY").isEmpty()) {
                    buyPremium.setTitle(mFirebaseRemoteConfig.getString("RC_BUY_PREMIUM_TITLE"));
                    buyPremium.setSummary(mFirebaseRemoteConfig.getString("RC_BUY_PREMIUM_SUMMARY"));
                }
            }
        }

        @Override
        public Fragment getCallbackFragment() {
            // The library asks this fragment for its nested screen callback, so opening a nested
            // screen reaches onPreferenceStartScreen above.
            return this;
        }
    }

    @Override
    public void onBackPressed() {
        // With both fields null, no nested screen was ever opened, so back behaves normally.
        if (oldPreferenceScreen == null && mPreferenceFragmentCompat == null) {
            super.onBackPressed();
        } else {
            // Example: after a nested screen opens, the current screen differs from the saved
            // root, so back restores the root and stays. A second back finds the two equal and
            // leaves the activity.
            if (mPreferenceFragmentCompat.getPreferenceScreen() != oldPreferenceScreen) {
                mPreferenceFragmentCompat.setPreferenceScreen(oldPreferenceScreen);
            } else {
                super.onBackPressed();
            }
        }
    }

}
