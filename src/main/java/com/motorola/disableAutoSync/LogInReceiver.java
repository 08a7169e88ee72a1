/*
 * Starts DisableAutoSyncService on each broadcast it receives, but only when the prompt feature is
 * turned on by either a boolean in shared preferences or a boolean config resource.
 */
package com.motorola.disableAutoSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

public class LogInReceiver extends BroadcastReceiver {

    /**
     * Context of the current onReceive, kept so isFeatureEnabled can reach preferences and
     * resources.
     */
    private Context mContext;

    private final String TAG = "DisableAutoSync";
    private final String DISABLE_AUTO_SYNC_FEATURE_ENABLED = "prompt_to_disable_autosync";
    private final boolean IS_SHARED_PREFS_ENABLED = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // When the feature is off, nothing is started and only a debug line is logged.
        if (!isFeatureEnabled()) {

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Feature 37446 (Data Sync setting) is disabled.");
            }

        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Inside onReceive");
            }

            Intent serviceIntent = new Intent(context, DisableAutoSyncService.class);
            // Started on every broadcast; the service itself decides whether there is anything to
            // do.
            mContext.startService(serviceIntent);
        }
    }

    /**
     * Check whether the feature 37446 (Data Sync setting) is enabled in
     * shared preferences or in the configuration.
     * @return true if the feature is enabled.
     */
    private boolean isFeatureEnabled() {
        // Both sources default to false, so a missing resource (NotFoundException) leaves config
        // off; either source being true enables the feature.
        boolean disableAutoSyncFeatureEnabledInConfig = false;
        boolean disableAutoSyncFeatureEnabledInSharedPrefs = mContext.getSharedPreferences(
                "disableAutoSyncPrefs", Context.MODE_PRIVATE).getBoolean(
                DISABLE_AUTO_SYNC_FEATURE_ENABLED, false);

        Resources resources = mContext.getResources();
        try {
            disableAutoSyncFeatureEnabledInConfig = resources.getBoolean(R.bool.prompt_to_disable_autosync);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Resource value not found!");
        }

        return disableAutoSyncFeatureEnabledInSharedPrefs || disableAutoSyncFeatureEnabledInConfig;
    }
}
