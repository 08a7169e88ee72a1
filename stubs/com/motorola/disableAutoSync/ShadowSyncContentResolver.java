/*
 * Stand-in, for tests under Robolectric only: the sync-status listeners of Android's content
 * service, which Robolectric 4.18.1 lacks. It keeps each listener with its mask and calls those
 * that watch settings when an automatic-sync setting is set. Named in robolectric.properties.
 */
package com.motorola.disableAutoSync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowSyncContentResolver extends ShadowContentResolver {

    /** Each handle given out is the listener's own entry. */
    private static final Set<Listener> sListeners = new LinkedHashSet<>();

    private static class Listener {
        final int mask;
        final SyncStatusObserver observer;

        Listener(int mask, SyncStatusObserver observer) {
            this.mask = mask;
            this.observer = observer;
        }
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        // A null callback is stored here and fails only once a setting is set, unlike Android,
        // which throws IllegalArgumentException at once.
        Listener handle = new Listener(mask, callback);
        sListeners.add(handle);
        return handle;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        sListeners.remove(handle);
    }

    @Implementation
    protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        // A copy, since a listener may remove itself while it is called.
        for (Listener listener : new ArrayList<>(sListeners)) {
            if ((listener.mask & ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) != 0) {
                listener.observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
            }
        }
    }

    /** Robolectric resets no state of a shadow named in robolectric.properties: tests call this. */
    public static void resetListeners() {
        sListeners.clear();
    }
}
