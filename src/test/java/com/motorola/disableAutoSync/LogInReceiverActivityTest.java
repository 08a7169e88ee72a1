/*
 * Drives LogInReceiverActivity directly with an intent holding the account under "googleAccount",
 * and checks what each answer to its alert does to calendar and notes auto-sync. The positive
 * button and leaving with Home both finish the activity and later turn both settings off. The
 * tests never idle the main looper while waiting, so that work runs elsewhere and is polled in
 * real time. The negative button finishes with both left on; Back neither dismisses nor finishes,
 * and an intent without the extra shows no dialog.
 */
package com.motorola.disableAutoSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogInReceiverActivityTest {

    private static final String CALENDAR = "com.android.calendar";
    private static final String NOTES = "com.moxier.eas.providers.notes";

    private final Account account = new Account("user@gmail.com", "com.google");
    private ActivityController<LogInReceiverActivity> controller;

    @Before
    public void autoSyncOn() {
        // Calendar starts unsyncable; after the positive button the test expects it still at 0
        // while notes reads 1.
        ContentResolver.setIsSyncable(account, CALENDAR, 0);
        ContentResolver.setSyncAutomatically(account, CALENDAR, true);
        ContentResolver.setSyncAutomatically(account, NOTES, true);
    }

    /**
     * Stores the controller as a side effect so tests can reach the activity afterwards; returns
     * the most recently shown alert dialog.
     */
    private AlertDialog showPrompt() {
        Intent intent = new Intent().putExtra("googleAccount", account);
        controller = Robolectric.buildActivity(LogInReceiverActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int which) {
        // The main looper is idled after the click so that the button handler and the finish it
        // triggers have run before the assertions.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits out the activity's 3 s pause for both settings to go off. */
    private boolean autoSyncTurnsOff() throws InterruptedException {
        // Polls at most 100 times with 100 ms sleeps, about 10 s of real time, returning true as
        // soon as both settings read off and false if they never do.
        for (int i = 0; i < 100; i++) {
            if (!ContentResolver.getSyncAutomatically(account, CALENDAR)
                    && !ContentResolver.getSyncAutomatically(account, NOTES)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void positiveButtonTurnsAutoSyncOff() throws InterruptedException {
        AlertDialog dialog = showPrompt();
        LogInReceiverActivity activity = controller.get();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.alert_title_google),
                shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.config_sync_options_google),
                shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.alert_negative_button),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertTrue(autoSyncTurnsOff());
        assertEquals(0, ContentResolver.getIsSyncable(account, CALENDAR));
        assertEquals(1, ContentResolver.getIsSyncable(account, NOTES));
    }

    @Test
    public void negativeButtonKeepsAutoSync() throws InterruptedException {
        click(showPrompt(), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(controller.get().isFinishing());
        // Sleeps past the 3 s pause so a late switch-off would have shown up.
        Thread.sleep(3500);
        assertTrue(ContentResolver.getSyncAutomatically(account, CALENDAR));
        assertTrue(ContentResolver.getSyncAutomatically(account, NOTES));
    }

    @Test
    public void homeBeforeAnsweringTurnsAutoSyncOff() throws InterruptedException {
        showPrompt();
        // Home is played as userLeaving followed by pause; the activity treats it like the
        // positive answer.
        controller.userLeaving().pause();

        assertTrue(controller.get().isFinishing());
        assertTrue(autoSyncTurnsOff());
    }

    @Test
    public void backKeepsThePromptAndNoExtrasShowsNone() {
        AlertDialog dialog = showPrompt();
        // Back is sent to the dialog itself as a down and up pair; the dialog stays shown and the
        // activity keeps running.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertFalse(controller.get().isFinishing());

        // Clears the recorded latest dialog so the null below proves the activity without extras
        // showed none.
        ShadowDialog.reset();
        Robolectric.buildActivity(LogInReceiverActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
