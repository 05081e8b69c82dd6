/*
 * Robolectric tests of the wake-up alarm receivers, driven only through intents and the main
 * looper. Alarms are stored with AlarmScheduler and checked with AlarmStore; WakeAlarmReceiver is
 * expected to drop the stored alarm, hold the wake lock "wakeup_alarm:wake", and hand the id on
 * through the broadcast "wakeup_alarm.ALARM", releasing the lock when the app's receivers finish
 * or after sixty seconds. WakeBootReceiver is expected to rearm stored future alarms on boot and
 * drop ones already passed. AppAlarmReceiver records what the app side sees at the moment of
 * hand-on.
 */
package com.dorririx.wakeup_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import scheduling.AlarmScheduler;
import scheduling.AlarmStore;

/**
 * Robolectric gives each test a fresh application, so the alarm store starts empty in every test.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Trigger times are set relative to this, so "future" and "passed" hold whenever the test
     * runs.
     */
    private final long now = System.currentTimeMillis();

    /** The app's own receiver of handed-on alarms: records each id and whether the wake lock was held then. */
    private static final class AppAlarmReceiver extends BroadcastReceiver {
        final List<Integer> ids = new ArrayList<>();
        final List<Boolean> wakeLockHeld = new ArrayList<>();
        /**
         * goAsync leaves the ordered broadcast unfinished, so its completion never runs and only
         * the sixty-second fallback can release the wake lock.
         */
        boolean holdBroadcast;

        @Override
        public void onReceive(Context context, Intent intent) {
            ids.add(intent.getIntExtra("wakeup_alarm.id", -1));
            // Records the lock state at receive time, which shows the alarm is handed on while the
            // lock is still held.
            wakeLockHeld.add(ShadowPowerManager.getLatestWakeLock().isHeld());
            if (holdBroadcast) goAsync();
        }
    }

    private AppAlarmReceiver registerAppReceiver() {
        AppAlarmReceiver receiver = new AppAlarmReceiver();
        // Not exported is enough because the hand-on broadcast is limited to the app's package.
        app.registerReceiver(receiver, new IntentFilter("wakeup_alarm.ALARM"), Context.RECEIVER_NOT_EXPORTED);
        return receiver;
    }

    private void deliverAlarm(Intent intent) {
        // setClass aims the intent at WakeAlarmReceiver; idling the main looper runs the hand-on
        // and the ordered broadcast's completion posted there.
        app.sendBroadcast(intent.setClass(app, WakeAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmDropsStoredAlarmAndIsHandedOnUnderAWakeLock() {
        // Stored first, so the test can show that delivering alarm 5 removes it.
        AlarmScheduler.schedule(app, 5, now + 60_000);
        AppAlarmReceiver receiver = registerAppReceiver();

        deliverAlarm(new Intent().putExtra("wakeup_alarm.id", 5));

        assertFalse(AlarmStore.getAll(app).containsKey(5));
        assertEquals(List.of(5), receiver.ids);
        assertEquals(List.of(true), receiver.wakeLockHeld);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("wakeup_alarm:wake", shadowOf(wakeLock).getTag());
        // Released once the app receiver returned, since the ordered broadcast then completed and
        // ran the finish step.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void alarmWithoutIdChangesNothing() {
        AlarmScheduler.schedule(app, 5, now + 60_000);
        AppAlarmReceiver receiver = registerAppReceiver();

        // With no id extra the store keeps alarm 5, nothing is handed on, and no wake lock is ever
        // created.
        deliverAlarm(new Intent());

        assertEquals(Map.of(5, now + 60_000), AlarmStore.getAll(app));
        assertTrue(receiver.ids.isEmpty());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void unfinishedHandlingIsEndedAfterSixtySeconds() {
        AppAlarmReceiver receiver = registerAppReceiver();
        receiver.holdBroadcast = true;

        deliverAlarm(new Intent().putExtra("wakeup_alarm.id", 9));
        // At 59 of the 60 seconds the lock is still held and nothing is logged; one more second
        // runs the fallback, which logs "alarm 9 timed out" and releases the lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));

        assertEquals(List.of(9), receiver.ids);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(ShadowLog.getLogsForTag("WakeAlarm").isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("alarm 9 timed out", ShadowLog.getLogsForTag("WakeAlarm").get(0).msg);
    }

    @Test
    public void bootRearmsFutureAlarmsAndDropsPassedOnes() {
        // One alarm an hour ahead and one a second in the past.
        long future = now + 3_600_000;
        AlarmScheduler.schedule(app, 1, future);
        AlarmScheduler.schedule(app, 2, now - 1_000);

        // A time change leaves both stored alarms as they were.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setClass(app, WakeBootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of(1, future, 2, now - 1_000), AlarmStore.getAll(app));

        // A reboot clears every armed alarm.
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // Cancelling each armed alarm ensures that any alarm found afterwards was armed by the
        // boot receiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Alarm 2 was dropped because its time had passed; alarm 1 is kept.
        assertEquals(Map.of(1, future), AlarmStore.getAll(app));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        // Exactly one alarm is armed, and it matches what AlarmScheduler.schedule sets: RTC_WAKEUP
        // at the future time, sent to WakeAlarmReceiver with id 1.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        assertEquals(future, alarms.get(0).triggerAtTime);
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(WakeAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(1, fired.getIntExtra("wakeup_alarm.id", -1));
    }
}
