/*
 * Lets the user edit how floating notes look: four colors (note background, primary text,
 * secondary text, text highlight), the background transparency and the text size, with a live
 * preview note built below the controls. One ColorPicker, joined to an SV bar and an opacity bar,
 * serves all four color targets. Tapping a swatch or its label switches which working field the
 * picker writes into. Each picker or opacity callback updates the matching working copy. When the
 * change is large enough, it rebuilds the preview and runs a time-throttled autosave into
 * DataSetPersistent and the settings file, which also pushes the values into the active floating
 * note. The Save button forces that same write and closes the screen, and two flags keep callbacks
 * from being recorded during startup and while a target switch resets the controls.
 */
package com.telmevik.floatingnotekeeper.view.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Duration;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.telmevik.floatingnotekeeper.MyAppCompatActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.appdata.DataSetPersistent;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.appdata.FloatingNote;
import com.telmevik.floatingnotekeeper.customeditorfunctions.RichEditorCustomized;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;
import com.telmevik.floatingnotekeeper.utils.ColorUtils;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindow;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindowMode;
import com.telmevik.floatingnotekeeper.view.floatingsrv.VisibilityMatrix;

/**
 * The activity is itself the listener for the color wheel and the opacity bar, so every picker
 * event arrives in onColorChanged or onOpacityChanged.
 */
public class SettingsActivity extends MyAppCompatActivity implements ColorPicker.OnColorChangedListener, OpacityBar.OnOpacityChangedListener {
    private Button buttonSave;
    private LinearLayout linearLayoutExampleViewer;
    private FrameLayout frameLayoutExampleBG;
    private Button buttonTextSize;
    /**
     * Stays false until the delayed startup runnable in onCreate has reapplied the stored colors;
     * both picker callbacks return at once while it is false, so the setup calls cannot mark
     * anything for saving.
     */
    private boolean initializedAndAllowedToUpdateColors = false;

    private ColorPicker colorPicker;
    private SVBar svWbBar;
    private OpacityBar transparencyOpacityBar;

    private ImageView imageNoteBgColorClickable;
    private ImageView imageTextColorPrimaryClickable;
    private ImageView imageTextColorSecondaryClickable;
    private ImageView imageTextHighlightingBgColorClickable;

    private TextView textNoteBgColorClickable;
    private TextView textTextColorPrimaryClickable;
    private TextView textTextColorSecondaryClickable;
    private TextView textTextHighlightingBgColorClickable;

    private ConstraintLayout constraintLayoutTransparencyOpacityContainer;

    /**
     * Working copies of the settings being edited: onCreate loads them from DataSetPersistent, the
     * picker callbacks overwrite the one for the current target, and
     * updateAndSaveFloatingColorsData writes all five back. The -1 defaults are replaced before
     * any callback is allowed to record.
     */
    private int lastTransparencyOpacitySettingTemp = -1;
    private int lastNoteBackgroundColorTemp = -1;
    private int lastTextPrimaryColorTemp = -1;
    private int lastTextSecondaryColorTemp = -1;
    private int lastTextHighlightColorTemp = -1;

    /**
     * Snapshot of the working copies taken the last time
     * shouldUpdateColorSettingsDistanceExampleViewer returned true; until then each comparison is
     * made against -1.
     */
    private int lastTransparencyOpacitySettingTempPreviousForDistanceCalc = -1;
    private int lastNoteBackgroundColorTempPreviousForDistanceCalc = -1;
    private int lastTextPrimaryColorTempPreviousForDistanceCalc = -1;
    private int lastTextSecondaryColorTempPreviousForDistanceCalc = -1;
    private int lastTextHighlightColorTempPreviousForDistanceCalc = -1;


    /**
     * Time of the last save that shouldAutosave let through; starting at -1 makes the very first
     * check pass, since the elapsed time is then the whole clock value plus one.
     */
    private long lastUpdatedMillisAutosave = -1;
    /**
     * Minimum gap between two throttled saves; the 600 ms retry in the callbacks is longer, so a
     * retried save is not refused again by the throttle because of the save that blocked it.
     */
    private static final int AUTOSAVE_MINIMUM_WAIT_MILLIS = 500;
    private static final int MIN_TRANSPARENCY = 10;

    /**
     * Set by every recorded change, including the text size set in onCreate, and cleared after
     * each write; updateAndSaveFloatingColorsData does nothing while it is false, even when
     * forced.
     */
    private boolean haveSomethingToSave = false;

    /**
     * Font size shown on the text-size button, used for the preview and saved both as the last
     * editor font size and into the active note.
     */
    private int textsize = 0;

    /**
     * Raised while a swatch click resets the picker to the newly chosen target's stored color, so
     * any picker callback arriving during the reset is ignored instead of being written into a
     * working copy.
     */
    private boolean LOCK_COLOR_CHANGE = false;

    /**
     * Which working color the picker edits; the callbacks switch on it, so it must never be null
     * once they run.
     */
    private CurrentlyCheckedOption currentlyCheckedOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_settings);
        buttonSave = findViewById(R.id.buttonSaveSettings);
        buttonTextSize = findViewById(R.id.buttonTextSize);

        linearLayoutExampleViewer = findViewById(R.id.LinLayoutFloatingNoteTest);
        frameLayoutExampleBG = findViewById(R.id.FrameLayoutFloatingNoteTest);

        colorPicker = findViewById(R.id.picker);
        svWbBar = findViewById(R.id.svbar);
        transparencyOpacityBar = findViewById(R.id.opacitybar);

        imageNoteBgColorClickable = findViewById(R.id.imageNoteBgColorClickable);
        imageTextColorPrimaryClickable = findViewById(R.id.imageTextColorPrimaryClickable);
        imageTextColorSecondaryClickable = findViewById(R.id.imageTextColorSecondaryClickable);
        imageTextHighlightingBgColorClickable = findViewById(R.id.imageTextHighlightingBgColorClickable);

        textNoteBgColorClickable = findViewById(R.id.textNoteBgColorClickable);
        textTextColorPrimaryClickable = findViewById(R.id.textTextColorPrimaryClickable);
        textTextColorSecondaryClickable = findViewById(R.id.textTextColorSecondaryClickable);
        textTextHighlightingBgColorClickable = findViewById(R.id.textTextHighlightingBgColorClickable);

        constraintLayoutTransparencyOpacityContainer = findViewById(R.id.slider_container_transparency_opacity);

        // The starting size comes from the active floating note when one exists, otherwise from
        // the last editor font size; going through updateTextSize also sets haveSomethingToSave,
        // so the first save from this screen writes even without further edits.
        updateTextSize(DataSetVolatile.get().getActiveFloatingNote(true) != null ? DataSetVolatile.get().getActiveFloatingNote().getTEXT_FONT_SIZE() : DataSetPersistent.get().getLastEditorFontSize());


        // Linking the bars to the picker lets them act on the same color; the opacity bar also
        // needs its own listener to reach onOpacityChanged.
        colorPicker.addSVBar(svWbBar);
        colorPicker.addOpacityBar(transparencyOpacityBar);
        colorPicker.setOnColorChangedListener(this);
        colorPicker.setShowOldCenterColor(false);
        transparencyOpacityBar.setOnOpacityChangedListener(this);

        // Stored settings are loaded into the working copies before the swatches, the preview or
        // the controls read them.
        lastTransparencyOpacitySettingTemp = DataSetPersistent.get().INT_LAST_BACKGROUND_TRANSPARENCY_PERCENT;
        lastNoteBackgroundColorTemp = DataSetPersistent.get().getLastBackgroundColorSetting();
        lastTextPrimaryColorTemp = DataSetPersistent.get().getLastForegroundColorSetting();
        lastTextSecondaryColorTemp = DataSetPersistent.get().getLastForegroundSecondaryColorSetting();
        lastTextHighlightColorTemp = DataSetPersistent.get().getLastTextBackgroundHighlightColorSetting();


        ColorUtils.debugPrintColorInfo("lastNoteBackgroundColorTemp", lastNoteBackgroundColorTemp);
        ColorUtils.debugPrintColorInfo("lastTextPrimaryColorTemp", lastTextPrimaryColorTemp);
        ColorUtils.debugPrintColorInfo("lastTextSecondaryColorTemp", lastTextSecondaryColorTemp);
        ColorUtils.debugPrintColorInfo("lastTextHighlightColorTemp", lastTextHighlightColorTemp);

        imageNoteBgColorClickable.setColorFilter(ColorUtils.colorRGBwithoutAlpha(lastNoteBackgroundColorTemp));
        imageTextColorPrimaryClickable.setColorFilter(ColorUtils.colorRGBwithoutAlpha(lastTextPrimaryColorTemp));
        imageTextColorSecondaryClickable.setColorFilter(ColorUtils.colorRGBwithoutAlpha(lastTextSecondaryColorTemp));
        imageTextHighlightingBgColorClickable.setColorFilter(ColorUtils.colorRGBwithoutAlpha(lastTextHighlightColorTemp));

        // Gives the field a value before the first setMyColorOptionChecked call, which then makes
        // the background the current target.
        currentlyCheckedOption = CurrentlyCheckedOption.TEXT_PRIMARY_COLOR;

        // Start on the background target: this shows the transparency bar, sets it from the stored
        // transparency and outlines only the background swatch.
        setMyColorOptionChecked(true, imageNoteBgColorClickable, CurrentlyCheckedOption.BACKGROUND_NOTE_COLOR);
        setMyColorOptionChecked(false, imageTextColorPrimaryClickable, null);
        setMyColorOptionChecked(false, imageTextColorSecondaryClickable, null);
        setMyColorOptionChecked(false, imageTextHighlightingBgColorClickable, null);

        // The controls are set now and again after 50 ms; callbacks stay disabled until the second
        // pass has run, so recording starts with only the stored settings in the controls.
        svWbBar.setColor(lastNoteBackgroundColorTemp);
        colorPicker.setColor(lastNoteBackgroundColorTemp);
        transparencyOpacityBar.setOpacity(lastTransparencyOpacitySettingTemp);
        // The no-argument Handler posts to the looper of the thread running onCreate, the UI
        // thread, so the runnable may touch the views.
        final Handler threadedHandler = new Handler();
        threadedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                svWbBar.setColor(lastNoteBackgroundColorTemp);
                colorPicker.setColor(lastNoteBackgroundColorTemp);
                transparencyOpacityBar.setOpacity(lastTransparencyOpacitySettingTemp);

                ColorUtils.debugPrintColorInfo("lastNoteBackgroundColorTemp X2", lastNoteBackgroundColorTemp);
                // From here on picker changes are recorded and can trigger autosave.
                initializedAndAllowedToUpdateColors = true;
            }
        }, 50);


        // Each target listener locks the callbacks, moves the outline and the current target,
        // loads that target's stored color into the picker and SV bar, then unlocks; the same
        // listener is set on the swatch and on its label.
        OnClickListener_ST clickListenerNoteBg = new OnClickListener_ST(this) {
            @Override
            public void onClick(View view) {
                settingsActivity.lockColorChange();

                settingsActivity.setMyColorOptionChecked(true, imageNoteBgColorClickable, CurrentlyCheckedOption.BACKGROUND_NOTE_COLOR);
                settingsActivity.setMyColorOptionChecked(false, imageTextColorPrimaryClickable, null);
                settingsActivity.setMyColorOptionChecked(false, imageTextColorSecondaryClickable, null);
                settingsActivity.setMyColorOptionChecked(false, imageTextHighlightingBgColorClickable, null);

                settingsActivity.colorPicker.setColor(lastNoteBackgroundColorTemp);
                // The background target restores its own stored transparency into the bar.
                settingsActivity.transparencyOpacityBar.setOpacity(lastTransparencyOpacitySettingTemp);
                settingsActivity.svWbBar.setColor(lastNoteBackgroundColorTemp);

                settingsActivity.unlockColorChange();
            }
        };
        OnClickListener_ST clickListenerTextPrimary = new OnClickListener_ST(this) {
            @Override
            public void onClick(View view) {
                settingsActivity.lockColorChange();
                settingsActivity.setMyColorOptionChecked(false, imageNoteBgColorClickable, null);
                settingsActivity.setMyColorOptionChecked(true, imageTextColorPrimaryClickable, CurrentlyCheckedOption.TEXT_PRIMARY_COLOR);
                settingsActivity.setMyColorOptionChecked(false, imageTextColorSecondaryClickable, null);
                settingsActivity.setMyColorOptionChecked(false, imageTextHighlightingBgColorClickable, null);

                settingsActivity.colorPicker.setColor(lastTextPrimaryColorTemp);
                // Text targets put the bar at full opacity (255) because their transparency bar is
                // hidden and opacity is not recorded for them.
                settingsActivity.transparencyOpacityBar.setOpacity(255);
                settingsActivity.svWbBar.setColor(lastTextPrimaryColorTemp);

                settingsActivity.unlockColorChange();
            }
        };
        OnClickListener_ST clickListenerTextSecondary = new OnClickListener_ST(this) {
            @Override
            public void onClick(View view) {
                settingsActivity.lockColorChange();
                settingsActivity.setMyColorOptionChecked(false, imageNoteBgColorClickable, null);
                settingsActivity.setMyColorOptionChecked(false, imageTextColorPrimaryClickable, null);
                settingsActivity.setMyColorOptionChecked(true, imageTextColorSecondaryClickable, CurrentlyCheckedOption.TEXT_SECONDARY_COLOR);
                settingsActivity.setMyColorOptionChecked(false, imageTextHighlightingBgColorClickable, null);

                settingsActivity.colorPicker.setColor(lastTextSecondaryColorTemp);
                settingsActivity.transparencyOpacityBar.setOpacity(255);
                settingsActivity.svWbBar.setColor(lastTextSecondaryColorTemp);

                settingsActivity.unlockColorChange();
            }
        };
        OnClickListener_ST clickListenerTextHighlight = new OnClickListener_ST(this) {
            @Override
            public void onClick(View view) {
                settingsActivity.lockColorChange();
                settingsActivity.setMyColorOptionChecked(false, imageNoteBgColorClickable, null);
                settingsActivity.setMyColorOptionChecked(false, imageTextColorPrimaryClickable, null);
                settingsActivity.setMyColorOptionChecked(false, imageTextColorSecondaryClickable, null);
                settingsActivity.setMyColorOptionChecked(true, imageTextHighlightingBgColorClickable, CurrentlyCheckedOption.TEXT_BACKGROUD_HIGHLIGHTING_COLOR);

                settingsActivity.colorPicker.setColor(lastTextHighlightColorTemp);
                settingsActivity.transparencyOpacityBar.setOpacity(255);
                settingsActivity.svWbBar.setColor(lastTextHighlightColorTemp);

                settingsActivity.unlockColorChange();
            }
        };
        imageNoteBgColorClickable.setOnClickListener(clickListenerNoteBg);
        textNoteBgColorClickable.setOnClickListener(clickListenerNoteBg);

        imageTextColorPrimaryClickable.setOnClickListener(clickListenerTextPrimary);
        textTextColorPrimaryClickable.setOnClickListener(clickListenerTextPrimary);

        imageTextColorSecondaryClickable.setOnClickListener(clickListenerTextSecondary);
        textTextColorSecondaryClickable.setOnClickListener(clickListenerTextSecondary);

        imageTextHighlightingBgColorClickable.setOnClickListener(clickListenerTextHighlight);
        textTextHighlightingBgColorClickable.setOnClickListener(clickListenerTextHighlight);


        // The preview frame gets a fixed drawable background, then the preview note is built once
        // from the loaded settings.
        Drawable def = ContextCompat.getDrawable(this, R.drawable.collage);

        frameLayoutExampleBG.setBackground(def);
        updateExampleViewer();

        // Kept for the listener and dialog callbacks below, where "this" is the listener rather
        // than the activity.
        final SettingsActivity activity1 = this;
        buttonTextSize.setOnClickListener(new OnClickListener_ST(this) {
            @Override
            public void onClick(View view) {
                showNumberpickerAllertMessage();
            }

            private void showNumberpickerAllertMessage() {
                String dialog_descr = getResources().getString(R.string.dialog_pick_text_size_number);
                String dialog_title = getResources().getString(R.string.dialog_pick_text_size_number_title);
                String dialog_positive_btn = getResources().getString(R.string.dialog_ok_btn);
                String dialog_negative_btn = getResources().getString(R.string.dialog_cancel_btn);

                LayoutInflater inflater = activity1.getLayoutInflater();
                View view = inflater.inflate(R.layout.dialogue_numberpicker_settings, null);
                final NumberPicker numberPicker = view.findViewById(R.id.dialog_number_picker);
                // The picker is bounded by DataSetPersistent's text size limits and does not wrap,
                // so scrolling past the maximum does not jump to the minimum.
                numberPicker.setMinValue(DataSetPersistent.MIN_TEXT_SIZE);
                numberPicker.setMaxValue(DataSetPersistent.MAX_TEXT_SIZE);//MAXIMUM TEXT SIZE WILL BE SOMETHING LIKE 48
                numberPicker.setWrapSelectorWheel(false);
                final int textsizeOld = activity1.textsize;
                // The dialog starts from the active note's size or the last editor font size, read
                // again from the data sets rather than from textsize.
                numberPicker.setValue(DataSetVolatile.get().getActiveFloatingNote(true) != null ? DataSetVolatile.get().getActiveFloatingNote().getTEXT_FONT_SIZE() : DataSetPersistent.get().getLastEditorFontSize());
                new MaterialStyledDialog.Builder(activity1)
                        .setTitle(dialog_title)
                        .setDescription(dialog_descr)
                        .setStyle(Style.HEADER_WITH_ICON)
                        .setIcon(R.mipmap.icon_color_circle)
                        .withDialogAnimation(true, Duration.FAST)
                        .setHeaderColor(R.color.colorAccent)
                        .withDarkerOverlay(true)
                        .setScrollable(true)
                        .setPositiveText(dialog_positive_btn)
                        .setNegativeText(dialog_negative_btn)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // OK applies the picked size, rebuilds the preview and tries a
                                // throttled save; if the throttle refuses, the size stays pending
                                // in haveSomethingToSave until a later save.
                                int textsizeNew = numberPicker.getValue();


                                activity1.updateTextSize(textsizeNew);

                                activity1.updateExampleViewer();
                                activity1.updateAndSaveFloatingColorsData();
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Cancel leaves textsize and the preview unchanged.
                                dialog.dismiss();
                            }
                        })
                        .autoDismiss(true)
                        .setCustomView(view)
                        .build()
                        .show();
            }
        });

        buttonSave.setOnClickListener(new OnClickListener_ST(this) {
            @Override
            public void onClick(View view) {
                // Forced past the time throttle; if nothing changed since the last write, nothing
                // is written, but the screen still closes.
                settingsActivity.updateAndSaveFloatingColorsData(true);
                settingsActivity.finish();
            }
        });
    }

    /**
     * Stores the size, marks it for saving and shows it on the button; it does not rebuild the
     * preview, so callers do that themselves.
     */
    private void updateTextSize(int newtextsize) {
        this.textsize = newtextsize;
        this.haveSomethingToSave = true;
        buttonTextSize.setText("" + textsize);
    }


    /**
     * Sets the flag at once, before the swatch listener touches the controls.
     */
    private synchronized void lockColorChange() {
        LOCK_COLOR_CHANGE = true;
    }

    /**
     * Clears the flag 10 ms later on the UI thread rather than right away, so callbacks arriving
     * just after the controls were reset are still dropped; the posted runnable writes the flag
     * outside this method's lock.
     */
    private synchronized void unlockColorChange() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LOCK_COLOR_CHANGE = false;
            }
        }, 10);
    }

    @Override
    public void onColorChanged(int selectedColor) {
        if (!initializedAndAllowedToUpdateColors) {
            return;
        }
        if (LOCK_COLOR_CHANGE) {
            return;
        }
        haveSomethingToSave = true;

        switch (currentlyCheckedOption) {
            case BACKGROUND_NOTE_COLOR:
                lastNoteBackgroundColorTemp = colorPicker.getColor();
                break;
            case TEXT_PRIMARY_COLOR:
                lastTextPrimaryColorTemp = ColorUtils.getColorIntWithoutAlphaTransparency(colorPicker.getColor());
                break;
            case TEXT_SECONDARY_COLOR:
                lastTextSecondaryColorTemp = ColorUtils.getColorIntWithoutAlphaTransparency(colorPicker.getColor());
                break;
            case TEXT_BACKGROUD_HIGHLIGHTING_COLOR:
                lastTextHighlightColorTemp = ColorUtils.getColorIntWithoutAlphaTransparency(colorPicker.getColor());
                break;
        }


        // When the distance test passes, the preview is rebuilt and a throttled save is tried; if
        // it returns false, one retry runs 600 ms later, which only writes if haveSomethingToSave
        // is still set at that time.
        if (shouldUpdateColorSettingsDistanceExampleViewer()) {
            updateExampleViewer();
            boolean updated = updateAndSaveFloatingColorsData();
            final Handler handler = new Handler();
            if (!updated) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateAndSaveFloatingColorsData();
                    }
                }, 600);
            }

        }

        // Swatches are retinted on every recorded callback, even when the distance test held the
        // preview back.
        imageNoteBgColorClickable.setColorFilter(ColorUtils.colorRGBwithoutAlpha(lastNoteBackgroundColorTemp));
        imageTextColorPrimaryClickable.setColorFilter(ColorUtils.colorRGBwithoutAlpha(lastTextPrimaryColorTemp));
        imageTextColorSecondaryClickable.setColorFilter(ColorUtils.colorRGBwithoutAlpha(lastTextSecondaryColorTemp));
        imageTextHighlightingBgColorClickable.setColorFilter(ColorUtils.colorRGBwithoutAlpha(lastTextHighlightColorTemp));
    }

    @Override
    public void onOpacityChanged(int alpha) {
        if (!initializedAndAllowedToUpdateColors) {
            return;
        }
        if (LOCK_COLOR_CHANGE) {
            return;
        }
        // Reset first and set again only in the background case below, so after an opacity event
        // on a text target the save check that follows finds nothing to write.
        haveSomethingToSave = false;

        switch (currentlyCheckedOption) {
            case BACKGROUND_NOTE_COLOR:

                lastNoteBackgroundColorTemp = colorPicker.getColor();
                lastTransparencyOpacitySettingTemp = transparencyOpacityBar.getOpacity();

                haveSomethingToSave = true;
                break;
            case TEXT_PRIMARY_COLOR:

                break;
            case TEXT_SECONDARY_COLOR:

                break;
            case TEXT_BACKGROUD_HIGHLIGHTING_COLOR:

                break;
        }

        //transparency does not affect text options
        if (shouldUpdateColorSettingsDistanceExampleViewer()) {
            // Same distance-gated preview refresh, throttled save and 600 ms retry as in
            // onColorChanged.
            updateExampleViewer();
            boolean updated = updateAndSaveFloatingColorsData();
            final Handler handler = new Handler();
            if (!updated) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateAndSaveFloatingColorsData();
                    }
                }, 600);
            }

        }

        imageNoteBgColorClickable.setColorFilter(ColorUtils.colorRGBwithoutAlpha(lastNoteBackgroundColorTemp));
        imageTextColorPrimaryClickable.setColorFilter(ColorUtils.colorRGBwithoutAlpha(lastTextPrimaryColorTemp));
        imageTextColorSecondaryClickable.setColorFilter(ColorUtils.colorRGBwithoutAlpha(lastTextSecondaryColorTemp));
        imageTextHighlightingBgColorClickable.setColorFilter(ColorUtils.colorRGBwithoutAlpha(lastTextHighlightColorTemp));
    }

    /**
     * Outlines or clears one swatch; enabling also makes the given option current and shows the
     * transparency bar only for the background target. Enabling without an option throws at once
     * instead of storing a null target that the callbacks' switch would fail on.
     */
    private void setMyColorOptionChecked(boolean enabled, ImageView iv, CurrentlyCheckedOption currentlyCheckedOption) {
        if (enabled && currentlyCheckedOption == null) {
            throw new RuntimeException("Please specify currentlyCheckedOption if you need true!");
        }
        if (enabled) {
            this.currentlyCheckedOption = currentlyCheckedOption;
            if (currentlyCheckedOption == CurrentlyCheckedOption.BACKGROUND_NOTE_COLOR) {
                hideTransparencyBar(false);
            } else {
                hideTransparencyBar(true);
            }

            iv.setBackgroundResource(R.drawable.border_rectangle_shape_primary);
        } else {
            // Resource id 0 removes the view's background, which is the outline.
            iv.setBackgroundResource(0);
        }
    }


    /**
     * Hiding uses INVISIBLE, which keeps the container's space in the layout so the controls below
     * do not shift, and makes the bar unclickable; showing puts the stored background transparency
     * back into the bar.
     */
    private void hideTransparencyBar(boolean hide) {
        if (hide) {
            constraintLayoutTransparencyOpacityContainer.setVisibility(View.INVISIBLE);
            transparencyOpacityBar.setClickable(false);
            if (currentlyCheckedOption == CurrentlyCheckedOption.BACKGROUND_NOTE_COLOR) {
                this.lastTransparencyOpacitySettingTemp = transparencyOpacityBar.getOpacity();
            }

        } else {
            constraintLayoutTransparencyOpacityContainer.setVisibility(View.VISIBLE);
            transparencyOpacityBar.setClickable(true);
            transparencyOpacityBar.setOpacity(lastTransparencyOpacitySettingTemp);
        }
    }

    /**
     * Lets a save through only if more than 500 ms passed since the last allowed one, and moves
     * the timestamp only then, so refused calls do not push the window forward. Example: allowed
     * at t=1000, refused at 1400 and at 1500 (exactly 500 is not more), allowed at 1501.
     */
    protected boolean shouldAutosave() {
        boolean should_autosave;
        long deltaAutosave = System.currentTimeMillis() - lastUpdatedMillisAutosave;
        if (deltaAutosave > AUTOSAVE_MINIMUM_WAIT_MILLIS) {
            should_autosave = true;
            lastUpdatedMillisAutosave = System.currentTimeMillis();
            System.out.println("SETTINGS SHOULD AUTOSAVE YES");
        } else {
            should_autosave = false;
            System.out.println("SETTINGS SHOULD AUTOSAVE NO");
        }
        return should_autosave;
    }


    /**
     * Decides whether the edits since the last preview refresh are large enough to rebuild the
     * preview and try a save, so small slider jitter does not rebuild it on every callback.
     */
    protected boolean shouldUpdateColorSettingsDistanceExampleViewer() {
        boolean shouldUpdate = false;
        int distanceDeltaTrasparency;
        int distanceDeltaBackground;
        int distanceDeltaTextPrimary;
        int distanceDeltaTextSecondary;
        int distanceDeltaTextHighlight;

        // Plain int subtraction of the packed values; when one value is negative and the other
        // positive the result can wrap around, and the sign flip below leaves Integer.MIN_VALUE
        // negative.
        distanceDeltaBackground = lastNoteBackgroundColorTemp - lastNoteBackgroundColorTempPreviousForDistanceCalc;
        distanceDeltaTrasparency = lastTransparencyOpacitySettingTemp - lastTransparencyOpacitySettingTempPreviousForDistanceCalc;
        distanceDeltaTextHighlight = lastTextHighlightColorTemp - lastTextHighlightColorTempPreviousForDistanceCalc;
        distanceDeltaTextPrimary = lastTextPrimaryColorTemp - lastTextPrimaryColorTempPreviousForDistanceCalc;
        distanceDeltaTextSecondary = lastTextSecondaryColorTemp - lastTextSecondaryColorTempPreviousForDistanceCalc;

        if (distanceDeltaBackground < 0) distanceDeltaBackground *= -1;
        if (distanceDeltaTextHighlight < 0) distanceDeltaTextHighlight *= -1;
        if (distanceDeltaTextPrimary < 0) distanceDeltaTextPrimary *= -1;
        if (distanceDeltaTextSecondary < 0) distanceDeltaTextSecondary *= -1;
        if (distanceDeltaTrasparency < 0) distanceDeltaTrasparency *= -1;

        // Example: background 0xFF102020 moving to 0xFF102030 gives 16 and passes, moving to
        // 0xFF10202F gives 15 and does not, while a change of one in a higher byte, such as green
        // (256), always passes. A pass snapshots all five values, not only the one that moved.
        if (distanceDeltaBackground > 15 || distanceDeltaTextHighlight > 15 || distanceDeltaTextPrimary > 15 || distanceDeltaTextSecondary > 15 || distanceDeltaTrasparency > 5) {
            lastNoteBackgroundColorTempPreviousForDistanceCalc = lastNoteBackgroundColorTemp;
            lastTransparencyOpacitySettingTempPreviousForDistanceCalc = lastTransparencyOpacitySettingTemp;
            lastTextHighlightColorTempPreviousForDistanceCalc = lastTextHighlightColorTemp;
            lastTextPrimaryColorTempPreviousForDistanceCalc = lastTextPrimaryColorTemp;
            lastTextSecondaryColorTempPreviousForDistanceCalc = lastTextSecondaryColorTemp;

            System.out.println("SETTINGS SHOULD UPDATE DISTANCE COLOR CHANGES YES");
            return true;
        } else {
            System.out.println("SETTINGS SHOULD UPDATE DISTANCE COLOR CHANGES NO");
            return shouldUpdate;
        }
    }

    /**
     * Throttled form used by the picker callbacks and the text size dialog.
     */
    protected boolean updateAndSaveFloatingColorsData() {
        return updateAndSaveFloatingColorsData(false);
    }


    /**
     * Writes only when something is pending and the call is either forced or allowed by the
     * throttle: copies all working values into DataSetPersistent, saves the settings file, mirrors
     * the values into the active floating note if there is one, and clears the pending flag.
     * Returns the file save result, or false when nothing was written.
     */
    protected boolean updateAndSaveFloatingColorsData(boolean forceUpdate) {
        boolean saved_successful = false;
        if (haveSomethingToSave && (forceUpdate || shouldAutosave())) {
            DataSetPersistent.get().changeBG(lastNoteBackgroundColorTemp);
            DataSetPersistent.get().changeFG(lastTextPrimaryColorTemp);
            DataSetPersistent.get().changeFGsecondary(lastTextSecondaryColorTemp);
            DataSetPersistent.get().changeBGtextHighlight(lastTextHighlightColorTemp);
            DataSetPersistent.get().INT_LAST_BACKGROUND_TRANSPARENCY_PERCENT = lastTransparencyOpacitySettingTemp;
            DataSetPersistent.get().setLastEditorFontSize(this.textsize);

            String file_name = SaveAndLoadUtils.SETTINGS_FILEPATH;

            saved_successful = DataSetPersistent.get().saveStartSettings(this, file_name);

            if (DataSetVolatile.get().getActiveFloatingNote(true) != null) {
                // The note's colors are read back from DataSetPersistent after the change calls,
                // so the note gets whatever form those setters stored.
                DataSetVolatile.get().getActiveFloatingNote().setFOREGROUND_COLOR(DataSetPersistent.get().getLastForegroundColorSetting());
                DataSetVolatile.get().getActiveFloatingNote().setBACKGROUND_COLOR(DataSetPersistent.get().getLastBackgroundColorSetting());
                DataSetVolatile.get().getActiveFloatingNote().setFOREGROUND_SECONDARY_COLOR(DataSetPersistent.get().getLastForegroundSecondaryColorSetting());
                DataSetVolatile.get().getActiveFloatingNote().setTEXT_BG_HIGHLIGHT_COLOR(DataSetPersistent.get().getLastTextBackgroundHighlightColorSetting());
                DataSetVolatile.get().getActiveFloatingNote().setTEXT_FONT_SIZE(textsize);
            }
            // Cleared whether or not saveStartSettings succeeded, so a failed write is not
            // repeated by the 600 ms retry.
            haveSomethingToSave = false;
        }
        return saved_successful;
    }

    /**
     * Rebuilds the preview on each call: clears the container, makes a sample FloatingNote with
     * the checkbox style, creates fresh views, gives the note the working colors and text size,
     * and hands everything to FloatingWindow.applyLayoutForViewsInitial in BIG_VIEW mode. It reads
     * only the working copies, so it shows unsaved edits.
     */
    protected void updateExampleViewer() {
        System.out.println("CHANGING SETTINGS EXAMPLEVIEWER");
        linearLayoutExampleViewer.removeAllViews();
        String msg = getResources().getString(R.string.floating_note_test_text);
        FloatingNote floatingNote = new FloatingNote(msg);
        floatingNote.setUseCheckboxStyle(true, true, this);
        LinearLayout linearLayoutRoot = new LinearLayout(this);
        ConstraintLayout constraintLayoutTopView = new ConstraintLayout(this);
        LinearLayout linearLayoutMiddleEditorView = new LinearLayout(this);
        ConstraintLayout constraintLayoutBottomControlsView = new ConstraintLayout(this);
        ImageButton imageButtonMenu = new ImageButton(this);
        ImageButton imageButtonPin = new ImageButton(this);
        ImageView imageViewDragHandler = new ImageView(this);
        ImageView imageViewDragResizeHandler = new ImageView(this);
        ImageButton imageButtonAction1 = new ImageButton(this);
        ImageButton imageButtonAction2 = new ImageButton(this);
        ImageButton imageButtonAction3 = new ImageButton(this);
        TextView textViewTitle = new TextView(this);
        ConstraintLayout constraintLayoutBottomResizeView = new ConstraintLayout(this);

        floatingNote.setBACKGROUND_COLOR(lastNoteBackgroundColorTemp);
        floatingNote.setFOREGROUND_COLOR(lastTextPrimaryColorTemp);
        floatingNote.setFOREGROUND_SECONDARY_COLOR(lastTextSecondaryColorTemp);
        floatingNote.setTEXT_BG_HIGHLIGHT_COLOR(lastTextHighlightColorTemp);
        floatingNote.setTEXT_FONT_SIZE(textsize);

        RichEditorCustomized richEditorCustomized = FloatingWindow.applyLayoutForViewsInitial(this, FloatingWindowMode.BIG_VIEW, floatingNote, null, new VisibilityMatrix(), true
                , linearLayoutRoot, constraintLayoutTopView, linearLayoutMiddleEditorView, constraintLayoutBottomControlsView, imageButtonMenu, imageButtonPin,
                imageViewDragHandler, imageViewDragResizeHandler, imageButtonAction1, imageButtonAction2, imageButtonAction3, textViewTitle, constraintLayoutBottomResizeView);

        // The returned editor then gets the secondary text color and the highlight color applied
        // across its whole text.
        richEditorCustomized.updateTextColorGlobalEqual(lastTextSecondaryColorTemp);
        richEditorCustomized.updateTextBackgroundColorGlobalEqual(lastTextHighlightColorTemp);

        linearLayoutExampleViewer.addView(linearLayoutRoot);
    }

    /**
     * Back does no save of its own; only changes already written by an autosave persist.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Base for the click listeners: keeps the activity passed in, which the anonymous subclasses
     * reach as settingsActivity.
     */
    abstract class OnClickListener_ST implements View.OnClickListener {
        SettingsActivity settingsActivity;

        public OnClickListener_ST(SettingsActivity settingsActivity) {
            this.settingsActivity = settingsActivity;
        }
    }

    /**
     * Same pattern for radio group, compound button and seek bar listeners.
     */
    abstract class OnCheckedChangeListener_ST implements RadioGroup.OnCheckedChangeListener {
        SettingsActivity settingsActivity;

        public OnCheckedChangeListener_ST(SettingsActivity settingsActivity) {
            this.settingsActivity = settingsActivity;
        }
    }

    abstract class OnCheckedChangeListener_STcomp implements CompoundButton.OnCheckedChangeListener {
        SettingsActivity settingsActivity;

        public OnCheckedChangeListener_STcomp(SettingsActivity settingsActivity) {
            this.settingsActivity = settingsActivity;
        }
    }

    abstract class OnSeekBarChangeListener_ST implements SeekBar.OnSeekBarChangeListener {
        SettingsActivity settingsActivity;

        public OnSeekBarChangeListener_ST(SettingsActivity settingsActivity) {
            this.settingsActivity = settingsActivity;
        }
    }


    /**
     * Color target the shared picker is editing; only BACKGROUND_NOTE_COLOR shows the transparency
     * bar and records opacity.
     */
    enum CurrentlyCheckedOption {
        BACKGROUND_NOTE_COLOR,
        TEXT_PRIMARY_COLOR,
        TEXT_SECONDARY_COLOR,
        TEXT_BACKGROUD_HIGHLIGHTING_COLOR,
    }
}
