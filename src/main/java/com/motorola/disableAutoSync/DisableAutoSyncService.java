/*
 * Starts a one-time prompt flow for the first account of type "com.google". Each start calls
 * checkModification, which counts accounts of that type and keeps a "handled" flag in shared
 * preferences. When exactly one account exists and is not yet handled, the service records it,
 * sets the flag and registers a sync-settings observer. Once auto-sync is on for both the calendar
 * and notes authorities of that account, the observer unregisters itself and DelayHandler launches
 * LogInReceiverActivity after mHandlerSleepTime milliseconds, then stops the service.
 */
package com.motorola.disableAutoSync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class DisableAutoSyncService extends Service {

    /**
     * Set to the service itself in onCreate and used for account, preference and activity calls.
     */
    private Context mContext;
    /**
     * Created during field initialisation with the no-argument Handler constructor, so it runs on
     * the looper of the thread that builds the service.
     */
    private DelayHandler mDelayHandler = new DelayHandler();
    /**
     * Assigned only in checkModification when the single account is first seen; read by the
     * observer and by launchActivity.
     */
    private Account mGoogleAccount;
    private SharedPreferences mSharedPrefs;
    private SharedPreferences.Editor mPrefsEditor;
    /**
     * Handle from addStatusChangeListener; null until an account is added, and used to unregister
     * the observer.
     */
    private Object mSyncObserverHandle;

    private final String CALENDAR_PROVIDER = "com.android.calendar";
    private final String NOTES_PROVIDER = "com.moxier.eas.providers.notes";

    /**
     * Key in "disableAutoSyncPrefs" recording that the current single account has already been
     * handled.
     */
    private final String FIRST_ACCOUNT_HANDLED = "isFirstAccountHandled";

    /**
     * Return codes of checkModification, switched on in onStartCommand.
     */
    private final int ACCOUNT_ADDED = +1;
    private final int NO_MODIFICATION = -1;
    /**
     * Delay in milliseconds between both authorities turning on and the activity launch.
     */
    private int mHandlerSleepTime = 2000;

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is driven only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Log.isLoggable("DisableAutoSync", Log.DEBUG)) {
            Log.d("DisableAutoSync", "Service started");
        }
        // NO_MODIFICATION stops the service at once, unless it still waits for the handled account.
        // ACCOUNT_ADDED keeps it running until DelayHandler stops it.
        int modifiedHow = checkModification(mContext);
        switch (modifiedHow) {
            case NO_MODIFICATION:
                if (Log.isLoggable("DisableAutoSync", Log.DEBUG)) {
                    Log.d("DisableAutoSync",
                            "No modification detected to accounts we are concerned with.");
                }
                if (mSyncObserverHandle == null || !isFirstGoogleAccountHandledYet()) {
                    stopSelf();
                }
                break;

            case ACCOUNT_ADDED:
                if (Log.isLoggable("DisableAutoSync", Log.DEBUG)) {
                    Log.d("DisableAutoSync", "Account Added");
                }
                // Listens to settings changes only, so the observer fires when auto-sync toggles
                // change, not on sync progress.
                mSyncObserverHandle = ContentResolver.addStatusChangeListener(
                        ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, syncStatusObserver);
                break;
        }
        // If the process is killed, the service is not restarted with this intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // onStartCommand always runs after onCreate, so mContext is set before checkModification
        // uses it.
        mContext = this;
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable("DisableAutoSync", Log.DEBUG)) {
            Log.d("DisableAutoSync", "Service being destroyed!");
        }
        if (mSyncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
        }
        super.onDestroy();
    }

    private SyncStatusObserver syncStatusObserver = new SyncStatusObserver() {

        @Override
        public void onStatusChanged(int which) {
            boolean calendarSyncStatus = ContentResolver.getSyncAutomatically(mGoogleAccount,
                    CALENDAR_PROVIDER);
            boolean notesSyncStatus = ContentResolver.getSyncAutomatically(mGoogleAccount,
                    NOTES_PROVIDER);
            // Both must be on before anything happens; with calendar on and notes off the observer
            // stays registered and waits for the next change.
            if (calendarSyncStatus && notesSyncStatus) {
                if (Log.isLoggable("DisableAutoSync", Log.DEBUG)) {
                    Log.d("DisableAutoSync", mGoogleAccount.name + " : " + CALENDAR_PROVIDER + " and "
                            + NOTES_PROVIDER + " : are both TRUE.");
                }
                // Later toggles no longer call back, and sleep drops any pending message, so only
                // one launch is queued.
                ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
                mDelayHandler.sleep(mHandlerSleepTime);
            }
        }
    };

    /**
     * Method to start activity
     */
    private void launchActivity() {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
        // context; the account goes as the Parcelable extra "googleAccount" that
        // manageSyncSettings reads.
        Intent intent = new Intent();
        intent.setClass(mContext, LogInReceiverActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("googleAccount", mGoogleAccount);
        mContext.startActivity(intent);
    }

    /**
     * Check whether the first Google account has been added
     * @param context
     * @return ACCOUNT_ADDED if the first Google account is added and not yet
     *         handled, otherwise NO_MODIFICATION
     */
    private int checkModification(Context context) {
        // With more than one account the flag is left as is; with exactly one and the flag unset
        // it returns ACCOUNT_ADDED; with zero it clears the flag. For example, a count of 1 with
        // the flag already true returns NO_MODIFICATION.
        AccountManager accountManager = AccountManager.get(context);
        if (Log.isLoggable("DisableAutoSync", Log.DEBUG)) {
            Log.d("DisableAutoSync", "Starting checkModification");
        }
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts.length > 1) {
            if (Log.isLoggable("DisableAutoSync", Log.DEBUG)) {
                Log.d("DisableAutoSync",
                        "Not the first Google account created. No action required.");
            }
        } else if ((accounts.length == 1) && !isFirstGoogleAccountHandledYet()) {
            mGoogleAccount = accounts[0];
            setFirstGoogleAccountHandled(true);
            return ACCOUNT_ADDED;
        } else if (accounts.length == 0) {
            // Clearing the flag means that if the only account is removed and another is added
            // later, the prompt flow runs again.
            setFirstGoogleAccountHandled(false);
        }
        return NO_MODIFICATION;
    }

    /**
     * Check whether isFirstGoogleAccountHandledYet flag is set true.
     */
    private boolean isFirstGoogleAccountHandledYet() {
        // Preferences are looked up on every call; a missing key reads as false, so a first run
        // counts as unhandled.
        mSharedPrefs = mContext.getSharedPreferences("disableAutoSyncPrefs",
                Context.MODE_PRIVATE);
        return mSharedPrefs.getBoolean(FIRST_ACCOUNT_HANDLED, false);
    }

    /**
     * Method to set isFirstGoogleAccountHandledYet in
     * shared preferences
     * @param value value to set isFirstGoogleAccountHandledYet
     */
    private void setFirstGoogleAccountHandled(boolean value) {
        mPrefsEditor = mContext.getSharedPreferences(
                "disableAutoSyncPrefs", Context.MODE_PRIVATE)
                .edit();
        mPrefsEditor.putBoolean(FIRST_ACCOUNT_HANDLED, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read in this process sees the new value.
        mPrefsEditor.apply();
    }

    /**
     * Handler class that calls launchActivity
     */
    class DelayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler's looper after the delay; stopping the service then triggers
            // onDestroy.
            launchActivity();
            DisableAutoSyncService.this.stopSelf();
        }

        public void sleep(long delayMillis) {
            // Dropping pending messages first restarts the delay: calls at 0 ms and 1500 ms with a
            // 2000 ms delay give one message at 3500 ms.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
}
