/*
 * Main screen that switches the muting feature on and off and toggles its timer, Jedi, calendar
 * and Do Not Disturb modes. Each mode has a button and a progress bar; the mode bars are set only
 * to 0 or 100 as off/on markers, while the timer bar shows time left. State lives in shared
 * preferences read through Helper. onCreate requests permissions, then runRdMute checks Do Not
 * Disturb access before setupButtons paints the controls and wires their listeners, and onResume
 * repeats setupButtons. Changes go out as EventBus messages, Util job calls and widget update
 * broadcasts, and TimerMuteMessage events drive a once-per-second countdown that runs only while
 * the activity is resumed.
 */
package com.lannotec.rdmute;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.karan.churi.PermissionManager.PermissionManager;
import com.lannotec.rdmute.helper.Constants;
import com.lannotec.rdmute.helper.Helper;
import com.lannotec.rdmute.helper.RdmuteHelper;
import com.lannotec.rdmute.helper.Util;
import com.lannotec.rdmute.messages.MessageEvent;
import com.lannotec.rdmute.messages.SensorMessage;
import com.lannotec.rdmute.messages.StartFeatureMessage;
import com.lannotec.rdmute.messages.TimerMuteMessage;
import com.lannotec.rdmute.services.RdMuteCalendarModeService;
import com.lannotec.rdmute.services.RdmuteOrientationService;
import com.lannotec.rdmute.services.RdmuteTimerServiceV2;
import com.lannotec.rdmute.widgets.TimerModeWidgetN;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {

    /**
     * ButterKnife fills these view fields when onCreate calls ButterKnife.bind, so they are null
     * until then, and every method that touches them must run after onCreate.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.rdMuteStart)
    Button rdMuteStartButton;

    @BindView(R.id.btnTimerMute)
    Button timerMuteButton;

    @BindView(R.id.btnJediMode)
    ImageButton jediModeButton;

    @BindView(R.id.btnCalendarMode)
    ImageButton calendarModeButton;

    @BindView(R.id.btnDoNotDisturbMode)
    ImageButton doNotDisturbModeButton;

    /**
     * The Jedi, calendar and Do Not Disturb bars are only ever given a max of 100 and a progress
     * of 0 or 100, so they act as off/on markers rather than meters.
     */
    @BindView(R.id.progressJediMode)
    ProgressBar mProgressBarJediMode;

    @BindView(R.id.progressTimer)
    ProgressBar mProgressBarTimer;

    @BindView(R.id.progressCalendarMode)
    ProgressBar mProgressBarCalendarMode;

    @BindView(R.id.progressDoNotDisturbMode)
    ProgressBar mProgressBarDoNotDisturbMode;

    /**
     * Points at this activity itself and is the Context used for preferences, dialogs and
     * messages, including inside the anonymous listeners, where a bare this would mean the
     * listener.
     */
    private Context mContext;
    private PermissionManager permission;
    /**
     * Holds whichever alert dialog was shown last; each new dialog overwrites the reference
     * without dismissing the one before.
     */
    private AlertDialog dialog;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main looper
     * and the countdown runnable can update views directly.
     */
    private Handler mHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Binding must follow setContentView, because the annotated views are looked up in the
        // layout it has just inflated.
        ButterKnife.bind(this);


        mContext = this;

        setSupportActionBar(toolbar);

        // Setup continues straight into runRdMute only when the permissions are already granted;
        // otherwise it resumes from onRequestPermissionsResult.
        checkReguiredPermissions();
    }

    /**
     * Gate before wiring the buttons: on Android M and above, a missing notification policy access
     * brings up a dialog that cannot be cancelled, offering the system settings screen or closing
     * the activity.
     */
    private void runRdMute() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we need to display our DnD permission/settings UI.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // A null NotificationManager skips the check and falls through to setupButtons.
            if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                final Intent intent = new Intent(
                        Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.msg_permission_required_title)
                        .setMessage(R.string.msg_permission_required_do_not_disturb_body)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens system settings; when the user comes back, onResume calls
                                // setupButtons again and repaints from the stored state.
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
                // Skips setupButtons here; onResume still runs it once the activity resumes.
                return;
            }
        }

        setupButtons();

    }

    /**
     * Repaints every mode control from preferences and attaches its click listener. It runs from
     * runRdMute, onResume and after toggles, so it must tolerate repeated calls; setting a
     * listener again replaces the old one. Besides painting it re-applies side effects:
     * RdmuteHelper is called with the saved on/off state, the countdown is reposted, the calendar
     * and Do Not Disturb jobs are scheduled or removed, and on older systems calendar service
     * start or stop messages are posted.
     */
    private void setupButtons() {
        if(RdmuteHelper.isRdMuteEnabled(mContext)) {
            rdMuteStartButton.setBackgroundResource(R.drawable.rdmute_button_backgorund_oval);
            RdmuteHelper.enableRdMute(mContext);
        } else {
            rdMuteStartButton.setBackgroundResource(R.drawable.rdmute_button_backgorund_oval_disabled);
            RdmuteHelper.disableRdMute(mContext);
        }

        // Each click flips the stored state and then calls setupButtons, which sets the background
        // and repeats the enable or disable call again, so the setBackgroundResource calls here
        // are done twice.
        rdMuteStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(RdmuteHelper.isRdMuteEnabled(mContext)) {
                    RdmuteHelper.disableRdMute(mContext);
                    rdMuteStartButton.setBackgroundResource(R.drawable.rdmute_button_backgorund_oval_disabled);
                    setupButtons();
                } else {
                    RdmuteHelper.enableRdMute(mContext);
                    rdMuteStartButton.setBackgroundResource(R.drawable.rdmute_button_backgorund_oval);
                    setupButtons();
                }

            }
        });



        //Set up message timer mode mute time from settings on main window
        long muteTimerMillis = Long.parseLong(
                Helper.getPrefString(
                        mContext,
                        Constants.PREF_NAME_MUTE_TIMER_MILLIS,
                        Long.toString(Constants.MUTE_TIMER_MILLIS_DEFAULT)));

        // The duration preference is stored as a string and parsed above, so a non-numeric value
        // throws NumberFormatException. A start time above zero marks a running timer; 0 is the
        // default when none is stored.
        if(Helper.getPrefLong(mContext, Constants.PREF_NAME_TIMER_MODE_START_TIME, 0L) > 0) {
            // post only queues the runnable, so it runs after this method returns and its
            // remaining-time text replaces the full duration set on the next line; a 600000 ms
            // timer started 150000 ms ago shows 450000 ms left and progress 75.
            mHandler.post(timerMuteCounter);
        }
        timerMuteButton.setText(Helper.millisecondsToFormatedString(mContext, muteTimerMillis));

        timerMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every mode button first requires the main mute to be on; otherwise a dialog
                // explains this and the click changes nothing.
                if(!RdmuteHelper.isRdMuteEnabled(mContext)) {
                    dialog = new AlertDialog.Builder(mContext)
                                      .setTitle(R.string.msg_need_rdmute_running_for_title)
                                      .setMessage(R.string.msg_need_rdmute_running_for_desc)
                                      .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              dialog.dismiss();
                                          }
                                      })
                                      .setCancelable(false)
                                      .show();
                    return;
                }

                // A running timer is cancelled by posting MESSAGE_EVENT_TIMER_MODE_CANCEL; the bar
                // is reset here at once, and setupButtons then reads the start time again to
                // decide whether to repost the countdown.
                if(Helper.getPrefLong(mContext, Constants.PREF_NAME_TIMER_MODE_START_TIME, 0L) > 0) {
                    EventBus.getDefault().post(new MessageEvent(Constants.MESSAGE_EVENT_TIMER_MODE_CANCEL));
                    mProgressBarTimer.setMax(100);
                    mProgressBarTimer.setProgress(0);
                    setupButtons();
                } else {
                    // Starting the timer asks, in one StartFeatureMessage tagged TIMER SERVICE,
                    // for the timer service and the widget service to start and the orientation
                    // service to stop.
                    List<Class<? extends Service>> servicesToStart = new ArrayList<>();
                    servicesToStart.add(RdmuteTimerServiceV2.class);
                    servicesToStart.add(TimerModeWidgetN.TimerModeWidgetService.class);

                    List<Class<? extends Service>> servicesToStop = new ArrayList<>();
                    servicesToStop.add(RdmuteOrientationService.class);

                    EventBus.getDefault().post(new StartFeatureMessage(mContext,"TIMER SERVICE", servicesToStart, servicesToStop));
                    setupButtons();
                }

                // Both branches end by sending the timer widget update action; the early return
                // for a disabled mute skips it.
                Intent timerModeWidgetIntent = new Intent("com.lannotec.rdmute.TIMER_MODE_WIDGET_UPDATE");
                sendBroadcast(timerModeWidgetIntent);


            }
        });

        //Jedi mode button
        if(Helper.getPrefBoolean(mContext, Constants.PREF_NAME_JEDI_MODE_ENABLED, false)) {
            // A progress of 100 out of 100 fills the bar to show the mode is on; 0 empties it.
            jediModeButton.setImageResource(R.drawable.ic_jedi_hand_108);
            mProgressBarJediMode.setMax(100);
            mProgressBarJediMode.setProgress(100);

        } else {
            jediModeButton.setImageResource(R.drawable.ic_jedi_hand_gray_108);
            mProgressBarJediMode.setMax(100);
            mProgressBarJediMode.setProgress(0);
        }

        jediModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!RdmuteHelper.isRdMuteEnabled(mContext)) {
                    dialog = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.msg_need_rdmute_running_for_title)
                            .setMessage(R.string.msg_need_rdmute_running_for_desc)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return;
                }

                // The Jedi toggle only flips its preference and repaints; it starts no job or
                // service from here, and ends with its own widget update broadcast.
                if(Helper.getPrefBoolean(mContext, Constants.PREF_NAME_JEDI_MODE_ENABLED, false)) {
                    Helper.putPrefBoolean(mContext, Constants.PREF_NAME_JEDI_MODE_ENABLED, false);
                    jediModeButton.setImageResource(R.drawable.ic_jedi_hand_gray_108);
                    mProgressBarJediMode.setMax(100);
                    mProgressBarJediMode.setProgress(0);

                } else {
                    Helper.putPrefBoolean(mContext, Constants.PREF_NAME_JEDI_MODE_ENABLED, true);
                    jediModeButton.setImageResource(R.drawable.ic_jedi_hand_108);
                    mProgressBarJediMode.setMax(100);
                    mProgressBarJediMode.setProgress(100);
                }

                Intent jediModeWidgetIntent = new Intent("com.lannotec.rdmute.JEDI_MODE_WIDGET_UPDATE");
                sendBroadcast(jediModeWidgetIntent);
            }
        });

        //CALENDAR MODE
        if(Helper.getPrefBoolean(mContext, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false)) {
            calendarModeButton.setImageResource(R.drawable.ic_calendar_mode_108);
            mProgressBarCalendarMode.setMax(100);
            mProgressBarCalendarMode.setProgress(100);
            // Calendar mode works by API level: M and above add the calendar mutes and schedule a
            // job through Util, older versions start RdMuteCalendarModeService through a
            // StartFeatureMessage. Running this on every setupButtons keeps the job or service in
            // step with the preference.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Util.addCalendarModeMutes(mContext);
                Util.scheduleCalendarModeJob(mContext);
            } else {
                List<Class<? extends Service>> servicesToStart = new ArrayList<>();
                servicesToStart.add(RdMuteCalendarModeService.class);
                EventBus.getDefault().post(new StartFeatureMessage(mContext, "CALENDAR MODE BUTTON", servicesToStart, null));
            }
        } else {
            calendarModeButton.setImageResource(R.drawable.ic_calendar_mode_gray_108);
            mProgressBarCalendarMode.setMax(100);
            mProgressBarCalendarMode.setProgress(0);
            // The off state is also applied on each setup, removing the job on M and above or
            // asking for the service to stop below it, with null passed for the list of services
            // to start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Util.removeCalendarModeJob(mContext);
            } else {
                List<Class<? extends Service>> servicesToStop = new ArrayList<>();
                servicesToStop.add(RdMuteCalendarModeService.class);
                EventBus.getDefault().post(new StartFeatureMessage(mContext, "CALENDAR MODE BUTTON", null, servicesToStop));
            }
        }
        calendarModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RdmuteHelper.isRdMuteEnabled(mContext)) {
                    dialog = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.msg_need_rdmute_running_for_title)
                            .setMessage(R.string.msg_need_rdmute_running_for_desc)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return;
                }
                // Turning calendar mode off writes the preference first, then stops the job or
                // service and removes the mutes without waiting.
                if (Helper.getPrefBoolean(mContext, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false)) {
                    Helper.putPrefBoolean(mContext, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, false);
                    calendarModeButton.setImageResource(R.drawable.ic_calendar_mode_gray_108);
                    mProgressBarCalendarMode.setMax(100);
                    mProgressBarCalendarMode.setProgress(0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Util.removeCalendarModeJob(mContext);
                    } else {
                        List<Class<? extends Service>> servicesToStop = new ArrayList<>();
                        servicesToStop.add(RdMuteCalendarModeService.class);
                        EventBus.getDefault().post(new StartFeatureMessage(mContext, "CALENDAR MODE BUTTON", null, servicesToStop));
                    }
                    //Don't wait util service stopped, just remove all calendar mode mute providers to unmute now
                    Util.removeCalendarModeMutes(mContext);
                    // Reports the calendar mode provider as inactive with false, alongside the
                    // mute removal just above.
                    EventBus.getDefault().post(new SensorMessage(mContext, Constants.MUTE_PROVIDER_CALENDAR_MODE, false));

                } else {
                    // Turning calendar mode on needs READ_CALENDAR. On M and above without it, the
                    // request uses code 9999 and returns; the enabling work then happens in
                    // onRequestPermissionsResult, which matches that same code, so the two numbers
                    // must stay equal.
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                        //We don't have permissions and somehow button was pressed, let ask for permission

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 9999);
                            return;
                        }
                    } else {
                        // With the permission held, enabling repeats the same steps as the setup
                        // branch above and the grant path in onRequestPermissionsResult; the three
                        // copies need to change together.
                        Helper.putPrefBoolean(mContext, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, true);
                        calendarModeButton.setImageResource(R.drawable.ic_calendar_mode_108);
                        mProgressBarCalendarMode.setMax(100);
                        mProgressBarCalendarMode.setProgress(100);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Util.addCalendarModeMutes(mContext);
                            Util.scheduleCalendarModeJob(mContext);
                        } else {
                            List<Class<? extends Service>> servicesToStart = new ArrayList<>();
                            servicesToStart.add(RdMuteCalendarModeService.class);
                            EventBus.getDefault().post(new StartFeatureMessage(mContext, "CALENDAR MODE BUTTON", servicesToStart, null));
                        }
                    }
                }

                // Sent after either branch, including a plain off toggle; the permission request
                // return skips it, and the grant handler sends its own.
                Intent calendarModeWidgetIntent = new Intent("com.lannotec.rdmute.CALENDAR_MODE_WIDGET_UPDATE");
                sendBroadcast(calendarModeWidgetIntent);
            }
        });



        //DoNotDisturb Button
        if(Helper.getPrefBoolean(mContext, Constants.PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED, false)) {
            doNotDisturbModeButton.setImageResource(R.drawable.ic_do_not_disturb_mode_108);
            mProgressBarDoNotDisturbMode.setMax(100);
            mProgressBarDoNotDisturbMode.setProgress(100);
            // Each setup schedules or removes the Do Not Disturb job to match the preference, so
            // every resume re-applies it.
            Util.scheduleDndModeJob(mContext);
        } else {
            doNotDisturbModeButton.setImageResource(R.drawable.ic_do_not_disturb_mode_gray_108);
            mProgressBarDoNotDisturbMode.setMax(100);
            mProgressBarDoNotDisturbMode.setProgress(0);
            Util.removeDndModeJob(mContext);
        }

        doNotDisturbModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!RdmuteHelper.isRdMuteEnabled(mContext)) {
                    dialog = new AlertDialog.Builder(mContext)
                            .setTitle(R.string.msg_need_rdmute_running_for_title)
                            .setMessage(R.string.msg_need_rdmute_running_for_desc)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return;
                }

                // Disabling announces that the Do Not Disturb provider is off before removing its
                // alarms and job. Enabling adds the mutes before scheduling the job.
                if(Helper.getPrefBoolean(mContext, Constants.PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED, false)) {
                    Helper.putPrefBoolean(mContext, Constants.PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED, false);
                    doNotDisturbModeButton.setImageResource(R.drawable.ic_do_not_disturb_mode_gray_108);
                    mProgressBarDoNotDisturbMode.setMax(100);
                    mProgressBarDoNotDisturbMode.setProgress(0);
                    EventBus.getDefault().post(new SensorMessage(mContext, Constants.MUTE_PROVIDER_DO_NOT_DISTURB_MODE, false));
                    Util.removeDoNotDisturbMutes(mContext);
                    Util.removeDndModeJob(mContext);

                } else {
                    Helper.putPrefBoolean(mContext, Constants.PREF_NAME_DO_NOT_DISTURB_MODE_ENABLED, true);
                    doNotDisturbModeButton.setImageResource(R.drawable.ic_do_not_disturb_mode_108);
                    mProgressBarDoNotDisturbMode.setMax(100);
                    mProgressBarDoNotDisturbMode.setProgress(100);
                    Util.addDoNotDisturbMutes(mContext);
                    Util.scheduleDndModeJob(mContext);
                }
            }
        });

    }



    /**
     * Builds the permission list for PermissionManager: READ_PHONE_STATE always, plus
     * ACCESS_NOTIFICATION_POLICY from M. When checkAndRequestPermissions returns true the app goes
     * on at once; otherwise the outcome arrives through onRequestPermissionsResult.
     */
    private void checkReguiredPermissions() {
        permission = new PermissionManager() {
            @Override
            public List<String> setPermission() {
                List<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.READ_PHONE_STATE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissions.add(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
                }
                return permissions;
            }
        };
        boolean granted = permission.checkAndRequestPermissions(this);
        if (granted) {
            runRdMute();
        }

    }

    //Permission result handling
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 9999 is the request made by the calendar button. Only the READ_CALENDAR entry is
        // looked at, by walking the parallel permissions and grantResults arrays, and a grant
        // repeats the calendar enabling steps and sends the calendar widget update.
        if (requestCode == 9999){
            for(int i = 0; i < permissions.length; i++ ){
                if (permissions[i].equals(Manifest.permission.READ_CALENDAR)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Helper.putPrefBoolean(mContext, Constants.PREF_NAME_CALENDAR_MODE_ENABLED, true);
                        calendarModeButton.setImageResource(R.drawable.ic_calendar_mode_108);
                        mProgressBarCalendarMode.setMax(100);
                        mProgressBarCalendarMode.setProgress(100);


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Util.addCalendarModeMutes(mContext);
                            Util.scheduleCalendarModeJob(mContext);
                        } else {
                            List<Class<? extends Service>> servicesToStart = new ArrayList<>();
                            servicesToStart.add(RdMuteCalendarModeService.class);
                            EventBus.getDefault().post(new StartFeatureMessage(mContext, "CALENDAR MODE BUTTON", servicesToStart, null));
                        }

                        //update Calendar Widget UI
                        Intent calendarModeWidgetIntent = new Intent("com.lannotec.rdmute.CALENDAR_MODE_WIDGET_UPDATE");
                        sendBroadcast(calendarModeWidgetIntent);

                    }
                }
            }
        }

        // This check runs for every request code, the calendar one included: any negative result
        // (PERMISSION_DENIED is -1) shows the denial dialog and stops. An empty results array, as
        // with an interrupted request, has nothing to reject and goes straight on to runRdMute.
        for (int grantResult : grantResults) {
            if (grantResult < 0) {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.msg_permission_required_title)
                        .setMessage(R.string.msg_permission_required_denied_body)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return;
            }
        }
        // A successful calendar grant reaches here too, so it also repeats the Do Not Disturb
        // access check and setupButtons.
        runRdMute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(mContext, SettingsActivity.class));
        }

        // Returns true for every item, including ones it does not act on.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here refreshes the controls after returning from settings or another screen,
        // and restarts the countdown that onPause stopped if a timer is still running.
        setupButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the once-per-second ticks while the screen is not in front; setupButtons in
        // onResume posts them again.
        mHandler.removeCallbacks(timerMuteCounter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop; EventBus refuses to register the
        // same subscriber twice, so the pair must stay balanced.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    //Updates the timer mode progress and remaining time every second while the timer runs
    Runnable timerMuteCounter = new Runnable() {
        @Override
        public void run() {
            // Remaining time is the stored start time plus the configured duration minus now, and
            // progress is that remaining share of the duration in percent: duration 600000, start
            // 1000000 and now 1300000 give finish 1600000, 300000 left and progress 50.
            long muteTimerTimeMillis = Long.parseLong(Helper.getPrefString(mContext, Constants.PREF_NAME_MUTE_TIMER_MILLIS, Long.toString(Constants.MUTE_TIMER_MILLIS_DEFAULT)));
            long timerModeFinishTimeInMillis = Helper.getPrefLong(mContext, Constants.PREF_NAME_TIMER_MODE_START_TIME, 0L) + muteTimerTimeMillis;
            long timerModeLeftInMillis = timerModeFinishTimeInMillis - System.currentTimeMillis();
            int progress = (int) (((float) timerModeLeftInMillis / muteTimerTimeMillis) * 100);
            // Once the finish time has passed, the runnable neither updates the views nor reposts,
            // which ends the loop; the bar and label are reset in onMessage when an inactive
            // TimerMuteMessage arrives.
            if(System.currentTimeMillis() < timerModeFinishTimeInMillis) {
                mProgressBarTimer.setProgress(progress);
                timerMuteButton.setText(Helper.millisecondsToFormatedString(mContext, timerModeLeftInMillis));

                //Call for next iteration
                mHandler.removeCallbacks(this);
                // Because the pending copies were removed just before, a runnable posted more than
                // once, by setupButtons and by onMessage, still has only one queued tick after
                // each run.
                mHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Runs on the main thread so it can touch views. With an Object parameter it receives every
     * event EventBus posts under its default event inheritance, hence the exact class check, which
     * also excludes subclasses of TimerMuteMessage.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Object message) {
        if (Objects.equals(message.getClass(), TimerMuteMessage.class)) {
            // An inactive timer stops the ticks and restores the full configured duration as the
            // button text with an empty bar; an active one sets the max and starts the countdown.
            if (!((TimerMuteMessage)message).isActive) {

                long muteTimerTimeMillis = Long.parseLong(Helper.getPrefString(mContext, Constants.PREF_NAME_MUTE_TIMER_MILLIS, Long.toString(Constants.MUTE_TIMER_MILLIS_DEFAULT)));
                mHandler.removeCallbacks(timerMuteCounter);
                mProgressBarTimer.setProgress(0);
                timerMuteButton.setText(Helper.millisecondsToFormatedString(mContext, muteTimerTimeMillis));
            } else {
                mProgressBarTimer.setMax(100);
                mHandler.post(timerMuteCounter);
            }
        }
    }

}
