/*
 * Handles alarm broadcasts for floating notes, each one identified by three string extras: a title
 * path key, a note UUID and an alarm channel number. It first looks through the currently running
 * floating windows, alerts each one that matches, and then plays the alarm sound once. If no
 * running window matched, it loads the saved notes and starts a FloatingWindowOmegaAlarmReserved
 * service for each match, after registering itself in DataSetVolatile. That window then calls back
 * through the two interface methods, first to receive its note content and later, once its small
 * window exists, to be enlarged, alerted and beeped. The sound comes from a lazily created
 * MediaPlayer, and an AlarmStopRunnable stops it after ten seconds; broadcasts without the three
 * extras are only logged.
 */
package com.telmevik.floatingnotekeeper.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.appdata.FloatingNote;
import com.telmevik.floatingnotekeeper.persistentdatautils.KVFloatingNote;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;
import com.telmevik.floatingnotekeeper.utils.GenericJsonConversionUnMarshaller;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindow;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindowOmegaAlarmReserved;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AlertWakeupReceiver extends BroadcastReceiver implements AlertWakeupReceiverFloatingWindowNoteCallbackInterface {

    /**
     * Keys of the three string extras that identify a note alarm; isNoteAlarmAlertIntent accepts a
     * broadcast only when all three are present and not blank.
     */
    final static String EXTRA_NOTE_TITLE_PATH_KEY = "floatingNoteTitlePathKey";
    final static String EXTRA_NOTE_UUID = "floatingNoteUid";
    final static String EXTRA_NOTE_ALARM_CHANNEL_ID_S = "alarmChannelId";

    /**
     * Upper bound on one beep; beep posts the stop this many milliseconds after starting playback.
     */
    private static final int ALARM_BEEP_MAX_MILLIS = 10 * 1000;
    /**
     * Created on first use by _initMediaPlayerForBeepSoundsOnce and set back to null only when
     * _stopAlarmBeepSounds releases a player that is still playing.
     */
    private MediaPlayer mediaPlayer;

    @Override
    public void onReceive(Context context, Intent intent){
        // Only broadcasts carrying all three non-blank extras are treated as note alarms;
        // everything else is printed with its extras.
        if (isNoteAlarmAlertIntent(intent)) {
            handleNoteAlarmAlertIntent(context, intent);
        } else {
            logAndMakeInfoToast(context, intent);
        }
    }



    /**
     * Matches the alarm against running windows first and falls back to saved notes only when none
     * matched, so an open note is never started a second time.
     */
    private void handleNoteAlarmAlertIntent(Context context, Intent intent){
        String tempNoteTitlePathKey = intent.getExtras().getString(EXTRA_NOTE_TITLE_PATH_KEY);
        String tempNoteUUID = intent.getExtras().getString(EXTRA_NOTE_UUID);
        String tempNoteAlarmChannelId_s = intent.getExtras().getString(EXTRA_NOTE_ALARM_CHANNEL_ID_S);

        String loglinePrefixToken = "RECEIVED ALARM WAKEUP EVENT FOR A NOTE ALARM ---> ";
        String w = "Context: "+context.toString()+", i: "+intent.toString()+", $A$: "+intent.getAction()+", $titlepathkey$:"+tempNoteTitlePathKey+
                " $noteuuid$:"+tempNoteUUID+" $notealarmchannelid_s$:"+tempNoteAlarmChannelId_s;
        System.out.println(loglinePrefixToken+w);

        // Only non-blank text is guaranteed by isNoteAlarmAlertIntent, so a non-numeric channel
        // extra throws NumberFormatException here, before any window is touched.
        int tempNoteAlarmChannelIdint = Integer.parseInt(tempNoteAlarmChannelId_s);
        // Becomes true once at least one running window matched; it chooses between beeping now
        // and summoning the note from storage.
        boolean wasAlreadyAllerted = false;

        // Empty slots in the running-window array are null and are skipped.
        FloatingWindow[] runningWindows = DataSetVolatile.get().getRunningFloatingWindows();
        for (int i = 0; i < runningWindows.length; i++) {
            if (runningWindows[i] != null) {
                String tempNoteTitlePathKeyNow = runningWindows[i].currentFilename;
                FloatingNote tempFloatingNoteNow = runningWindows[i].currentFloatingNote;
                String tempNoteUUIDNow = tempFloatingNoteNow.getID();
                int tempNoteAlarmChannelIdNow = tempFloatingNoteNow.getIDasIntegerForAlarmChannel();

                // Keys are compared after removing ".fnt" and lowercasing, so "Shopping.fnt" and
                // "shopping" match; the pattern is a regular expression, in which the dot matches
                // any character.
                boolean matchNoteTitlePathKey = tempNoteTitlePathKeyNow.replaceAll(".fnt","").toLowerCase().equals(tempNoteTitlePathKey.replaceAll(".fnt","").toLowerCase());
                // Only the window's ID is lowercased; the UUID extra is compared exactly as
                // received.
                boolean matchNoteUuid = tempNoteUUIDNow.toLowerCase().equals(tempNoteUUID);
                boolean matchAlarmChannel = tempNoteAlarmChannelIdNow == tempNoteAlarmChannelIdint;

                // A window is alerted whenever UUID and channel both agree, whatever its title
                // key; this first branch covers the case where all three agree.
                if (matchNoteTitlePathKey && matchNoteUuid && matchAlarmChannel) {
                    wasAlreadyAllerted = true;
                    runningWindows[i].onAlertAlarmFire();
                } else if (!matchNoteTitlePathKey && matchNoteUuid && matchAlarmChannel) {
                    // same note and alarm channel, only the title differs
                    wasAlreadyAllerted = true;
                    runningWindows[i].onAlertAlarmFire();
                } else if (matchNoteTitlePathKey || matchNoteUuid || matchAlarmChannel) {
                    System.err.println("FOUND STRANGE MATCH, DON'T KNOW IF THIS NOTE FLOATING WINDOW NEEDS TO BE ALLERTED: \n tempNoteTitlePathKey:"+tempNoteTitlePathKeyNow+" =? titlePathKey:"+tempNoteTitlePathKey+"\n" +
                            "matchNoteUuid:"+matchNoteUuid+" =? noteUuid:"+tempNoteUUID+"\n" +
                            "tempNoteAlarmChannelId:"+tempNoteAlarmChannelIdNow+" =? noteAlarmChannelId:"+tempNoteAlarmChannelIdint+"\n" +
                            "...?");
                }
            }
        }
        // The sound plays once per broadcast, however many running windows matched.
        if (wasAlreadyAllerted) {
            beep(context);
        }
        if (!wasAlreadyAllerted) {
            System.out.println("it seems like the note is not active, try to start it up from saved notes as \"FloatingWindowOmegaAlarmReserved\" and allert immediately... Inprogress");
            // Same matching rules as for running windows, applied to the notes loaded from
            // storage.
            KVFloatingNote[] allSavedNotes_allNotesSorted_inWhatOrder_dunno = SaveAndLoadUtils.getAvailableNoteFilesN(context);
            List<KVFloatingNote> matchedNotesToSummonInsteadWithAlert = new ArrayList<KVFloatingNote>();
            for (int i = 0; i < allSavedNotes_allNotesSorted_inWhatOrder_dunno.length; i++) {
                if (allSavedNotes_allNotesSorted_inWhatOrder_dunno[i] != null) {
                    String tempNoteTitlePathKeyNow = allSavedNotes_allNotesSorted_inWhatOrder_dunno[i].key;
                    String tempNoteUUIDNow = allSavedNotes_allNotesSorted_inWhatOrder_dunno[i].note.getID();
                    int tempNoteAlarmChannelIdNow = allSavedNotes_allNotesSorted_inWhatOrder_dunno[i].note.getIDasIntegerForAlarmChannel();

                    boolean matchNoteTitlePathKey = tempNoteTitlePathKeyNow.replaceAll(".fnt","").toLowerCase().equals(tempNoteTitlePathKey.replaceAll(".fnt","").toLowerCase());
                    boolean matchNoteUuid = tempNoteUUIDNow.toLowerCase().equals(tempNoteUUID);
                    boolean matchAlarmChannel = tempNoteAlarmChannelIdNow == tempNoteAlarmChannelIdint;

                    if (matchNoteTitlePathKey && matchNoteUuid && matchAlarmChannel) {
                        matchedNotesToSummonInsteadWithAlert.add(allSavedNotes_allNotesSorted_inWhatOrder_dunno[i]);
                    } else if (!matchNoteTitlePathKey && matchNoteUuid && matchAlarmChannel) {
                        matchedNotesToSummonInsteadWithAlert.add(allSavedNotes_allNotesSorted_inWhatOrder_dunno[i]);
                    } else if (matchNoteTitlePathKey || matchNoteUuid || matchAlarmChannel) {
                        System.err.println("FOUND STRANGE MATCH, DON'T KNOW IF THIS NOTE FLOATING WINDOW NEEDS TO BE ALLERTED: \n tempNoteTitlePathKey:"+tempNoteTitlePathKeyNow+" =? titlePathKey:"+tempNoteTitlePathKey+"\n" +
                                "matchNoteUuid:"+matchNoteUuid+" =? noteUuid:"+tempNoteUUID+"\n" +
                                "tempNoteAlarmChannelId:"+tempNoteAlarmChannelIdNow+" =? noteAlarmChannelId:"+tempNoteAlarmChannelIdint+"\n" +
                                "...?");
                    }
                }
            }
            // No saved note matched either; the whole saved-note array is serialized to JSON into
            // the error log so it can be inspected.
            if (matchedNotesToSummonInsteadWithAlert.isEmpty()) {
                System.err.println("THIS IS STRANGE! MAYBE NOTE WAS DELETED? CAN NOT FIND A NOTE THAT MATCHES THIS ALARM (EVEN NOT IN ANY SAVED NOTES)!!!\n" +
                        "{ titlePathKey:"+tempNoteTitlePathKey+" , noteUuid:"+tempNoteUUID+" , noteAlarmChannelId_s:"+tempNoteAlarmChannelId_s+" }\n" +
                        " ALL SAVED NOTES: ${{{ "+new GenericJsonConversionUnMarshaller().setT(allSavedNotes_allNotesSorted_inWhatOrder_dunno).ObjectToString()+" }}}$\n");
            } else {
                // Each matching saved note gets its own service start, so two matches open two
                // alarm windows.
                for (int i = 0; i < matchedNotesToSummonInsteadWithAlert.size(); i++) {
                    summonNoteForAlarm(matchedNotesToSummonInsteadWithAlert.get(i), context);
                }
            }
        }
    }



    /**
     * startForegroundService exists only from API 26, which is why summonNoteForAlarm calls this
     * only on that branch.
     */
    private void startAndroid8Service(Context context, Intent i) {
        context.startForegroundService(i);
    }
    private void startAndroidService(Context context, Intent i) {
        context.startService(i);
    }

    /**
     * Stores this receiver with the note in DataSetVolatile so the window service started next can
     * find it and call onFloatingWindowNoteFirstCreatedPhase.
     */
    private void setSelfForConnectivityListenersForFurtherNoteFunctions(Context context, KVFloatingNote currentKVNoteForNewWindow) {
        DataSetVolatile.get().setAlarmWakeupReceiverForNoteCallbackListener(this, currentKVNoteForNewWindow);
    }


    @Override
    public void onFloatingWindowNoteFirstCreatedPhase(FloatingWindowOmegaAlarmReserved alarmOmegaReservedWindowKVNote, KVFloatingNote newnote) {
        System.out.println("AlertWakeupReceiver: fired method onFloatingWindowNoteFirstCreatedPhase(...) as a callback from the created note (initial first half of onCreate, requesting for note content params)");
        alarmOmegaReservedWindowKVNote.currentFloatingNote = newnote.note;
        alarmOmegaReservedWindowKVNote.currentFilename = newnote.key;
        alarmOmegaReservedWindowKVNote.registerAlertWakeupReceiverFloatingWindowNoteCallbackInterface(this); // for later
        alarmOmegaReservedWindowKVNote.onCreateRestAfterCurrentFloatingNoteAndFilepathAreSet();
    }
    @Override
    public void onFloatingWindowNoteSmallWindowCreated(FloatingWindow floatingWindowNote) {
        System.out.println("AlertWakeupReceiver: fired method onFloatingWindowNoteSmallWindowCreated(...) as a callback from the created note (small window was setup)");
        while (!floatingWindowNote.isCurrentlyFullsize) {
            floatingWindowNote.toggleResizeTableView();
            Thread.yield();
            if (!floatingWindowNote.isCurrentlyFullsize) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        floatingWindowNote.onAlertAlarmFire();
        beep(floatingWindowNote);
    }

    /**
     * Registration in DataSetVolatile always happens before the service start, so the callback
     * target is in place when the window begins creating. Any exception is caught and printed, and
     * this method never throws.
     */
    private void summonNoteForAlarm(KVFloatingNote currentKVNoteForNewWindow, Context context) {
        String logLinePrefixToken = "AlertWakupReceiver("+context.toString()+"): ";

        Intent communicationIntent = new Intent(context, FloatingWindowOmegaAlarmReserved.class);
        FloatingNote currentNoteForNewWindow = currentKVNoteForNewWindow.note;
        try {
            // check android version
            int androidVersion = Build.VERSION.SDK_INT;
            DataSetVolatile.get().setAndroidOS(androidVersion);
            // API 26 and newer needs a foreground service start; 25 and 24 or lower both use
            // startService, e.g. SDK 23 takes the third branch.
            if (androidVersion >= 26) { // Android 8+ => start as foreground service
                System.out.println(logLinePrefixToken + "try to open a new floating window on android 8++... [v" + androidVersion + "] , noteIndex[" + "<?noidx-omegaalert?>" + "] , noteId[" + currentNoteForNewWindow.getID() + "]");
                setSelfForConnectivityListenersForFurtherNoteFunctions(context, currentKVNoteForNewWindow);
                startAndroid8Service(context, communicationIntent);
            } else if (androidVersion == 25) { // Android 7.1
                System.out.println(logLinePrefixToken + "try to open a new floating window on android 7.1 [v" + androidVersion + "] , noteIndex[" + "<?noidx-omegaalert?>" + "] , noteId[" + currentNoteForNewWindow.getID() + "]");
                setSelfForConnectivityListenersForFurtherNoteFunctions(context, currentKVNoteForNewWindow);
                startAndroidService(context, communicationIntent);
            } else if (androidVersion <= 24) { // Android 7.0 and older
                System.out.println(logLinePrefixToken + "try to open a new floating window on android 7.0 to 5.0 [v" + androidVersion + "] , noteIndex[" + "<?noidx-omegaalert?>" + "] , noteId[" + currentNoteForNewWindow.getID() + "]");
                setSelfForConnectivityListenersForFurtherNoteFunctions(context, currentKVNoteForNewWindow);
                startAndroidService(context, communicationIntent);
            } else {
                System.out.println(logLinePrefixToken + "unknown android os [v" + androidVersion + "] , noteIndex[" + "<?noidx-omegaalert?>" + "] , noteId[" + currentNoteForNewWindow.getID() + "]");
            }
        } catch (Exception e) {
            System.err.println(logLinePrefixToken+"error: "+e.getMessage());
        }
    }

    /**
     * Runs only while no player exists, and each time a player is created it raises the music
     * stream to its maximum volume without showing UI, since the flags are 0.
     */
    private void _initMediaPlayerForBeepSoundsOnce(Context c) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(c, R.raw.alarm_sound_mp3);
            mediaPlayer.setLooping(false);
            AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
    }
    /**
     * Plays the alarm sound once, and stops it after ALARM_BEEP_MAX_MILLIS should it still play.
     */
    private void beep(Context c) {
        _startAlarmBeepSounds(c);
        // The stop is posted on the main looper, so AlarmStopRunnable later calls
        // _stopAlarmBeepSounds on the main thread even if beep ran elsewhere.
        new Handler(Looper.getMainLooper()).postDelayed(new AlarmStopRunnable(this), ALARM_BEEP_MAX_MILLIS);
    }

    private void _startAlarmBeepSounds(Context c) {
        // After a stop has released and cleared the player, this creates a new one, so each beep
        // can play again.
        _initMediaPlayerForBeepSoundsOnce(c);
        mediaPlayer.start();
    }
    final void _stopAlarmBeepSounds() {
        // The player is stopped and released only when it is still playing at the ten-second mark;
        // a sound that already ended leaves the player in place for the next beep.
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private boolean isNoteAlarmAlertIntent(Intent intent) {
        // Each of the three extras must be non-null and must not be empty after trimming; e.g. a
        // UUID of "  " makes the broadcast an unknown alarm.
        boolean runNoteAlarmChangedActionOnSetup = intent.getExtras() != null
                && intent.getExtras().getString(EXTRA_NOTE_TITLE_PATH_KEY) != null
                && !intent.getExtras().getString(EXTRA_NOTE_TITLE_PATH_KEY).trim().equals("")
                && intent.getExtras().getString(EXTRA_NOTE_UUID) != null
                && !intent.getExtras().getString(EXTRA_NOTE_UUID).trim().equals("")
                && intent.getExtras().getString(EXTRA_NOTE_ALARM_CHANNEL_ID_S) != null
                && !intent.getExtras().getString(EXTRA_NOTE_ALARM_CHANNEL_ID_S).trim().equals("");
        return runNoteAlarmChangedActionOnSetup;
    }

    private void logAndMakeInfoToast(Context context, Intent intent) {
        // Builds one text line listing every extra as "key=value", separated by ", ", inside
        // braces, e.g. "{a=1, b=2}"; without extras it ends in "{}".
        String w = "Context: "+context.toString()+", i: "+intent.toString()+", $A$: "+intent.getAction()+", $E$: {";
        Bundle b = intent.getExtras();
        if (b!=null)
        {
            Set<String> set = b.keySet();
            String[] array = set.toArray(new String[0]);
            for(int i=0;i<array.length;i++)
            {
                String s = array[i]+"="+b.get(array[i]);
                if(i+1<array.length)
                {
                    s+=", ";
                }
                w = w+s;
            }
        }
        w = w+"}";
        String loglinePrefixToken = "UNKNOWN ALARM! (";

        System.out.println(loglinePrefixToken+w+")");
    }

}
