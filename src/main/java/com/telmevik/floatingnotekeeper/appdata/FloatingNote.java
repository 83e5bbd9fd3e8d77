/*
 * Holds one note's data: its text, checkbox mode, five style values, a UUID id and alarm settings.
 * Style values start at the sentinel -12345 and are filled from DataSetPersistent the first time a
 * getter reads them, after which the loaded value sticks. The alarm is kept as a type constant, a
 * minute count and a JSON-encoded Calendar, and the public underscore setters change all three
 * together so they stay consistent. Turning on checkbox style outside file loading requires
 * premium, which is checked through DataSetVolatile.
 */
package com.telmevik.floatingnotekeeper.appdata;

import android.content.Context;

import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.utils.CommonUtils;
import com.telmevik.floatingnotekeeper.utils.GenericJsonConversionUnMarshaller;

import java.util.Calendar;
import java.util.UUID;

public final class FloatingNote {

    /**
     * The no-argument constructor keeps this 4, while the text constructors overwrite it with
     * CURRENT_VERS (3).
     */
    private int version = 4; // version of object
    /**
     * Every instance starts with its own random UUID; setID and adaptFromExistingSavedSelfSnapshot
     * replace it.
     */
    private String id = UUID.randomUUID().toString();
    private String multilineText = "";
    private boolean useCheckboxStyle = false; // checkbox style, yes/no
    /**
     * -12345 marks an unset style value, which the matching getter replaces with the stored
     * setting on first read.
     */
    private int FOREGROUND_COLOR = -12345; // undefined, loaded from preferences on demand
    private int FOREGROUND_SECONDARY_COLOR = -12345;
    private int BACKGROUND_COLOR = -12345; // undefined, loaded from preferences on demand
    private int TEXT_BG_HIGHLIGHT_COLOR = -12345;
    private int TEXT_FONT_SIZE = -12345;
    /**
     * Holds one of the three ALARM_ constants below; the default 0 means no alarm.
     */
    private int alarmType = 0;
    public static final int ALARM_OFF_OR_OLD = 0;
    public static final int ALARM_SHEDULED_FOR_SPECIFIC_TIME_OF_DAY = 1;
    public static final int ALARM_WHEN_NOTE_STARTS_AFTER_X_MINUTES = 2;

    /**
     * The alarm time is kept as a JSON string, and getCalendar decodes it anew on every call.
     */
    private String calendarJsonRepresentation;
    private int alarmTimeForMinutesAfterNoteStart = 0;



    /**
     * Leaves every field at its default, so style values stay at the sentinel until a getter reads
     * them.
     */
    public FloatingNote() {
        // POJO . DO NOT DELETE!!
    }

    /**
     * Creates a note with the given text, taking unset colors and font size from the current settings.
     *
     * @param multilineText
     */
    public FloatingNote(String multilineText) {
        this.multilineText = multilineText;
        this.version = CURRENT_VERS; // current version
        this.updateColorFromCurrentSettings();
    }

    /**
     * The checkbox request is processed first; for a non-premium user it shows a toast and leaves
     * the style off.
     */
    public FloatingNote(String multilineText, boolean useCheckboxStyle, Context context) {
        this.multilineText = multilineText;
        this.setUseCheckboxStyle(useCheckboxStyle, context);
        this.version = CURRENT_VERS; // current version
        this.updateColorFromCurrentSettings();
    }

    /**
     * Each getter resolves the sentinel from current settings, and the setter writes the result
     * back. After this call the note keeps those values even if the settings change later.
     */
    protected void updateColorFromCurrentSettings() { // fills unset colors and font size from the currently available settings
        this.setBACKGROUND_COLOR(getBACKGROUND_COLOR());
        this.setFOREGROUND_COLOR(getFOREGROUND_COLOR());
        this.setFOREGROUND_SECONDARY_COLOR(getFOREGROUND_SECONDARY_COLOR());
        this.setTEXT_BG_HIGHLIGHT_COLOR(getTEXT_BG_HIGHLIGHT_COLOR());
        this.setTEXT_FONT_SIZE(getTEXT_FONT_SIZE());
    }

    public void setBACKGROUND_COLOR(int changedBackgroundColor) {
        BACKGROUND_COLOR = changedBackgroundColor;
    }


    public void setTEXT_FONT_SIZE(int changedTEXT_FONT_SIZE) {
        TEXT_FONT_SIZE = changedTEXT_FONT_SIZE;
    }

    public void setFOREGROUND_COLOR(int changedForegroundColor) {
        FOREGROUND_COLOR = changedForegroundColor;
    }

    public void setFOREGROUND_SECONDARY_COLOR(int changedForeground2Color) {
        FOREGROUND_SECONDARY_COLOR = changedForeground2Color;
    }

    public void setTEXT_BG_HIGHLIGHT_COLOR(int changedTextBackgroundHighlight) {
        TEXT_BG_HIGHLIGHT_COLOR = changedTextBackgroundHighlight;
    }

    /**
     * Once a value has been loaded from settings it replaces the sentinel, so later setting
     * changes no longer reach this note.
     */
    public int getBACKGROUND_COLOR() {
        if (BACKGROUND_COLOR == -12345) {
            // load from preferences
            BACKGROUND_COLOR = DataSetPersistent.get().getLastBackgroundColorSetting();
        }
        return BACKGROUND_COLOR;
    }

    public int getTEXT_FONT_SIZE() {
        if (TEXT_FONT_SIZE == -12345) {
            // load from preferences
            TEXT_FONT_SIZE = DataSetPersistent.get().getLastEditorFontSize();
        }
        return TEXT_FONT_SIZE;
    }

    public int getFOREGROUND_COLOR() {
        if (FOREGROUND_COLOR == -12345) {
            // load from preferences
            FOREGROUND_COLOR = DataSetPersistent.get().getLastForegroundColorSetting();
        }
        return FOREGROUND_COLOR;
    }

    public int getFOREGROUND_SECONDARY_COLOR() {
        if (FOREGROUND_SECONDARY_COLOR == -12345) {
            // load from preferences
            FOREGROUND_SECONDARY_COLOR = DataSetPersistent.get().getLastForegroundSecondaryColorSetting();
        }
        return FOREGROUND_SECONDARY_COLOR;
    }

    public int getTEXT_BG_HIGHLIGHT_COLOR() {
        if (TEXT_BG_HIGHLIGHT_COLOR == -12345) {
            // load from preferences
            TEXT_BG_HIGHLIGHT_COLOR = DataSetPersistent.get().getLastTextBackgroundHighlightColorSetting();
        }
        return TEXT_BG_HIGHLIGHT_COLOR;
    }

    public static final int CURRENT_VERS = 3; // version set for notes created with text
    public int getVersion() {
        return this.version;
    }

    public String getMultilineText() {
        // A null text, for example one left by setMultilineText(null), is read back as "".
        if (this.multilineText == null) {
            return "";
        }
        return multilineText;
    }

    public boolean isUseCheckboxStyle() {
        return useCheckboxStyle;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setMultilineText(String multilineText) {
        this.multilineText = multilineText;
    }

    /**
     * Passes loadingFromFile as false, so turning the style on here goes through the premium
     * check.
     */
    public boolean setUseCheckboxStyle(boolean useCheckboxStyle, Context context) {
        return this.setUseCheckboxStyle(useCheckboxStyle, false, context);
    }

    /**
     * Turning the style off always succeeds. Turning it on succeeds without a check when loading
     * from a file. Otherwise it requires premium: without premium the style is forced off and the
     * method returns false.
     */
    public boolean setUseCheckboxStyle(boolean useCheckboxStyle, boolean loadingFromFile, Context context) {
        if (!useCheckboxStyle) {
            this.useCheckboxStyle = false;
            return true;
        }
        if (loadingFromFile) {
            this.useCheckboxStyle = useCheckboxStyle;
            return true;
        }
        if (!_validateAllowedPremium(context)) {
            this.useCheckboxStyle = false;
            return false;
        }
        this.useCheckboxStyle = useCheckboxStyle;
        return true;
    }

    public static boolean _validateAllowedPremium(Context context) {
        return _validateAllowedPremium(context, true);
    }

    /**
     * Shows the localized premium toast only when showToast is true; the result is the same either
     * way.
     */
    public static boolean _validateAllowedPremium(Context context, boolean showToast) {
        if (!DataSetVolatile.get().ownPremium()) {
            String msg = context.getResources().getString(R.string.toast_premium_function);
            if (showToast) {
                CommonUtils.showToast(msg, CommonUtils.ERR_RED, context);
            }
            return false;
        }
        return true;
    }

    // setting the values correct from an existing snapshot
    public void adaptFromExistingSavedSelfSnapshot(FloatingNote dup) {
        // Values are copied through the getters, so any unset style value in dup is first resolved
        // from current settings.
        this.setBACKGROUND_COLOR(dup.getBACKGROUND_COLOR());
        this.setFOREGROUND_COLOR(dup.getFOREGROUND_COLOR());
        this.setFOREGROUND_SECONDARY_COLOR(dup.getFOREGROUND_SECONDARY_COLOR());
        this.setTEXT_BG_HIGHLIGHT_COLOR(dup.getTEXT_BG_HIGHLIGHT_COLOR());
        this.setVersion(dup.getVersion());
        this.useCheckboxStyle = dup.useCheckboxStyle;
        this.setTEXT_FONT_SIZE(dup.getTEXT_FONT_SIZE());
        // getAlarmType reports a specific-time alarm that lies in the past as ALARM_OFF_OR_OLD, so
        // such a copy arrives as off while the calendar JSON is still copied.
        this.setAlarmType(dup.getAlarmType());
        this.setCalendarJsonRepresentation(dup.getCalendarJsonRepresentation());
        this.setAlarmTimeForMinutesAfterNoteStart(dup.getAlarmTimeForMinutesAfterNoteStart());
        // Taking over dup's id means a later patchFloatingNote at dup's index sees matching ids
        // and accepts this note.
        this.setID(dup.getID());
        // let the multiline text in this case untouched
    }

    // ###############################
    // ID
    // ###############################


    public String getID() {
        return id;
    }
    /**
     * Each character that hexCharToInt accepts is weighted by a falling power of ten starting at
     * 10^(id length - 1). Rejected characters are skipped without using up a power, but they still
     * count in the length. For example, if hexCharToInt gives 1 and 2 for the digits and -1 for
     * the dash, "1-2" gives 1*100 + 2*10 = 120.
     */
    public int getIDasIntegerForAlarmChannel() {
        // combines the hex digits of the id into a single number
        int sum = 0;
        char[] cA = this.id.toLowerCase().toCharArray();
        int maxLen = this.id.length();
        int c=1;
        for (char hexChar : cA) {
            int intHex = CommonUtils.hexCharToInt(hexChar);
            if(intHex!=-1){
                sum += intHex * (int) Math.pow(10, maxLen - c);
                c++;
            }
        }
        return sum;
    }



    public void setID(String id) {
        this.id = id;
    }


    // ###############################
    // ALARM
    // ###############################

    private void setCalendarJsonRepresentation(String calendarJsonRepresentation){
        this.calendarJsonRepresentation = calendarJsonRepresentation;
    }

    private String getCalendarJsonRepresentation(){
        return this.calendarJsonRepresentation;
    }

    private void setCalendar(Calendar calendar){
        // Null clears the stored JSON; otherwise the calendar is encoded to a string.
        this.setCalendarJsonRepresentation( (calendar != null) ? new GenericJsonConversionUnMarshaller<Calendar>().setT(calendar).ObjectToString() : null );
    }

    public Calendar getCalendar(){
        GenericJsonConversionUnMarshaller<Calendar> unmarshaller = new GenericJsonConversionUnMarshaller<Calendar>();
        return unmarshaller.StringToObject( this.getCalendarJsonRepresentation(), Calendar.class );
    }

    public int getAlarmType(){ // an alarm for a specific time that already lies in the past counts as off
        if( this.alarmType == ALARM_SHEDULED_FOR_SPECIFIC_TIME_OF_DAY){
            // The stored time is compared with the current moment on every call, so this result
            // changes as time passes without any setter being called.
            if (this.getCalendar().before(Calendar.getInstance())){
                return ALARM_OFF_OR_OLD;
            }

        }
        return this.alarmType;
    }

    private void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    /**
     * Clears the minute count so only the specific time applies.
     */
    public void _setAlarmTimeForSpecificDateTime(Calendar calendar) {
        this.setAlarmType(ALARM_SHEDULED_FOR_SPECIFIC_TIME_OF_DAY);
        this.setAlarmTimeForMinutesAfterNoteStart( 0 );
        this.setCalendar( calendar );
    }

    private void setAlarmTimeForMinutesAfterNoteStart(int alarmTimeForMinutesAfterNoteStart) {
        this.alarmTimeForMinutesAfterNoteStart = alarmTimeForMinutesAfterNoteStart;
    }

    /**
     * Drops any stored calendar so only the minute offset applies.
     */
    public void _setAlarmTimeForMinutesAfterNoteStart(int minutesAfterNoteStart) {
        this.setAlarmType(ALARM_WHEN_NOTE_STARTS_AFTER_X_MINUTES);
        this.setAlarmTimeForMinutesAfterNoteStart( minutesAfterNoteStart );
        this.setCalendar(null); // removes an existing calendar
    }

    public int getAlarmTimeForMinutesAfterNoteStart() {
        return alarmTimeForMinutesAfterNoteStart;
    }

    /**
     * Resets all three alarm fields to their defaults.
     */
    public void _setAlarmOff() {
        this.setAlarmType(ALARM_OFF_OR_OLD);
        this.setAlarmTimeForMinutesAfterNoteStart( 0);
        this.setCalendar( null );
    }
}
