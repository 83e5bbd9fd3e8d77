/*
 * Extends the WebView-based RichEditor with Java-side flags that mirror the formatting state,
 * calls into JavaScript functions of the editor page, and one-time insertion of HTML or CSS keyed
 * by an MD5 hash. The formatting setters call the library method and then flip or set a flag; the
 * _NOTOGGLE variants apply the format and leave the flags alone, and the setUpdate_*_UNCHECKED
 * setters overwrite flags without touching the editor, so the flags can be synced to reported
 * state. Every script goes through exec, which retries every 100 ms until the page reports ready.
 */
package com.telmevik.floatingnotekeeper.customeditorfunctions;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.ValueCallback;

import com.telmevik.floatingnotekeeper.appdata.DataSetPersistent;
import com.telmevik.floatingnotekeeper.converter.ConverterUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

public class RichEditorCustomized extends RichEditor {


    /**
     * MD5 hex strings of everything inserted through insertCustomHtmlOnce or insertCustomCSSOnce,
     * shared by both and kept for the life of this instance; it is never cleared here.
     */
    private List<String> onetimeStoredHashes = new ArrayList<>();

    /**
     * These flags change only through methods of this class, never by reading the editor, so they
     * match the page only as far as callers keep them in sync.
     */
    private boolean alignCenterToggle;
    private boolean alignLeftToggle;
    private boolean alignRightToggle;
    private boolean boldToggle;
    private boolean italicToggle;
    private boolean strikeThroughToggle;
    private boolean underlineToggle;
    private boolean bgColorToggle;
    private boolean fgColorToggle;

    public RichEditorCustomized(Context context) {
        super(context);
        setDebugListeners();
        init();
    }

    public RichEditorCustomized(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDebugListeners();
        init();
    }


    private void init(){
        // The stored value is divided by 255, e.g. 51 gives an opacity of 0.2; a result outside 0
        // to 1 is rejected by updateImageOpacity with a printed message.
        float override_floatOpacityForappliedImages = DataSetPersistent.get().INT_LAST_BACKGROUND_TRANSPARENCY_PERCENT /255f;
        updateImageOpacity(override_floatOpacityForappliedImages);

    }

    /**
     * The UNCHECKED setters only overwrite the flag and send nothing to the editor, so the flag
     * can be set to state the editor has reported.
     */
    public void setUpdate_alignLeftToggle_UNCHECKED(boolean alignLeftToggle) {
        this.alignLeftToggle = alignLeftToggle;
    }

    public void setUpdate_alignCenterToggle_UNCHECKED(boolean alignCenterToggle) {
        this.alignCenterToggle = alignCenterToggle;
    }

    public void setUpdate_alignRightToggle_UNCHECKED(boolean alignRightToggle) {
        this.alignRightToggle = alignRightToggle;
    }

    public void setUpdate_boldToggle_UNCHECKED(boolean boldToggle) {
        this.boldToggle = boldToggle;
    }

    public void setUpdate_italicToggle_UNCHECKED(boolean italicToggle) {
        this.italicToggle = italicToggle;
    }

    public void setUpdate_strikeThroughToggle_UNCHECKED(boolean strikeThroughToggle) {
        this.strikeThroughToggle = strikeThroughToggle;
    }

    public void setUpdate_underlineToggle_UNCHECKED(boolean underlineToggle) {
        this.underlineToggle = underlineToggle;
    }

    public void setUpdate_fgColorToggle_UNCHECKED(boolean fgColorToggle) {
        this.fgColorToggle = fgColorToggle;
    }

    public void setUpdate_bgColorToggle_UNCHECKED(boolean bgColorToggle) {
        this.bgColorToggle = bgColorToggle;
    }

    @Override
    public void setAlignLeft() {
        // Alignment flags are kept exclusive: after any of the three setters exactly one of them
        // is true.
        super.setAlignLeft();
        alignLeftToggle=true;
        alignCenterToggle=false;
        alignRightToggle=false;
    }

    public boolean getAlignLeftToggle() {
        return this.alignLeftToggle;
    }

    @Override
    public void setAlignCenter() {
        super.setAlignCenter();
        alignLeftToggle=false;
        alignCenterToggle=true;
        alignRightToggle=false;
    }

    public boolean getAlignCenterToggle() {
        return this.alignCenterToggle;
    }

    @Override
    public void setAlignRight() {
        super.setAlignRight();
        alignLeftToggle=false;
        alignCenterToggle=false;
        alignRightToggle=true;
    }

    public boolean getAlignRightToggle() {
        return this.alignRightToggle;
    }


    /**
     * Similar to {@link RichEditor#setBold()} but does not flip the tracked toggle state.
     * @see RichEditor#setBold()
     */
    public void setBold_NOTOGGLE() {
        super.setBold();
    }

    @Override
    public void setBold() {
        super.setBold();
        // The flag is flipped on every call on the assumption that the command toggles the format,
        // so two calls leave it as it began.
        this.boldToggle = !this.boldToggle;
    }
    public boolean getBoldToggle() {
        return boldToggle;
    }

    /**
     * Similar to {@link RichEditor#setItalic()} but does not flip the tracked toggle state.
     * @see RichEditor#setItalic()
     */
    public void setItalic_NOTOGGLE() {
        super.setItalic();
    }

    @Override
    public void setItalic() {
        super.setItalic();
        this.italicToggle = !this.italicToggle;
    }
    public boolean getItalicToggle() {
        return italicToggle;
    }

    /**
     * Similar to {@link RichEditor#setStrikeThrough()} but does not flip the tracked toggle state.
     * @see RichEditor#setStrikeThrough()
     */
    public void setStrikeThrough_NOTOGGLE() {
        super.setStrikeThrough();
    }

    @Override
    public void setStrikeThrough() {
        super.setStrikeThrough();
        this.strikeThroughToggle = !this.strikeThroughToggle;
    }
    public boolean getStrikeThroughToggle() {
        return strikeThroughToggle;
    }

    /**
     * Similar to {@link RichEditor#setUnderline()} but does not flip the tracked toggle state.
     * @see RichEditor#setUnderline()
     */
    public void setUnderline_NOTOGGLE() {
        super.setUnderline();
    }

    @Override
    public void setUnderline() {
        super.setUnderline();
        this.underlineToggle = !this.underlineToggle;
    }
    public boolean getUnderlineToggle() {
        return underlineToggle;
    }

    public boolean getTextColorToggle() {
        return fgColorToggle;
    }

    public boolean getTextBackgroundColorToggle() {
        return bgColorToggle;
    }

    public RichEditorCustomized(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // The text color flag is flipped here, while setTextBackgroundColor(int) sets its flag to
        // true and unsetTextbackgroundColor sets it to false; the String overload of
        // setTextBackgroundColor leaves the flag untouched.
        this.fgColorToggle = !this.fgColorToggle;
    }
    public void setTextColor_NOTOGGLE(int color) {
        super.setTextColor(color);
    }
    public void updateTextColorGlobalEqual(int color) {
        // The color goes to the page as "#RRGGBB" with alpha dropped, and the page function
        // recolors the matching elements already in the document.
        exec("javascript:updateSecondaryTextColorElementsToNewColor('" + ConverterUtil.convertHex6ColorStringFromIntColor(color) + "');");
    }


    @Override
    public void setTextBackgroundColor(int color) {
        super.setTextBackgroundColor(color);
        this.bgColorToggle=true;
    }
    public void updateTextBackgroundColorGlobalEqual(int color) {
        exec("javascript:updateBackgroundColorElementsToNewColor('" + ConverterUtil.convertHex6ColorStringFromIntColor(color) + "');");
    }


    public void insertCustomHtml(String htmlFragmentNoCheckboxesBecauseNotSupported){
        // The one-argument form always applies the leading "<" check.
        insertCustomHtml(htmlFragmentNoCheckboxesBecauseNotSupported,false);
    }


    public void insertCustomHtml(String htmlFragment,boolean skipBasicValidation){
        // The only check is that the fragment starts with "<"; prepareInsert is queued before the
        // insert so the two page calls run in that order.
        if(skipBasicValidation||htmlFragment.startsWith("<")){
            exec("javascript:RE.prepareInsert();");
            exec("javascript:RE.insertCustomHtml('" + htmlFragment + "');");
        }else{
            System.out.println("This line doesn't look like valid html (very basic validation, might be wrong? use skipBasicValidation if you are sure): " +htmlFragment);
        }
    }


    /**
     * Hex-encodes the digest with each byte giving two lowercase digits, high nibble first (a byte
     * 0x3A gives "3a"), so 16 bytes yield 32 characters. The bytes come from the platform default
     * charset. If MD5 is unavailable the input itself is returned, and the once-only checks then
     * compare raw strings.
     */
    private String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (byte b : a) {
                sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return in;
    }


    public void insertCustomHtmlOnce(String htmlLine){
        insertCustomHtmlOnce(htmlLine,false);
    }


    /**
     * Remove the background color again.
     */
    public void unsetTextbackgroundColor() {
        exec("javascript:RE.unsetTextbackgroundColor();");
        this.bgColorToggle = false;
    }

    /**
     * Trigger the background color formatting with a customized color
     * @param color May be a single color like #11559900 or 0x11559900 or gradient like #ff345555-#0099ff34-#45aaee34
     */
    public void setTextBackgroundColor(String color) {
        exec("javascript:RE.prepareInsert();");
        exec("javascript:RE.setTextBackgroundColor('" + color + "');");
    }

    /**
     * Trigger the background color formatting with a customized color
     * The removal of the background is done automatically.
     * @param color Example #11559900 or 0x11559900
     */
    @Deprecated
    public void setBackgroundColorOnce(int color) {
        String colorAsString = ConverterUtil.convertHex6ColorStringFromIntColor(color);
        exec("javascript:RE.setTextBackgroundColorOnce('" + colorAsString + "');");
    }

    /**
     * Trigger the background color formatting with a customized color
     * The removal of the background is done automatically.
     * @param colorString May be a single color like #11559900 or 0x11559900 or gradient like #ff345555-#0099ff34-#45aaee34
     */
    @Deprecated
    public void setBackgroundColorOnce(String colorString) {
        exec("javascript:RE.setTextBackgroundColorOnce('" + colorString + "');");
    }

    /**
     * Toggles the text background highlight
     */
    @Deprecated
    public void toggleTextBackgroundColor(){
        exec("javascript:RE.toggleTextBackgroundHilite();");
    }

    /**
     * The hash is recorded right after the insert is queued, so a second call with the same line
     * is skipped and logged. Because HTML and CSS share one list, a CSS string equal to an earlier
     * HTML line also counts as already added.
     */
    public void insertCustomHtmlOnce(String htmlLine,boolean skipBasicValidation){
        if(skipBasicValidation||htmlLine.startsWith("<")){
            String md5 = md5(htmlLine);
            boolean exists = false;
            for(String line : onetimeStoredHashes){
                if(md5.equals(line)){
                    exists  = true;
                    break;
                }
            }

            if(!exists) {
                exec("javascript:RE.prepareInsert();");
                exec("javascript:RE.insertCustomHtml('" + htmlLine + "');");
                onetimeStoredHashes.add(md5);
            }else{
                System.out.println("This html line was already added. md5hash: "+md5);
            }
        }else{
            System.out.println("This line doesn't look like valid html (very basic validation, might be wrong? use skipBasicValidation if you are sure): " +htmlLine);
        }
    }




    /**
     * Convenience function to update the opacity ofall images.
     * Pass a value between 0 and 1 where 0 - transparent and 1 - opaque
     * @param opacity between 0 (transparent) and 1 (opaque)
     */
    public void updateImageOpacity( float opacity) {
        // Accepts 0 through 1 inclusive; any other value is reported on stderr and nothing is sent
        // to the page.
        if (!((opacity < 0) || (opacity > 1))) {
            exec("javascript:RE.updateImageOpacity(" + opacity + ");");
            System.out.println("javascript:RE.updateImageOpacity(" + opacity + ");");
        } else {
            System.err.println("Invalid opacity");
        }
    }

    @Deprecated
    public void insertCustomCSSOnce(String customCSS) {
        boolean exists = false;
        String md5 = md5(customCSS);
        for(String line : onetimeStoredHashes){
            if(md5.equals(line)){
                exists  = true;
                break;
            }
        }
        if(!exists) {
            exec("javascript:RE.insertCustomCSS('" + customCSS + "');");
            onetimeStoredHashes.add(md5);
            System.out.println("ADDED " + customCSS);
        }else{
            System.out.println("This css line was already added. md5hash: "+md5);
        }
    }

    @Override
    public String getHtml() {
        return super.getHtml();
    }

    /**
     * Retrieves the uri-encoded html of the editor content through the given callback.
     * @param onComplete receives the result of the evaluation
     */
    public void getHtmlTruly(ValueCallback<String> onComplete) {
        // The callback receives the result of the page function as evaluateJavascript returns it;
        // on the pre-KitKat branch of load the callback is never called.
        exec("javascript:RE.getHtmlUriencoded();", onComplete);
    }

    public void debugPrintCurrentHtmlDocumentEverything(){
        System.out.println("DEBUG_PRINT_VERBOSE rich editor print html : " + "debugging is not activated");
    }


    /**
     * When the page is not ready, the same call is posted again after 100 ms, with no limit on
     * retries.
     */
    protected void exec(final String trigger, final ValueCallback<String> callback) {
        if (isReady) {
            load(trigger,callback);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    exec(trigger,callback);
                }
            }, 100);
        }
    }

    private void load(String trigger, ValueCallback<String> callback){
        // evaluateJavascript exists from KitKat on and can return a value; older versions can only
        // run the script through loadUrl.
        if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(trigger,callback);
        }else{
            loadUrl(trigger);

        }
    }

    private void setDebugListeners() {
    }


}
