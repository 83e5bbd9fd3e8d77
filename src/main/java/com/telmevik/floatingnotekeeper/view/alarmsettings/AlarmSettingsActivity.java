/*
 * Activity that loads one saved note, named by the title-path extra of its launching intent, and
 * shows the note's current alarm mode. It lets the user cancel the alarm or set a new one, either
 * at a time of day or a number of minutes after the note starts. Both setters run cancelAlarm
 * first, then write the new alarm data into the note and save it with saveUpdatedNoteFile, which
 * also refreshes the shared in-memory active note. In this class only the time-of-day mode
 * registers an AlarmManager alarm; the minutes mode only stores its value in the note. The static
 * _createSheduledAlarm and _cancelAlarm helpers build the same broadcast intent to
 * AlertWakeupReceiver with the note's channel integer as request code, so a later cancel refers to
 * the alarm an earlier schedule created.
 */
package com.telmevik.floatingnotekeeper.view.alarmsettings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Duration;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.telmevik.floatingnotekeeper.MyAppCompatActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.alarm.AlertWakeupReceiver;
import com.telmevik.floatingnotekeeper.alarm.TimePickerFragment;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.appdata.FloatingNote;
import com.telmevik.floatingnotekeeper.persistentdatautils.KVFloatingNote;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;
import com.telmevik.floatingnotekeeper.utils.CReturn;
import com.telmevik.floatingnotekeeper.utils.CommonUtils;
import com.telmevik.floatingnotekeeper.utils.GenericJsonConversionUnMarshaller;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Allows alarm configuration for the current note. A alarm can either be: <br>
 * - Specific time for note <br>
 * - minutes after note starts <br>
 *
 */
public class AlarmSettingsActivity
		extends MyAppCompatActivity implements TimePickerDialog.OnTimeSetListener {


	/**
	 * Extra key the launcher must set; its value is the saved note's file path/title, used both as
	 * the load key and as the save key.
	 */
	public static final String INTENT_EXTRA_FLOATING_NOTE_TITLE_PATH = "floatingNoteSavedPathTitle";
	/**
	 * Placeholder only; onCreate throws before loading if the extra is missing, so this value is
	 * never used to load a note.
	 */
	private String currentlyEditedFloatingNoteFilePathTitleName = "<?>";
	/**
	 * Loaded once in onCreate and shared by every listener; alarm changes mutate it in place and
	 * then save it again.
	 */
	private KVFloatingNote currentlyEditedFloatingNote;
	private TextView textViewNoteInfoTitle;
	private TextView textViewAlarmSheduleInfo;
	private RadioButton radioButtonMinutesAfterNoteStart;
	private RadioButton radioButtonOnSpecificTimeOfDay;
	private Button buttonCloseViewDone;
	private Button buttonCreateAlarm;
	private Button buttonCancelAlarm;
	private ImageView imageViewAlarmOnOff;
	private ImageButton imageBtnAlarmInformation;

	/**
	 * Keys of the string extras attached to the alarm broadcast intent: the channel as text, the
	 * note's ID and its title-path key.
	 */
	public static final String ALARM_INTENT_EXTRAS_KEY_CHANNEL_ID = "alarmChannelId";
	public static final String ALARM_INTENT_EXTRAS_KEY_NOTE_UID = "floatingNoteUid";
	public static final String ALARM_INTENT_EXTRAS_KEY_NOTE_TITLEPATHKEY = "floatingNoteTitlePathKey";
	/**
	 * Bounds of the minutes picker; wrapping is turned off, so the wheel stops at 1 and 1440.
	 */
	private static final int MIN_ALARM_MINUTES = 1;
	private static final int MAX_ALARM_MINUTES = 1440; // 1440 min = 24 hours
	private static final int DEFAULT_ALARM_SUGGESTION_MINUTES = 30; // minutes

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// A missing title-path extra is treated as fatal: an Error is thrown before any layout is
		// set.
		if (getIntent().getStringExtra(INTENT_EXTRA_FLOATING_NOTE_TITLE_PATH) != null) {
			currentlyEditedFloatingNoteFilePathTitleName = getIntent().getStringExtra(INTENT_EXTRA_FLOATING_NOTE_TITLE_PATH);
		} else {
			System.err.println("programmatic error, " + INTENT_EXTRA_FLOATING_NOTE_TITLE_PATH + " shouldn't be null here! (AlarmSettingsActivity)");
			throw new Error("programmatic error, " + INTENT_EXTRA_FLOATING_NOTE_TITLE_PATH + " shouldn't be null here! (AlarmSettingsActivity)");
		}

		setContentView(R.layout.content_alarm_settings);

		//get views
		textViewNoteInfoTitle = findViewById(R.id.textViewNoteInfoTitle);
		textViewAlarmSheduleInfo = findViewById(R.id.textViewAlarmSheduleInfo);
		radioButtonMinutesAfterNoteStart = findViewById(R.id.radioButtonMinutesAfterNoteStart);
		radioButtonOnSpecificTimeOfDay = findViewById(R.id.radioButtonOnSpecificTimeOfDay);
		buttonCloseViewDone = findViewById(R.id.buttonCloseViewDone);
		buttonCreateAlarm = findViewById(R.id.buttonCreateAlarm);
		buttonCancelAlarm = findViewById(R.id.buttonCancelAlarm);
		imageViewAlarmOnOff = findViewById(R.id.imageViewAlarmOnOff);
		imageBtnAlarmInformation = findViewById(R.id.imageBtnAlarmInformation);
		//get data for display
		String noteTitle = currentlyEditedFloatingNoteFilePathTitleName;
		// Extensions are stripped for display only, and replace removes every occurrence (for
		// example "a.txt.fnt" shows as "a"). The unmodified name is still used for loading and
		// saving.
		noteTitle = noteTitle.replace(".fnt", "").replace(".txt", "");
		textViewNoteInfoTitle.setText(noteTitle);
		//load note to extract settings, if exists
		try {
			// Any failure while loading is rethrown as an Error, so the rest of onCreate never
			// runs with a null note.
			currentlyEditedFloatingNote = SaveAndLoadUtils.loadNote(this, currentlyEditedFloatingNoteFilePathTitleName);
			System.out.println("Loaded note for alarm: " + currentlyEditedFloatingNote.key + "\n---\n" + new GenericJsonConversionUnMarshaller().setT(currentlyEditedFloatingNote.note).ObjectToString() + " \n---\n");
		} catch (Exception e) {
			e.printStackTrace();
			throw new Error("programmatic error,  unable to load note "
					+ currentlyEditedFloatingNoteFilePathTitleName
					+ " in AlarmSettingsActivity" + ", " + e.getMessage());
		}

		//load current Alarm settings from loaded note (1 = specific time, 2 = minutes after note start)
		switch (currentlyEditedFloatingNote.note.getAlarmType()) {
			// Any other alarm type, including off, matches no case and leaves the radio buttons,
			// icon and info text as the layout defines them.
			case FloatingNote.ALARM_SHEDULED_FOR_SPECIFIC_TIME_OF_DAY:
				radioButtonMinutesAfterNoteStart.setChecked(false);
				radioButtonOnSpecificTimeOfDay.setChecked(true);
				imageViewAlarmOnOff.setImageResource(R.drawable.ic_clock_alarm);
				textViewAlarmSheduleInfo.setText(getAlarmInfoTextForMode(FloatingNote.ALARM_SHEDULED_FOR_SPECIFIC_TIME_OF_DAY, currentlyEditedFloatingNote.note.getCalendar()));
				break;
			case FloatingNote.ALARM_WHEN_NOTE_STARTS_AFTER_X_MINUTES:
				radioButtonMinutesAfterNoteStart.setChecked(true);
				radioButtonOnSpecificTimeOfDay.setChecked(false);
				imageViewAlarmOnOff.setImageResource(R.drawable.ic_clock_alarm);
				// In minutes mode the stored minute count is shown as plain text, for example 30
				// becomes "30 " followed by the in-minutes label.
				textViewAlarmSheduleInfo.setText(getAlarmInfoTextForMode(FloatingNote.ALARM_WHEN_NOTE_STARTS_AFTER_X_MINUTES, currentlyEditedFloatingNote.note.getAlarmTimeForMinutesAfterNoteStart()));
				break;
		}

		// Shows a read-only information dialog; its single button only dismisses it.
		imageBtnAlarmInformation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String descriptionText = AlarmSettingsActivity.this.getResources().getString(R.string.lbl_alarm_information);
				String titleText = AlarmSettingsActivity.this.getResources().getString(R.string.lbl_information_title);
				String positiveActionText = AlarmSettingsActivity.this.getResources().getString(R.string.dialog_ok_btn);

				MaterialStyledDialog myDialog = new MaterialStyledDialog.Builder(AlarmSettingsActivity.this)
						.setTitle(titleText)
						.setDescription(descriptionText)
						.setStyle(Style.HEADER_WITH_ICON)
						.setIcon(R.mipmap.icon_color_circle)
						.withDialogAnimation(true, Duration.FAST)
						.setHeaderColor(R.color.colorAccent)
						.withDarkerOverlay(true)
						.setScrollable(true)
						.setPositiveText(positiveActionText)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								dialog.dismiss();
							}
						}).autoDismiss(true)
						.build();

				myDialog.show();
			}
		});


		buttonCloseViewDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmSettingsActivity.this.finish();
			}
		});

		// Cancels any system alarm for this note, marks the note's alarm off and saves it, even
		// when no alarm was set.
		buttonCancelAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmSettingsActivity.this.cancelAlarm(currentlyEditedFloatingNote);

			}
		});

		// Final reference captured by the minutes dialog's positive callback below.
		final AlarmSettingsActivity settingsActivity = this;
		// The selected radio button picks the flow; if neither is checked, the click does nothing.
		buttonCreateAlarm.setOnClickListener(new View.OnClickListener() {


			/**
			 * handle "OK" response for alarm mode
			 */
			@Override
			public void onClick(View view) {
				//handle "OK" for "on specific time of day" selected
				if (radioButtonOnSpecificTimeOfDay.isChecked()) {

					// The activity implements TimePickerDialog.OnTimeSetListener, and its
					// onTimeSet schedules the alarm for the chosen time.
					TimePickerFragment timePickerDialogfragment = new TimePickerFragment();
					timePickerDialogfragment.show(getSupportFragmentManager(), "time picker");

				}
				//handle "OK" for "minutes after note start" selected
				else if (radioButtonMinutesAfterNoteStart.isChecked()) {

					String descriptionText = AlarmSettingsActivity.this.getResources().getString(R.string.dialog_pick_alarm_minutes);
					String titleText = AlarmSettingsActivity.this.getResources().getString(R.string.dialog_pick_alarm_minutes_title);
					String positiveActionText = AlarmSettingsActivity.this.getResources().getString(R.string.dialog_ok_btn);
					String negativeActionText = AlarmSettingsActivity.this.getResources().getString(R.string.dialog_cancel_btn);
					LayoutInflater layoutInflater = AlarmSettingsActivity.this.getLayoutInflater();
					// Inflated with no parent because the dialog hosts it through setCustomView.
					final View workingView = layoutInflater.inflate(R.layout.dialogue_numberpicker_settings, null);
					final NumberPicker numberPicker = workingView.findViewById(R.id.dialog_number_picker);
					numberPicker.setMinValue(MIN_ALARM_MINUTES);
					numberPicker.setMaxValue(MAX_ALARM_MINUTES);
					numberPicker.setWrapSelectorWheel(false);
					// The picker always starts at 30 minutes, not at the value currently stored in
					// the note.
					numberPicker.setValue(DEFAULT_ALARM_SUGGESTION_MINUTES);


					MaterialStyledDialog myDialog = new MaterialStyledDialog.Builder(AlarmSettingsActivity.this)
							.setTitle(titleText)
							.setDescription(descriptionText)
							.setStyle(Style.HEADER_WITH_ICON)
							.setIcon(R.mipmap.icon_color_circle)
							.withDialogAnimation(true, Duration.FAST)
							.setHeaderColor(R.color.colorAccent)
							.withDarkerOverlay(true)
							.setScrollable(true)
							.setPositiveText(positiveActionText)
							.setNegativeText(negativeActionText)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									// The value is bounded to 1–1440 by the picker's range.
									int minutes = numberPicker.getValue();
									settingsActivity.startAlarmFromMinutesAfterNoteStart(minutes, currentlyEditedFloatingNote);

									dialog.dismiss();
								}
							})
							.onNegative(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {
									dialog.dismiss();
								}
							})
							.autoDismiss(true)
							.setCustomView(workingView)
							.build();

					myDialog.show();


				}
			}

		});

	}

	/**
	 * propagate "on time set" event form android
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Starts from the current date and time, so only hour, minute and seconds are replaced;
		// the date stays today and milliseconds keep their current value.
		Calendar new_calendar = Calendar.getInstance();
		new_calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		new_calendar.set(Calendar.MINUTE, minute);
		new_calendar.set(Calendar.SECOND, 0);


		startAlarmFromSpecificDateTimeSelection(new_calendar, currentlyEditedFloatingNote);


	}

	/**
	 * Calls android api to trigger notification AT a specific DATE TIME
	 * and also updates note
	 */
	private void startAlarmFromSpecificDateTimeSelection(Calendar new_calendar, final KVFloatingNote n) {
		//first cancel any previous alarms
		cancelAlarm(n);
		// Thread.yield is static and only a scheduling hint; it does not wait for the cancel and
		// save above to take effect.
		Thread.currentThread().yield();

		System.out.println("Method invoked : AlarmSettingsActivity.this.startAlarmFromSpecificDateTimeSelection(" + (new GenericJsonConversionUnMarshaller().setT(new_calendar).ObjectToString()) + "(calendar) , " + n.key + "(notekeypath))");


		Calendar nowTime = Calendar.getInstance();

		// A time already past today moves to tomorrow. For example, picking 07:15 at 09:00 gives
		// 07:15 tomorrow, while picking 10:00 at 09:00 stays today.
		if (new_calendar.before(nowTime)) {
			new_calendar.add(Calendar.DATE, 1);
		}

		// Uses the possibly rolled calendar, so the label reads today or tomorrow accordingly.
		updateAlarmInfoText(getAlarmInfoTextForMode(FloatingNote.ALARM_SHEDULED_FOR_SPECIFIC_TIME_OF_DAY, new_calendar), true);
		// The note is updated and saved before the system alarm is registered.
		n.note._setAlarmTimeForSpecificDateTime(new_calendar);

		saveUpdatedNoteFile(n);

		_createSheduledAlarm(new_calendar, n, this);
	}

	/**
	 * Stores an alarm X MINUTES after note start in the note
	 *
	 * @param minutesToAlarm minutes after note start
	 */
	private void startAlarmFromMinutesAfterNoteStart(int minutesToAlarm, final KVFloatingNote n) {
		//first cancel any previous alarms
		cancelAlarm(n);
		Thread.currentThread().yield();

		System.out.println("Method invoked : AlarmSettingsActivity.this.startAlarmFromMinutesAfterNoteStart(" + minutesToAlarm + "min , " + n.key + "(notekeypath))");

		// Only the info text and the note change here; no AlarmManager alarm is registered for
		// this mode in this class.
		updateAlarmInfoText(getAlarmInfoTextForMode(FloatingNote.ALARM_WHEN_NOTE_STARTS_AFTER_X_MINUTES, minutesToAlarm), true);
		n.note._setAlarmTimeForMinutesAfterNoteStart(minutesToAlarm);

		saveUpdatedNoteFile(n);

	}


	/**
	 * The note's channel integer serves both as an extra and, in the overload, as the
	 * PendingIntent request code.
	 */
	public static void _createSheduledAlarm(Calendar new_calendar, final KVFloatingNote n, Context c) {
		Map<String, String> extrasMap = new HashMap<>();
		int channel = n.note.getIDasIntegerForAlarmChannel();

		extrasMap.put(ALARM_INTENT_EXTRAS_KEY_CHANNEL_ID, "" + channel);
		extrasMap.put(ALARM_INTENT_EXTRAS_KEY_NOTE_UID, n.note.getID());
		extrasMap.put(ALARM_INTENT_EXTRAS_KEY_NOTE_TITLEPATHKEY, n.key);

		_createSheduledAlarm(new_calendar, channel, c, extrasMap);
	}

	/**
	 * Calls android api to trigger notification
	 *
	 * @param new_calendar calendar with hour and minute set to the future trigger target
	 */
	public static void _createSheduledAlarm(Calendar new_calendar, int channel, Context c, Map<String, String> extras) {

		//create android api alarm trigger/notification via intent
		AlarmManager alarmManager = (AlarmManager) c.getSystemService(ALARM_SERVICE);
		Intent alarmReceiverTriggerIntent = new Intent(c, AlertWakeupReceiver.class);
		// Null or empty extras are allowed and produce a bare intent.
		if (extras != null && !extras.isEmpty()) {
			for (Map.Entry<String, String> extra : extras.entrySet()) {
				alarmReceiverTriggerIntent.putExtra(extra.getKey(), extra.getValue());
			}
		}
		// PendingIntents match by request code and intent filter, not by extras, so any broadcast
		// intent for this receiver and channel refers to the same alarm slot.
		PendingIntent alarmTriggeredIntent = PendingIntent.getBroadcast(c, channel, alarmReceiverTriggerIntent, 0);
		// RTC_WAKEUP uses wall-clock milliseconds and wakes the device when the exact time is
		// reached.
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, new_calendar.getTimeInMillis(), alarmTriggeredIntent);
	}

	/**
	 * isAlarmOn only selects the icon; the text is shown as given.
	 */
	private void updateAlarmInfoText(String info, boolean isAlarmOn) {
		textViewAlarmSheduleInfo.setText(info);
		if (isAlarmOn == true) {
			imageViewAlarmOnOff.setImageResource(R.drawable.ic_clock_alarm);
		} else {
			imageViewAlarmOnOff.setImageResource(R.drawable.ic_clock_alarm_off);
		}
	}

	private String getAlarmInfoTextForMode(int mode) {
		return AlarmSettingsActivity.getAlarmInfoTextForMode(this, mode, null, 0);
	}

	private String getAlarmInfoTextForMode(int mode, Calendar c) {
		return AlarmSettingsActivity.getAlarmInfoTextForMode(this, mode, c, 0);
	}

	private String getAlarmInfoTextForMode(int mode, int minutesFromNow) {
		return AlarmSettingsActivity.getAlarmInfoTextForMode(this, mode, null, minutesFromNow);
	}

	/**
	 * cal is read only in time-of-day mode and minutesFromNow only in minutes mode. Time-of-day
	 * mode shows the short local time plus a today label when cal falls on the current day, and a
	 * tomorrow label for any other day. For example, 07:15 on the next day shows the tomorrow
	 * label.
	 */
	public static String getAlarmInfoTextForMode(Context c, int mode, Calendar cal, int minutesFromNow) {
		switch (mode) {
			case FloatingNote.ALARM_OFF_OR_OLD:
				return c.getResources().getString(R.string.alarm_info_off);
			case FloatingNote.ALARM_SHEDULED_FOR_SPECIFIC_TIME_OF_DAY:
				if (CommonUtils.areTwoCalendarDatesOnTheSameDay(cal, Calendar.getInstance())) {
					return DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime()) + " " + c.getResources().getString(R.string.alarm_info_at_time_today);
				} else {
					return DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime()) + " " + c.getResources().getString(R.string.alarm_info_at_time_tomorrow);
				}
			case FloatingNote.ALARM_WHEN_NOTE_STARTS_AFTER_X_MINUTES:
				return minutesFromNow + " " + c.getResources().getString(R.string.alarm_info_in_minutes);
		}
		// Unknown modes fall back to the off text.
		return c.getResources().getString(R.string.alarm_info_off);
	}

	/**
	 * cancel old alarm
	 */
	private void cancelAlarm(KVFloatingNote note) {


		// Removes the system alarm first, then shows the off state, clears the note's alarm data
		// and persists it.
		_cancelAlarm(note, this);
		updateAlarmInfoText(getAlarmInfoTextForMode(FloatingNote.ALARM_OFF_OR_OLD), false);
		note.note._setAlarmOff();
		saveUpdatedNoteFile(note);

	}

	/**
	 * Builds the same extras and channel as the create path, so the PendingIntent built for
	 * cancelling refers to the scheduled one.
	 */
	public static void _cancelAlarm(KVFloatingNote note, Context c) {
		Map<String, String> extrasMap = new HashMap<>();
		int channel = note.note.getIDasIntegerForAlarmChannel();

		extrasMap.put(ALARM_INTENT_EXTRAS_KEY_CHANNEL_ID, "" + channel);
		extrasMap.put(ALARM_INTENT_EXTRAS_KEY_NOTE_UID, note.note.getID());
		extrasMap.put(ALARM_INTENT_EXTRAS_KEY_NOTE_TITLEPATHKEY, note.key);

		_cancelAlarm(channel, c, extrasMap);
	}

	/**
	 * Call android api to cancel a scheduled alarm
	 *
	 * @param channel int alarm channel identification
	 * @param c       frontend context revference
	 * @param extras  intent extras of the scheduled alarm
	 */
	public static void _cancelAlarm(int channel, Context c, Map<String, String> extras) {
		AlarmManager alarmManager = (AlarmManager) c.getSystemService(ALARM_SERVICE);
		Intent alarmReceiverTriggerIntent = new Intent(c, AlertWakeupReceiver.class);
		if (extras != null && !extras.isEmpty()) {
			for (Map.Entry<String, String> extra : extras.entrySet()) {
				alarmReceiverTriggerIntent.putExtra(extra.getKey(), extra.getValue());
			}
		}
		PendingIntent alarmTriggeredIntent = PendingIntent.getBroadcast(c, channel, alarmReceiverTriggerIntent, 0);
		// Removes any AlarmManager alarm matching this PendingIntent; if none is scheduled,
		// nothing changes.
		alarmManager.cancel(alarmTriggeredIntent);
	}

	private void saveUpdatedNoteFile(KVFloatingNote n) {

		// The save result is only logged; a failed save does not stop the editor sync or the
		// refresh flag below.
		CReturn cr = SaveAndLoadUtils.saveNote(this, n.key, n.note);
		System.out.println("Saving note for alarm update: " + n.key + "\n result: " + cr.success + "," + cr.value + "," + cr.message + " \n---\n" + new GenericJsonConversionUnMarshaller().setT(n.note).ObjectToString() + " \n---\n");

		//update editor, if open
		if (DataSetVolatile.get().getActiveFloatingNote(true) != null
				&& DataSetVolatile.get().getActiveFloatingNote(true).getID().equals(n.note.getID())
				) {
			// When the note open in the editor has the same ID, the saved state is copied into it
			// so the editor reflects the alarm change; the shared refresh flag is set afterwards
			// in every case.
			DataSetVolatile.get().getActiveFloatingNote(true).adaptFromExistingSavedSelfSnapshot(n.note);
		}
		//mark refresh GUI
		DataSetVolatile.get().shouldCheckForRefreshLifeeditOnce();
	}


}
