/*
 * Tests note alarms from the sidebar entry, through AlarmSettingsActivity, to the scheduled
 * AlarmManager entry and what happens when it fires. Each test writes a note by answering the
 * editor page and opens the settings screen from the intent MainActivity started. Floating window
 * services are built from the intents the app started, since Robolectric does not run them by
 * itself. Before every test the device is allowed to draw overlays and every sound reports a 500
 * ms length. The note file records alarm type 1 for a time of day, 2 for minutes after start and 0
 * once cancelled, as the assertions check.
 */
package com.telmevik.floatingnotekeeper.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.telmevik.floatingnotekeeper.AppTestBase;
import com.telmevik.floatingnotekeeper.MainActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;
import com.telmevik.floatingnotekeeper.view.alarmsettings.AlarmSettingsActivity;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindow;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindowOmegaAlarmReserved;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;

public class AlarmTest extends AppTestBase {

    /**
     * Set by openAlarmSettings, so later steps can start the floating window from the same
     * activity.
     */
    private MainActivity main;

    @Before
    public void deviceCanDrawOverlaysAndPlaySound() {
        ShadowSettings.setCanDrawOverlays(true);
        // Every data source reports a 500 ms duration and no preparation delay, so sound playback
        // can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Writes a note and opens its alarm settings from the sidebar. */
    private AlarmSettingsActivity openAlarmSettings(String html) throws Exception {
        main = startMain();
        // The alarm entry first asks the page for the note's HTML. The settings intent is started
        // only after pageAnswers.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_alarm));
        pageAnswers(main.findViewById(R.id.editor), html);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AlarmSettingsActivity.class, intent).setup().get();
    }

    private void setTimeOfDayAlarm(AlarmSettingsActivity settings, int hour, int minute) {
        // The radio button picks the alarm kind before the create button opens the
        // TimePickerDialog.
        settings.findViewById(R.id.radioButtonOnSpecificTimeOfDay).performClick();
        settings.findViewById(R.id.buttonCreateAlarm).performClick();
        idle(100);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime fills in the picker, and the positive button commits the time as if the user
        // had chosen it.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void timeOfDayAlarmIsScheduledForTheNextSuchTimeAndCancelled() throws Exception {
        buyPremium();
        AlarmSettingsActivity settings = openAlarmSettings("Meeting<br>room 4");
        // The trigger is expected exactly one hour from now, even when that hour wraps past
        // midnight into the next day.
        Calendar inOneHour = Calendar.getInstance();
        inOneHour.add(Calendar.HOUR_OF_DAY, 1);
        setTimeOfDayAlarm(settings, inOneHour.get(Calendar.HOUR_OF_DAY), inOneHour.get(Calendar.MINUTE));

        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        inOneHour.set(Calendar.SECOND, 0);
        inOneHour.set(Calendar.MILLISECOND, 0);
        // Seconds and milliseconds are zeroed because the alarm fires at the start of the chosen
        // minute. Both sides are then compared at whole-second precision.
        assertEquals(inOneHour.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        assertEquals(1, SaveAndLoadUtils.loadNote(context, "Meeting.fnt").note.getAlarmType());

        settings.findViewById(R.id.buttonCancelAlarm).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Cancelling removes the scheduled alarm and stores type 0 in the note file.
        assertEquals(0, SaveAndLoadUtils.loadNote(context, "Meeting.fnt").note.getAlarmType());

        settings.findViewById(R.id.imageBtnAlarmInformation).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void firingAlertsTheRunningWindowOfTheNote() throws Exception {
        buyPremium();
        AlarmSettingsActivity settings = openAlarmSettings("Meeting");
        setTimeOfDayAlarm(settings, 9, 30);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();

        // Starting the float also goes through the page, so pageAnswers must follow the tap before
        // the service intent exists.
        main.findViewById(R.id.buttonStartFloat).performClick();
        pageAnswers(main.findViewById(R.id.editor), "Meeting");
        Intent start = shadowOf((Application) context).getNextStartedService();
        // Only create is run on the service. The test then finds the service's overlay through
        // rootOf.
        FloatingWindow window = Robolectric.buildService(FloatingWindow.class, start).create().get();

        // Sending the PendingIntent directly fires the alarm without advancing the clock.
        alarm.operation.send();
        idle(100);
        assertTrue(find(rootOf(window), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().startsWith(context.getString(R.string.floating_window_alarm))));
        // With this note's window already running, firing starts no further service.
        assertNull(shadowOf((Application) context).getNextStartedService());
    }

    @Test
    public void firingWithoutAWindowOpensTheNoteFullSizeInTheAlarmWindow() throws Exception {
        buyPremium();
        AlarmSettingsActivity settings = openAlarmSettings("Meeting");
        setTimeOfDayAlarm(settings, 9, 30);
        alarms().getNextScheduledAlarm().operation.send();
        idle(100);

        Intent start = shadowOf((Application) context).getNextStartedService();
        // With no window running, firing starts the reserved alarm window service instead.
        assertEquals(FloatingWindowOmegaAlarmReserved.class.getName(), start.getComponent().getClassName());
        FloatingWindowOmegaAlarmReserved window = Robolectric.buildService(FloatingWindowOmegaAlarmReserved.class, start).create().get();
        assertEquals("Meeting", window.currentFloatingNote.getMultilineText());
        // The reserved window holds the note's text and opens full size, with the alarm text among
        // its TextViews.
        assertTrue(window.isCurrentlyFullsize);
        assertNotNull(rootOf(window));
        assertTrue(find(rootOf(window), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().startsWith(context.getString(R.string.floating_window_alarm))));
    }

    @Test
    public void minutesAfterStartAlarmIsScheduledWhenTheWindowStarts() throws Exception {
        buyPremium();
        AlarmSettingsActivity settings = openAlarmSettings("Tea");
        settings.findViewById(R.id.radioButtonMinutesAfterNoteStart).performClick();
        settings.findViewById(R.id.buttonCreateAlarm).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The first NumberPicker in the dialog's custom view holds the minutes, and it is set to
        // 5.
        find(dialog.getCustomView(), NumberPicker.class).get(0).setValue(5);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Nothing is scheduled yet for this kind of alarm, but the note file already records type
        // 2.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(2, SaveAndLoadUtils.loadNote(context, "Tea.fnt").note.getAlarmType());

        // Wall time taken before the tap. The trigger must fall about 5 minutes (300000 ms) after
        // it, within 60000 ms either way.
        long before = System.currentTimeMillis();
        main.findViewById(R.id.buttonStartFloat).performClick();
        pageAnswers(main.findViewById(R.id.editor), "Tea");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 5 * 60_000) < 60_000);
    }
}
