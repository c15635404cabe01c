/*
 * Shows and edits the app's settings, kept in the private "prefs" SharedPreferences file, where
 * most switches map to an int key holding 1 or 0. onCreate reads every key into its widget and
 * only then attaches this activity as listener, so onCheckedChanged and onClick run only for user
 * changes. Each handler writes its key, then passes the change on to MarkerLoader, IconCache, the
 * main activity held by BrideLorController, a broadcast or analytics. Dependent rows are enabled
 * only while their parent switch is on. The advanced group stays hidden until four chained quiz
 * dialogs end with enough correct replies and store advprefs as 1.
 */
package com.bridelor.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.bridelor.BrideLorApp;
import com.bridelor.BrideLorController;
import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.cache.IconCache;
import com.bridelor.helpers.AdHelper;
import com.bridelor.helpers.MarkerLoader;

/**
 * One listener object serves every switch and every clickable row, and both handlers dispatch on
 * the view id, so a new setting needs a case in onCheckedChanged or onClick as well as a listener
 * call in onCreate.
 */
public class SettingsActivity extends BrideLorBaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private Tracker mTracker;

    /**
     * Opened in onCreate on the private "prefs" file; on/off settings are ints 1 or 0, colors are
     * ints and proxy fields are strings.
     */
    private SharedPreferences mSharedPreferences;

    private Switch mToggleMainMarker;
    private Switch mToggleAdvanced;
    private Switch mToggleGyms;
    private Switch mTogglePokestops;
    private Switch mToggleOnlyLured;
    private Switch mToggleTimers;
    private Switch mToggleCacheTimer;
    private Switch mToggleTimersColors;

    private Switch mToggleOverlay;
    private View mOverlayPosition;
    private View mOverlaySize;

    private View mScanRange;
    private Switch mToggleAdvancedScan;

    private Switch mToggleProxy;
    private View mProxyManager;

    private Switch mToggleNotification;
    private Switch mToggleNotificationVibration;
    private Switch mToggleNotificationSound;

    private Switch mToggleQuickGO;
    private Switch mToggleOriginalNames;
    private Switch mBetaUpdates;
    private Switch mToggleSupportUs;

    private Switch mILoveBrideLor;

    /**
     * Shown while advprefs is not 1; once it is, mAdvancedGroup is shown in its place, so only one
     * of the pair is visible at a time.
     */
    private LinearLayout mAdvancedConfirmation;
    private LinearLayout mAdvancedGroup;

    private View mIconsChooser;
    private View mCircleColorPreview;
    private View mCircleBorderColorPreview;

    /**
     * Built in the field initializer with this activity; it loads the banner in onCreate and is
     * forwarded pause, resume and permission results.
     */
    private AdHelper mAdHelper = new AdHelper(this);
    private ViewGroup mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        GoogleAnalytics.getInstance(this).enableAutoActivityReports(getApplication());
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setContentView(R.layout.activity_settings);

        // The banner container can only be found after setContentView, so loading waits until the
        // layout is in place.
        mAdView = (ViewGroup) findViewById(R.id.settings_adview);

        mAdHelper.loadBanner(mAdView);

        mSharedPreferences = getSharedPreferences("prefs", MODE_PRIVATE);

        // The advanced group unlocks only when advprefs holds exactly 1; a missing key reads 0 and
        // keeps the quiz gate showing.
        boolean isAdvanced = mSharedPreferences.getInt("advprefs", 0) == 1;

        mAdvancedConfirmation = (LinearLayout) findViewById(R.id.advanced_settings_group_verification);
        mAdvancedGroup = (LinearLayout) findViewById(R.id.advanced_settings_group);

        mToggleAdvanced = (Switch) findViewById(R.id.toggle_advanced);
        mAdvancedConfirmation.setVisibility(isAdvanced ? View.GONE : View.VISIBLE);
        mAdvancedGroup.setVisibility(isAdvanced ? View.VISIBLE : View.GONE);
        // This switch gets its listener early, but onCreate never sets it checked, so no handler
        // runs during setup.
        mToggleAdvanced.setOnCheckedChangeListener(this);

        mToggleMainMarker = (Switch) findViewById(R.id.toggle_main_marker);
        mToggleGyms = (Switch) findViewById(R.id.toggle_gyms);
        mTogglePokestops = (Switch) findViewById(R.id.toggle_pokestops);
        mToggleOnlyLured = (Switch) findViewById(R.id.toggle_onlylured_pokestops);
        mToggleTimers = (Switch) findViewById(R.id.toggle_timers);
        mToggleCacheTimer = (Switch) findViewById(R.id.toggle_cahce_timers);
        mToggleTimersColors = (Switch) findViewById(R.id.toggle_timers_colors);

        mToggleOverlay = (Switch) findViewById(R.id.toggle_overlay);
        mOverlayPosition = findViewById(R.id.overlay_position);
        mOverlaySize = findViewById(R.id.overlay_size);

        mToggleNotification = (Switch) findViewById(R.id.toggle_notifications);
        mToggleNotificationSound = (Switch) findViewById(R.id.toggle_notifications_sound);
        mToggleNotificationVibration = (Switch) findViewById(R.id.toggle_notifications_vibration);
        mToggleQuickGO = (Switch) findViewById(R.id.toggle_quickgo);
        mToggleOriginalNames = (Switch) findViewById(R.id.toggle_original_names);

        mScanRange = findViewById(R.id.toggle_scan_area);
        mToggleAdvancedScan = (Switch) findViewById(R.id.toggle_advanced_scan);

        mToggleProxy = (Switch) findViewById(R.id.toggle_proxy);
        mProxyManager = findViewById(R.id.proxy_prefs);

        mBetaUpdates = (Switch) findViewById(R.id.toggle_beta_channel);
        mToggleSupportUs = (Switch) findViewById(R.id.toggle_support_us);

        mILoveBrideLor = (Switch) findViewById(R.id.toggle_ilovepokemesh);
        mIconsChooser = findViewById(R.id.icons);
        mCircleColorPreview = findViewById(R.id.scan_circle_color_preview);
        mCircleBorderColorPreview = findViewById(R.id.scan_circle_border_color_preview);

        // Previews start from the stored colors, falling back to resource colors when nothing has
        // been picked; onClick uses the same fallbacks as the picker's initial color.
        mCircleColorPreview.setBackgroundColor(mSharedPreferences.getInt("circle_color", getResources().getColor(R.color.colorPrimaryVeryTransparent)));
        mCircleBorderColorPreview.setBackgroundColor(mSharedPreferences.getInt("circle_border_color", getResources().getColor(R.color.colorPrimary)));

        // Support defaults to on when the key is absent; the overlay switch below shows checked
        // only if overlay and support are both 1, so overlay 1 with support 0 shows as off.
        final boolean isSupportingUs = mSharedPreferences.getInt("support_us", 1) == 1;

        // Defaults differ per key: main marker, gyms, pokestops, timers, cache timers and quickgo
        // start on when absent; all the others start off.
        mToggleMainMarker.setChecked(mSharedPreferences.getInt("main_marker", 1) == 1);
        mToggleGyms.setChecked(mSharedPreferences.getInt("gyms", 1) == 1);
        mTogglePokestops.setChecked(mSharedPreferences.getInt("pokestops", 1) == 1);
        mToggleOnlyLured.setChecked(mSharedPreferences.getInt("pokestops_onlylured", 0) == 1);
        mToggleTimers.setChecked(mSharedPreferences.getInt("timers", 1) == 1);
        mToggleCacheTimer.setChecked(mSharedPreferences.getInt("timers_cache", 1) == 1);
        mToggleTimersColors.setChecked(mSharedPreferences.getInt("timers_colors", 0) == 1);
        mToggleOverlay.setChecked(mSharedPreferences.getInt("overlay", 0) == 1 && isSupportingUs);
        mToggleNotification.setChecked(mSharedPreferences.getInt("notifications", 0) == 1);
        mToggleNotificationVibration.setChecked(mSharedPreferences.getInt("notifications_vibration", 0) == 1);
        mToggleNotificationSound.setChecked(mSharedPreferences.getInt("notifications_sound", 0) == 1);
        mToggleQuickGO.setChecked(mSharedPreferences.getInt("quickgo", 1) == 1);
        mToggleOriginalNames.setChecked(mSharedPreferences.getInt("orinames", 0) == 1);
        mToggleAdvancedScan.setChecked(mSharedPreferences.getInt("advancedscan", 0) == 1);
        mToggleProxy.setChecked(mSharedPreferences.getInt("proxycon", 0) == 1);
        mBetaUpdates.setChecked(mSharedPreferences.getInt("beta_check", 0) == 1);
        mToggleSupportUs.setChecked(isSupportingUs);

        mILoveBrideLor.setChecked(mSharedPreferences.getInt("ilovepokemesh", 0) == 1);

        // Listeners are attached only after the initial states are set; attaching them first would
        // make the setChecked calls above rewrite every key, trigger reloads and send analytics
        // events.
        mToggleMainMarker.setOnCheckedChangeListener(this);
        mToggleGyms.setOnCheckedChangeListener(this);
        mTogglePokestops.setOnCheckedChangeListener(this);
        mToggleOnlyLured.setOnCheckedChangeListener(this);
        mToggleTimers.setOnCheckedChangeListener(this);
        mToggleCacheTimer.setOnCheckedChangeListener(this);
        mToggleTimersColors.setOnCheckedChangeListener(this);
        mToggleOverlay.setOnCheckedChangeListener(this);
        mToggleNotification.setOnCheckedChangeListener(this);
        mToggleNotificationVibration.setOnCheckedChangeListener(this);
        mToggleNotificationSound.setOnCheckedChangeListener(this);
        mToggleQuickGO.setOnCheckedChangeListener(this);
        mToggleOriginalNames.setOnCheckedChangeListener(this);
        mToggleAdvancedScan.setOnCheckedChangeListener(this);
        mToggleProxy.setOnCheckedChangeListener(this);
        mBetaUpdates.setOnCheckedChangeListener(this);
        mToggleSupportUs.setOnCheckedChangeListener(this);
        mILoveBrideLor.setOnCheckedChangeListener(this);

        mIconsChooser.setOnClickListener(this);
        mOverlayPosition.setOnClickListener(this);
        mOverlaySize.setOnClickListener(this);
        mScanRange.setOnClickListener(this);
        mCircleColorPreview.setOnClickListener(this);
        mCircleBorderColorPreview.setOnClickListener(this);
        mProxyManager.setOnClickListener(this);

        // The cache-timer row is usable only while timers are on; the toggle_timers case keeps
        // this in step afterwards.
        mToggleCacheTimer.setClickable(mToggleTimers.isChecked());
        mToggleCacheTimer.setFocusable(mToggleTimers.isChecked());
        mToggleCacheTimer.setEnabled(mToggleTimers.isChecked());

        mToggleOnlyLured.setClickable(mTogglePokestops.isChecked());
        mToggleOnlyLured.setFocusable(mTogglePokestops.isChecked());
        mToggleOnlyLured.setEnabled(mTogglePokestops.isChecked());

        // mToggleOverlay is already checked only with support on, so both overlay rows unlock only
        // when overlay and support are on together.
        mOverlayPosition.setClickable(mToggleOverlay.isChecked() && isSupportingUs);
        mOverlayPosition.setFocusable(mToggleOverlay.isChecked() && isSupportingUs);
        mOverlayPosition.setEnabled(mToggleOverlay.isChecked() && isSupportingUs);

        mOverlaySize.setClickable(mToggleOverlay.isChecked() && isSupportingUs);
        mOverlaySize.setFocusable(mToggleOverlay.isChecked() && isSupportingUs);
        mOverlaySize.setEnabled(mToggleOverlay.isChecked() && isSupportingUs);

        // The proxy manager row follows the proxy switch; the toggle_proxy case updates it on each
        // change.
        mProxyManager.setClickable(mToggleProxy.isChecked());
        mProxyManager.setFocusable(mToggleProxy.isChecked());
        mProxyManager.setEnabled(mToggleProxy.isChecked());

        // Lock uneeded settings
        if (!Utils.isPackageInstalled("com.nianticlabs.pokemongo", this)) {
            // PokemonGo is not installed so lock the switch
            mToggleQuickGO.setEnabled(false);
            mToggleQuickGO.setFocusable(false);
            mToggleQuickGO.setClickable(false);
        }

        // The tracker is fetched last; only the support and ilovepokemesh cases use it, and those
        // run on user taps after onCreate has returned.
        BrideLorApp application = (BrideLorApp) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case writes its key with apply, which updates the in-memory preferences at once, so
        // the updatePrefs calls that follow read the new value before the disk write finishes.
        switch (buttonView.getId()) {
            case R.id.toggle_main_marker:
                mSharedPreferences
                        .edit()
                        .putInt("main_marker", isChecked ? 1 : 0)
                        .apply();
                // The main activity is told only if BrideLorController currently holds one;
                // otherwise only the stored key changes.
                if (BrideLorController.getInstance().getBrideLorActivity() != null)
                    BrideLorController.getInstance().getBrideLorActivity().notifyColorsChange();
                break;
            case R.id.toggle_gyms:
                mSharedPreferences
                        .edit()
                        .putInt("gyms", isChecked ? 1 : 0)
                        .apply();
                MarkerLoader.getInstance().updatePrefs(this);
                break;
            case R.id.toggle_pokestops:
                mSharedPreferences
                        .edit()
                        .putInt("pokestops", isChecked ? 1 : 0)
                        .apply();
                MarkerLoader.getInstance().updatePrefs(this);
                // Only-lured needs pokestops shown, so its row locks whenever pokestops is off;
                // its stored value is left as it was.
                mToggleOnlyLured.setClickable(mTogglePokestops.isChecked());
                mToggleOnlyLured.setFocusable(mTogglePokestops.isChecked());
                mToggleOnlyLured.setEnabled(mTogglePokestops.isChecked());
                break;
            case R.id.toggle_onlylured_pokestops:
                mSharedPreferences
                        .edit()
                        .putInt("pokestops_onlylured", isChecked ? 1 : 0)
                        .apply();
                MarkerLoader.getInstance().updatePrefs(this);
                break;
            case R.id.toggle_timers:
                mSharedPreferences
                        .edit()
                        .putInt("timers", isChecked ? 1 : 0)
                        .apply();
                MarkerLoader.getInstance().updatePrefs(this);
                // Locks the cache-timer row while timers are off without changing its stored
                // value.
                mToggleCacheTimer.setClickable(isChecked);
                mToggleCacheTimer.setFocusable(isChecked);
                mToggleCacheTimer.setEnabled(isChecked);
                break;
            case R.id.toggle_cahce_timers:
                mSharedPreferences
                        .edit()
                        .putInt("timers_cache", isChecked ? 1 : 0)
                        .apply();
                MarkerLoader.getInstance().updatePrefs(this);
                break;
            case R.id.toggle_timers_colors:
                mSharedPreferences
                        .edit()
                        .putInt("timers_colors", isChecked ? 1 : 0)
                        .apply();
                MarkerLoader.getInstance().updatePrefs(this);
                break;
            case R.id.toggle_overlay:
                // Turning the overlay on stores 1 only when the overlay permission check passes
                // and support is on. If the check fails or support is off, setChecked(false)
                // re-enters this method with false. That stores 0 and disables the position and
                // size rows before this call goes on.
                if (isChecked) {
                    if (Utils.checkOverlayPermission(this)) {
                        // Permission granted
                        if (mToggleSupportUs.isChecked()) {
                            mSharedPreferences.edit().putInt("overlay", 1).apply();

                            // The drawer adapter is refreshed only when the main activity exists
                            // and has a drawer layout.
                            if (BrideLorController.getInstance().getBrideLorActivity() != null) {
                                if (BrideLorController.getInstance().getBrideLorActivity().getDrawerLayout() != null) {
                                    BrideLorController.getInstance().getBrideLorActivity().getDrawerAdapter().notifyDataSetChanged();
                                }
                            }
                        } else {
                            mToggleOverlay.setChecked(false);
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setTitle(getString(R.string.bridelor_overlay))
                                    .setMessage(getString(R.string.bridelor_support_us_lock))
                                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        mToggleOverlay.setChecked(false);
                    }
                } else
                    mSharedPreferences.edit().putInt("overlay", 0).apply();

                // These run after any re-entrant call has finished, so the rows follow the
                // switch's final state: with permission granted but support off, the switch ends
                // unchecked and both rows lock.
                mOverlayPosition.setClickable(mToggleOverlay.isChecked());
                mOverlayPosition.setFocusable(mToggleOverlay.isChecked());
                mOverlayPosition.setEnabled(mToggleOverlay.isChecked());

                mOverlaySize.setClickable(mToggleOverlay.isChecked());
                mOverlaySize.setFocusable(mToggleOverlay.isChecked());
                mOverlaySize.setEnabled(mToggleOverlay.isChecked());
                break;
            case R.id.toggle_original_names:
                // The flag goes straight to IconCache as well as to storage, so the cache switches
                // name mode without rereading preferences.
                mSharedPreferences.edit().putInt("orinames", isChecked ? 1 : 0).apply();
                IconCache.getInstance().setUsingOriginalNames(isChecked ? 1 : 0);
                break;
            case R.id.toggle_notifications:
                // Stores the flag, refreshes the drawer list and then broadcasts
                // action_notifications_settings_changed for receivers elsewhere; the sound and
                // vibration cases below only store their flags.
                mSharedPreferences.edit().putInt("notifications", isChecked ? 1 : 0).apply();

                // Refresh the drawer
                if (BrideLorController.getInstance().getBrideLorActivity() != null) {
                    if (BrideLorController.getInstance().getBrideLorActivity().getDrawerLayout() != null) {
                        BrideLorController.getInstance().getBrideLorActivity().getDrawerAdapter().notifyDataSetChanged();
                    }
                }

                sendBroadcast(new Intent("action_notifications_settings_changed"));
                break;
            case R.id.toggle_notifications_sound:
                mSharedPreferences.edit().putInt("notifications_sound", isChecked ? 1 : 0).apply();
                break;
            case R.id.toggle_notifications_vibration:
                mSharedPreferences.edit().putInt("notifications_vibration", isChecked ? 1 : 0).apply();
                break;
            case R.id.toggle_quickgo:
                // Only stores the flag; onCreate may already have locked this switch, so it keeps
                // whatever value was stored before.
                mSharedPreferences.edit().putInt("quickgo", isChecked ? 1 : 0).apply();
                break;
            case R.id.toggle_advanced:
                // Turning this switch on never leaves it on: setChecked(false) re-enters this case
                // with false, which does nothing, and the dialog starts the quiz. Passing reveals
                // the advanced group through advprefs, while the switch itself stays off.
                if (isChecked) {
                    buttonView.setChecked(false);
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.bridelor_hey))
                            .setMessage(getString(R.string.iq_test_summary))
                            .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The switch is already off from the setChecked(false) above,
                                    // so this changes nothing and fires no listener.
                                    mToggleAdvanced.setChecked(false);
                                }
                            })
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Starts the chain; each step hands its running score to the
                                    // next.
                                    iqQuestOne();
                                }
                            })
                            .show();
                }
                break;
            case R.id.toggle_advanced_scan:
                // Follows the overlay pattern: 1 is stored only with support on; with support off,
                // setChecked(false) re-enters with false, stores 0, and the dialog explains the
                // lock.
                if (isChecked) {
                    if (Utils.checkOverlayPermission(this)) {
                        // Permission granted
                        if (mToggleSupportUs.isChecked())
                            mSharedPreferences.edit().putInt("advancedscan", 1).apply();
                        else {
                            mToggleAdvancedScan.setChecked(false);
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setTitle(getString(R.string.bridelor_overlay))
                                    .setMessage(getString(R.string.bridelor_support_us_lock))
                                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                } else
                    mSharedPreferences.edit().putInt("advancedscan", 0).apply();
                break;
            case R.id.toggle_proxy:
                mSharedPreferences
                        .edit()
                        .putInt("proxycon", isChecked ? 1 : 0)
                        .apply();
                // The proxy manager row is usable only while the proxy switch is on.
                mProxyManager.setClickable(isChecked);
                mProxyManager.setEnabled(isChecked);
                mProxyManager.setFocusable(isChecked);
                break;
            case R.id.toggle_beta_channel:
                // The stored update_check long is zeroed in the same edit as the channel flag, so
                // both are written together.
                mSharedPreferences
                        .edit()
                        .putLong("update_check", 0)
                        .putInt("beta_check", isChecked ? 1 : 0)
                        .apply();
                break;
            case R.id.toggle_support_us:
                mSharedPreferences
                        .edit()
                        .putInt("support_us", isChecked ? 1 : 0)
                        .apply();

                // Turning support off unchecks overlay and advanced scan; setChecked re-enters
                // this method only for a switch that was on, and those cases then store 0 and lock
                // the overlay rows. Turning support back on leaves both off.
                if (!isChecked) {
                    mToggleOverlay.setChecked(false);
                    mToggleAdvancedScan.setChecked(false);
                }

                // Track the button changes
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Support Banner")
                        .setAction(isChecked ? "enabled" : "disabled")
                        .build());

                break;
            case R.id.toggle_ilovepokemesh:
                mSharedPreferences
                        .edit()
                        .putInt("ilovepokemesh", isChecked ? 1 : 0)
                        .apply();

                // Track if people keeps it or not
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ILoveBrideLor")
                        .setAction(isChecked ? "enabled" : "disabled")
                        .build());

                break;
            default:
                break;
        }
    }

    /**
     * First quiz step: inflates iq_test, fills the radio group from iq_one_replies, and on OK
     * scores 1 only for the third reply. The next step opens 750 ms later; cancel only dismisses,
     * ending the chain with nothing stored.
     */
    private void iqQuestOne() {
        final DialogPlusBuilder dialogPlusBuilder = DialogPlus.newDialog(this);
        View iq = getLayoutInflater().inflate(R.layout.iq_test, null, false);
        dialogPlusBuilder.setContentHolder(new ViewHolder(iq));

        final TextView question = (TextView) iq.findViewById(R.id.iq_question);
        final RadioGroup radioGroup = (RadioGroup) iq.findViewById(R.id.iq_group);
        question.setText(getString(R.string.iq_one));

        String[] iqRep = getResources().getStringArray(R.array.iq_one_replies);

        for (int i = 0; i < iqRep.length; i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(iqRep[i]);
            // Ids come from getIQId by position, so R.id.iq_reply_three always means the third
            // array entry, whatever its text.
            radioButton.setId(getIQId(i));
            radioGroup.addView(radioButton);
        }

        dialogPlusBuilder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                switch (view.getId()) {
                    case R.id.ok:
                        dialog.dismiss();

                        final int points;
                        // Check answer
                        if (radioGroup.getCheckedRadioButtonId() == R.id.iq_reply_three) {
                            points = 1;
                        } else {
                            points = 0;
                        }
                        // A Handler made with no arguments uses the looper of the thread running
                        // this click, the main thread, so iqQuestTwo builds its dialog there 750
                        // ms after this one is dismissed.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                iqQuestTwo(points);
                            }
                        }, 750);
                        break;
                    case R.id.cancel:
                        dialog.dismiss();
                        break;
                }
            }
        });

        dialogPlusBuilder.create().show();
    }

    /**
     * points is the score so far; only the first reply adds a point. Cancel ends the quiz with
     * nothing stored.
     */
    private void iqQuestTwo(final int points) {
        final DialogPlusBuilder dialogPlusBuilder = DialogPlus.newDialog(this);
        View iq = getLayoutInflater().inflate(R.layout.iq_test, null, false);
        dialogPlusBuilder.setContentHolder(new ViewHolder(iq));

        final TextView question = (TextView) iq.findViewById(R.id.iq_question);
        final RadioGroup radioGroup = (RadioGroup) iq.findViewById(R.id.iq_group);
        question.setText(getString(R.string.iq_two));

        String[] iqRep = getResources().getStringArray(R.array.iq_two_replies);

        for (int i = 0; i < iqRep.length; i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(iqRep[i]);
            radioButton.setId(getIQId(i));
            radioGroup.addView(radioButton);
        }

        dialogPlusBuilder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                switch (view.getId()) {
                    case R.id.ok:
                        dialog.dismiss();

                        final int total;

                        // Check answer
                        if (radioGroup.getCheckedRadioButtonId() == R.id.iq_reply_one) {
                            total = points + 1;
                        } else {
                            total = points;
                        }
                        // Same 750 ms hand-off as the first step, carrying the new total.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                iqQuestThree(total);
                            }
                        }, 750);
                        break;
                    case R.id.cancel:
                        dialog.dismiss();
                        break;
                }
            }
        });

        dialogPlusBuilder.create().show();
    }

    /**
     * Third step adds a point for either the second or the fourth reply. It is the first point
     * where the quiz can fail: a total of 0, meaning no correct reply in all three steps, opens
     * iqFailDialog at once with no delay, while any total of 1 or more moves on to iqQuestFour.
     */
    private void iqQuestThree(final int points) {
        final DialogPlusBuilder dialogPlusBuilder = DialogPlus.newDialog(this);
        View iq = getLayoutInflater().inflate(R.layout.iq_test, null, false);
        dialogPlusBuilder.setContentHolder(new ViewHolder(iq));

        final TextView question = (TextView) iq.findViewById(R.id.iq_question);
        final RadioGroup radioGroup = (RadioGroup) iq.findViewById(R.id.iq_group);
        question.setText(getString(R.string.iq_three));

        String[] iqRep = getResources().getStringArray(R.array.iq_three_replies);

        for (int i = 0; i < iqRep.length; i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(iqRep[i]);
            radioButton.setId(getIQId(i));
            radioGroup.addView(radioButton);
        }

        dialogPlusBuilder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                switch (view.getId()) {
                    case R.id.ok:
                        dialog.dismiss();

                        final int total;

                        // Check answer
                        if (radioGroup.getCheckedRadioButtonId() == R.id.iq_reply_two || radioGroup.getCheckedRadioButtonId() == R.id.iq_reply_four) {
                            total = points + 1;
                        } else {
                            total = points;
                        }

                        if (total < 1)
                            iqFailDialog();
                        else
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    iqQuestFour(total);
                                }
                            }, 750);
                        break;
                    case R.id.cancel:
                        dialog.dismiss();
                        break;
                }
            }
        });

        dialogPlusBuilder.create().show();
    }

    /**
     * Final step: the first reply adds a point, and passing needs that reply and a total of at
     * least 3, so the earlier steps must have earned 2. Replies three, one, four, one score 1, 2,
     * 3, 4 and pass; replies one, one, two, one score 0, 1, 2, 3 and still pass; any other fourth
     * reply fails.
     */
    private void iqQuestFour(final int points) {
        final DialogPlusBuilder dialogPlusBuilder = DialogPlus.newDialog(this);
        View iq = getLayoutInflater().inflate(R.layout.iq_test, null, false);
        dialogPlusBuilder.setContentHolder(new ViewHolder(iq));

        final TextView question = (TextView) iq.findViewById(R.id.iq_question);
        final RadioGroup radioGroup = (RadioGroup) iq.findViewById(R.id.iq_group);
        question.setText(getString(R.string.iq_four));

        String[] iqRep = getResources().getStringArray(R.array.iq_four_replies);

        for (int i = 0; i < iqRep.length; i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(iqRep[i]);
            radioButton.setId(getIQId(i));
            radioGroup.addView(radioButton);
        }

        dialogPlusBuilder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                switch (view.getId()) {
                    case R.id.ok:
                        dialog.dismiss();
                        // Check answer
                        final int total;

                        if (radioGroup.getCheckedRadioButtonId() == R.id.iq_reply_one) {
                            total = points + 1;
                        } else {
                            total = points;
                        }

                        // The second half repeats the reply check, so the test comes down to: fail
                        // unless iq_reply_one is chosen and total reaches 3.
                        if (total < 3 || (total >= 3 && radioGroup.getCheckedRadioButtonId() != R.id.iq_reply_one)) {
                            iqFailDialog();
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // On a pass, 750 ms later, stores advprefs 1 and swaps the
                                    // gate for the advanced group, the same state onCreate
                                    // restores on later visits.
                                    mSharedPreferences.edit().putInt("advprefs", 1).apply();

                                    mAdvancedConfirmation.setVisibility(View.GONE);
                                    mAdvancedGroup.setVisibility(View.VISIBLE);
                                }
                            }, 750);
                        }
                        break;
                    case R.id.cancel:
                        dialog.dismiss();
                        break;
                }
            }
        });

        dialogPlusBuilder.create().show();
    }

    /**
     * Shared failure path for steps three and four; its OK unchecks the advanced switch, which is
     * already off, so tapping it again starts over from iqQuestOne.
     */
    private void iqFailDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.bridelor_hey))
                .setMessage(getString(R.string.iq_fail))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mToggleAdvanced.setChecked(false);
                    }
                })
                .show();
    }

    /**
     * Maps a reply position to its fixed id: 0 to 3 give iq_reply_one to iq_reply_four, and any
     * other position gives 0, so a fifth array entry would match none of the scored replies.
     */
    private int getIQId(int pos) {
        int id = 0;
        switch (pos) {
            case 0:
                id = R.id.iq_reply_one;
                break;
            case 1:
                id = R.id.iq_reply_two;
                break;
            case 2:
                id = R.id.iq_reply_three;
                break;
            case 3:
                id = R.id.iq_reply_four;
                break;
        }
        return id;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Manual start and stop reports pair with onStop below.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_circle_color_preview:
                // The picker opens on the stored fill color; only OK stores the pick, repaints the
                // preview and asks the main activity, if there is one, to redraw colors. Live
                // selection and cancel change nothing.
                ColorPickerDialogBuilder
                        .with(this)
                        .setTitle(getString(R.string.choose_color))
                        .initialColor(mSharedPreferences.getInt("circle_color", getResources().getColor(R.color.colorPrimaryVeryTransparent)))
                        .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12)
                        .setOnColorSelectedListener(new OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int selectedColor) {

                            }
                        })
                        .setPositiveButton(android.R.string.ok, new ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                mSharedPreferences.edit().putInt("circle_color", selectedColor).apply();
                                mCircleColorPreview.setBackgroundColor(selectedColor);

                                if (BrideLorController.getInstance().getBrideLorActivity() != null)
                                    BrideLorController.getInstance().getBrideLorActivity().notifyColorsChange();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .build()
                        .show();
                break;
            case R.id.scan_circle_border_color_preview:
                // Same flow as the fill color, on the circle_border_color key with colorPrimary as
                // fallback.
                ColorPickerDialogBuilder
                        .with(this)
                        .setTitle(getString(R.string.choose_color))
                        .initialColor(mSharedPreferences.getInt("circle_border_color", getResources().getColor(R.color.colorPrimary)))
                        .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12)
                        .setOnColorSelectedListener(new OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int selectedColor) {

                            }
                        })
                        .setPositiveButton(android.R.string.ok, new ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                mSharedPreferences.edit().putInt("circle_border_color", selectedColor).apply();
                                mCircleBorderColorPreview.setBackgroundColor(selectedColor);

                                if (BrideLorController.getInstance().getBrideLorActivity() != null)
                                    BrideLorController.getInstance().getBrideLorActivity().notifyColorsChange();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .build()
                        .show();
                break;
            case R.id.overlay_position:
                new AlertDialog.Builder(SettingsActivity.this)
                        .setSingleChoiceItems(R.array.overlay_positions, sPreferences.getInt("overlay_position", 2), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sPreferences.edit().putInt("overlay_position", which).apply();
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.overlay_size:
                String[] items = getResources().getStringArray(R.array.overlay_size);
                // Stored overlay_size is an index into the list actually shown: with four entries
                // A, B, C, D only B, C, D appear, so picking C stores 1. With more than three
                // entries only entries 1 to 3 appear; with three or fewer all do. Default index is
                // 1.
                String[] fItems = items;
                // With more than three sizes, skip the first one
                if (items.length > 3) {
                    fItems = new String[]{items[1], items[2], items[3]};
                }

                new AlertDialog.Builder(SettingsActivity.this)
                        .setSingleChoiceItems(fItems, sPreferences.getInt("overlay_size", 1), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sPreferences.edit().putInt("overlay_size", which).apply();
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.icons:
                // The stored icons value is the index into these two labels, 0 when absent.
                CharSequence[] iconsChooserOptions = new CharSequence[]{"PokéMesh", "FPM"};
                new AlertDialog.Builder(SettingsActivity.this)
                        .setSingleChoiceItems(iconsChooserOptions, sPreferences.getInt("icons", 0), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                IconCache.getInstance().clearCache();
                                sPreferences.edit().putInt("icons", which).apply();
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.toggle_scan_area:
                new AlertDialog.Builder(SettingsActivity.this)
                        .setSingleChoiceItems(R.array.scan_area, sPreferences.getInt("scan_area_adv", 3) - 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sPreferences.edit().putInt("scan_area_adv", which + 1).apply();
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.proxy_prefs:
                // The dialog is prefilled with the four stored strings, empty when absent; OK
                // saves all four as typed, empty ones included, each with its own apply, and
                // cancel discards the edits.
                View proxyManager = getLayoutInflater().inflate(R.layout.dialogplus_proxy, null, false);
                final EditText proxyIp = (EditText) proxyManager.findViewById(R.id.ip);
                final EditText proxyPort = (EditText) proxyManager.findViewById(R.id.port);
                final EditText proxyUser = (EditText) proxyManager.findViewById(R.id.user);
                final EditText proxyPass = (EditText) proxyManager.findViewById(R.id.pass);

                proxyIp.setText(mSharedPreferences.getString("proxy_ip", ""));
                proxyPort.setText(mSharedPreferences.getString("proxy_port", ""));
                proxyUser.setText(mSharedPreferences.getString("proxy_user", ""));
                proxyPass.setText(mSharedPreferences.getString("proxy_pass", ""));

                DialogPlusBuilder proxyDialogBuilder = DialogPlus.newDialog(this)
                        .setContentHolder(new ViewHolder(proxyManager));

                proxyDialogBuilder.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {
                            case R.id.ok:
                                mSharedPreferences.edit().putString("proxy_ip", proxyIp.getText().toString()).apply();
                                mSharedPreferences.edit().putString("proxy_port", proxyPort.getText().toString()).apply();
                                mSharedPreferences.edit().putString("proxy_user", proxyUser.getText().toString()).apply();
                                mSharedPreferences.edit().putString("proxy_pass", proxyPass.getText().toString()).apply();
                                dialog.dismiss();
                                break;
                            case R.id.cancel:
                                dialog.dismiss();
                                break;
                        }
                    }
                });

                proxyDialogBuilder.create().show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad helper pauses before super.onPause and resumes before super.onResume; the exit
        // transition uses the scale/translate pair that mirrors the one set in onCreate.
        mAdHelper.onPause();
        super.onPause();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    public void onResume() {
        mAdHelper.onResume();
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results reach the ad helper before the base class.
        mAdHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
