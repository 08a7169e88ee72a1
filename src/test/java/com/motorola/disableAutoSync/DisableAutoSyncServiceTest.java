/*
 * Exercises DisableAutoSyncService under Robolectric. A login-accounts-changed broadcast must
 * start the service. With the single Google account, the service waits for both calendar and notes
 * auto-sync to be on, then launches LogInReceiverActivity with the account and stops itself. Other
 * cases stop at once: with two accounts, or for an account already seen. Removing every account
 * resets that. Accounts live in Robolectric's shadow account manager, and setting changes reach
 * the service through ShadowSyncContentResolver, whose static listener set must be emptied after
 * each test.
 */
package com.motorola.disableAutoSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;

/** The app from its start: Android's and the user's part are played here, all else is the app's. */
@RunWith(RobolectricTestRunner.class)
public class DisableAutoSyncServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAccountManager accounts = shadowOf(AccountManager.get(app));
    private final Account account = new Account("user@gmail.com", "com.google");

    @After
    public void forgetListeners() {
        // Without this, listeners a service registered in one test would stay in the stub's static
        // set and be called when a later test changes a setting.
        ShadowSyncContentResolver.resetListeners();
    }

    /**
     * Runs onCreate and a single onStartCommand with start id 1 on a new instance, returning it so
     * the test can ask whether it called stopSelf.
     */
    private DisableAutoSyncService start(Intent intent) {
        return Robolectric.buildService(DisableAutoSyncService.class, intent).create()
                .startCommand(0, 1).get();
    }

    /**
     * Moves the main looper's clock forward and runs any delayed work falling due within that
     * span; the service's wait is timed on this clock.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startsFromTheBroadcastToThePrompt() {
        accounts.addAccount(account);
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DisableAutoSyncService.class.getName(), started.getComponent().getClassName());
        DisableAutoSyncService service = start(started);

        // Calendar alone starts nothing even after 3000 ms; the prompt depends on both settings
        // being on.
        ContentResolver.setSyncAutomatically(account, "com.android.calendar", true);
        idleFor(3000);
        assertNull(shadowOf(app).getNextStartedActivity());

        ContentResolver.setSyncAutomatically(account, "com.moxier.eas.providers.notes", true);
        // Once notes goes on too, nothing starts at 1999 ms and the prompt starts at exactly 2000
        // ms, so the service waits 2 s after the second setting.
        idleFor(1999);
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(1);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(account, prompt.getParcelableExtra("googleAccount"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The intent the service built is enough for the activity to show its dialog.
        Robolectric.buildActivity(LogInReceiverActivity.class, prompt).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anotherStartWhileWaitingKeepsTheService() {
        accounts.addAccount(account);
        // Two starts, ids 1 and 2, arrive before any setting changes; the second must not stop the
        // waiting service, which still prompts once 2000 ms after both settings are on.
        DisableAutoSyncService service = Robolectric.buildService(DisableAutoSyncService.class)
                .create().startCommand(0, 1).startCommand(0, 2).get();
        assertFalse(shadowOf(service).isStoppedBySelf());

        ContentResolver.setSyncAutomatically(account, "com.android.calendar", true);
        ContentResolver.setSyncAutomatically(account, "com.moxier.eas.providers.notes", true);
        idleFor(2000);
        assertEquals(account, shadowOf(app).getNextStartedActivity().getParcelableExtra("googleAccount"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void secondOrHandledAccountStopsAtOnce() {
        Account other = new Account("other@gmail.com", "com.google");
        accounts.addAccount(account);
        accounts.addAccount(other);
        // With two accounts the service stops at once, and nothing it left behind launches a
        // prompt 3000 ms later.
        assertTrue(shadowOf(start(null)).isStoppedBySelf());
        ContentResolver.setSyncAutomatically(account, "com.android.calendar", true);
        ContentResolver.setSyncAutomatically(account, "com.moxier.eas.providers.notes", true);
        idleFor(3000);
        assertNull(shadowOf(app).getNextStartedActivity());

        AccountManager.get(app).removeAccountExplicitly(other);
        // With one account again the first start waits, while a second start for the same account
        // stops at once.
        assertFalse(shadowOf(start(null)).isStoppedBySelf());
        assertTrue(shadowOf(start(null)).isStoppedBySelf());
    }

    @Test
    public void noAccountClearsTheHandledFlag() {
        accounts.addAccount(account);
        start(null);
        AccountManager.get(app).removeAccountExplicitly(account);
        // With no account the service stops, and re-adding the same account then makes the next
        // start wait again.
        assertTrue(shadowOf(start(null)).isStoppedBySelf());

        accounts.addAccount(account);
        assertFalse(shadowOf(start(null)).isStoppedBySelf());
    }
}
