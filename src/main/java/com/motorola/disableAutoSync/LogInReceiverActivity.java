/*
 * Shows a non-cancelable dialog asking whether to turn off automatic sync for the account passed
 * in the launching intent. The positive button, or leaving through Home before choosing, runs
 * disableAutoSync, which on a background thread turns off auto-sync for each authority in the
 * data_services_list array. The negative button leaves settings untouched. mHasCompletedActions
 * and mHomeKeyPressed are shared between the button handlers, onUserLeaveHint and onPause to make
 * sure a choice is acted on once.
 */
package com.motorola.disableAutoSync;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

/**
 * LogInReceiverActivity class makes provision to take input from user to
 * enable/disable automatic Sync
 */
public class LogInReceiverActivity extends Activity {

    private final String TAG = "DisableAutoSync";
    /**
     * Delay in milliseconds the worker thread waits before changing sync settings.
     */
    private final int THREAD_SLEEP_TIME = 3000;

    private Context mContext;
    private Account mGoogleAccount;

    /**
     * Set by either button so that the onPause caused by finish does not disable sync again.
     */
    private boolean mHasCompletedActions = false;
    /**
     * Set only by onUserLeaveHint; onPause acts only when this is true and no choice was made.
     */
    private boolean mHomeKeyPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_disable_auto_sync);

        mContext = this;

        Intent intent = getIntent();
        // Without extras no dialog is shown and the activity stays on its layout.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        manageSyncSettings(extras);
    }

    // Disables hard buttons BACK, MENU and SEARCH and does not
    // allow any action with these buttons
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so Back cannot close the activity; false leaves other
        // keys unhandled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // onUserLeaveHint runs when the user sends the activity to the background, for example
        // with Home, and before onPause.
        if (!mHasCompletedActions) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Home key pressed.");
            }
            mHomeKeyPressed = true;
        }
        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving through Home before answering is treated like the positive button: sync is
        // disabled and the activity finishes.
        if (!mHasCompletedActions && mHomeKeyPressed) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPause if condition is true.");
            }
            disableAutoSync();
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called for the id passed to showDialog; the id is not checked, so this is the only
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The dialog holds key focus, so the activity's onKeyDown would not see these keys; they
        // are blocked here as well.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;
                    default:
                        return false;
                }
            }
        });

        builder.setNegativeButton(R.string.alert_negative_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface thisdialog, int which) {
                        thisdialog.cancel();
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Configure Auto Sync: Do not disable auto-sync.");
                        }
                        // Set before finish so the onPause that follows does not run
                        // disableAutoSync.
                        mHasCompletedActions = true;
                        finish();
                    }
                });

        builder.setTitle(R.string.alert_title_google);
        // The dialog cannot be dismissed by Back or an outside touch, only by the two buttons.
        builder.setCancelable(false);
        builder.setMessage(R.string.config_sync_options_google);
        builder.setPositiveButton(R.string.alert_positive_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface thisdialog, int id) {
                        thisdialog.cancel();
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Configure Auto Sync: Disable auto-sync");
                        }
                        // The worker thread is started before finish and keeps running after the
                        // activity is gone.
                        disableAutoSync();
                        mHasCompletedActions = true;
                        finish();
                    }
                });
        return builder.create();
    }

    protected void manageSyncSettings(Bundle extras) {
        try {
            // If reading the extra throws, the error is logged and no dialog is shown.
            mGoogleAccount = extras.getParcelable("googleAccount");
        } catch (Exception e) {
            Log.e(TAG, "Unable to get intent extras! " + e.getMessage());
            return;
        }

        showDialog(0);
    }

    private void disableAutoSync() {
        // A separate thread keeps the sleep and provider calls off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Inside doPositiveAction()");
                }

                try {
                    Thread.sleep(THREAD_SLEEP_TIME);
                } catch (InterruptedException e) {
                    // Catch if any thread interrupts
                }

                String[] providersToDisable = getResources().getStringArray(
                        R.array.data_services_list);

                // An empty or absent list ends the thread without changing any setting.
                if (providersToDisable == null || providersToDisable.length == 0) {
                    Log.e(TAG, "Error in fetching provider list!");
                    return;
                }

                try {
                    for (String installed_authority : providersToDisable) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "will try to turn off for: " + installed_authority);
                        }

                        // Cancels any sync that is queued or running for this authority before the
                        // settings change.
                        ContentResolver.cancelSync(mGoogleAccount, installed_authority);

                        // A negative syncable state means it is not yet known; it is set to 1 so
                        // the authority is treated as syncable, then sync is cancelled again.
                        if (ContentResolver.getIsSyncable(mGoogleAccount, installed_authority) < 0) {
                            ContentResolver.setIsSyncable(mGoogleAccount, installed_authority, 1);
                            ContentResolver.cancelSync(mGoogleAccount, installed_authority);
                        }

                        // Turns automatic sync off and cancels once more so no sync started by the
                        // settings change keeps going.
                        ContentResolver.setSyncAutomatically(mGoogleAccount, installed_authority,
                                false);
                        ContentResolver.cancelSync(mGoogleAccount, installed_authority);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error while setting automatic sync to false!");
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
