/*
 * Adapts the RichEditor decoration-state callback into one hook per formatting kind. On each
 * callback the reported type list is folded into flags, and every hook is then called with true or
 * false, so a subclass gets the full state each time, not just what changed. Nine hooks are
 * abstract and must be implemented; the heading and list hooks default to doing nothing.
 */
package com.telmevik.floatingnotekeeper.customeditorfunctions;

import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

abstract public class OnDecorationStateListenerHelper implements RichEditor.OnDecorationStateListener {

    /**
     * Builds a bracketed, comma-separated list such as "[BOLD, ITALIC]" and prints it with the
     * text only when the flag is set.
     */
    private void debug(boolean debugEnabled, String text, List<RichEditor.Type> types) {
        if (debugEnabled) {
            String out = "[";
            for (int i = 0; i < types.size(); i++) {
                out += types.get(i).toString();
                if (i < types.size() - 1) {
                    out += ", ";
                }
            }
            out += "]";

            System.out.println("RICH EDITOR DEBUG: OnDecorationStateListener  text " + text + " types " + out);
        }
    }

    @Override
    public void onStateChangeListener(String text, List<RichEditor.Type> types) {

        // The flag is fixed to true, so every state callback is printed to stdout.
        boolean b=true;
        debug(b,text,types);

        boolean hasBold = false;
        boolean hasItalic = false;
        boolean hasStrikeThrough = false;
        boolean hasUnderline = false;

        boolean isH1 = false;
        boolean isH2 = false;
        boolean isH3 = false;
        boolean isH4 = false;
        boolean isH5 = false;
        boolean isH6 = false;

        // Used as a boolean with only 0 and 1; the list hooks test it with == 1.
        int isOL = 0;
        boolean isUL = false;

        boolean bgColor = false;
        boolean fgColor = false;

        boolean justLeft = false;
        boolean justCenter = false;
        boolean justRight = false;


        // Duplicate entries just set the same flag again, and types without a case fall to default
        // and are ignored.
        for (int i = 0; i < types.size(); i++) {
            switch (types.get(i)) {
                case BOLD: {
                    hasBold = true;
                    break;
                }
                case ITALIC: {
                    hasItalic = true;
                    break;
                }
                case STRIKETHROUGH: {
                    hasStrikeThrough = true;
                    break;
                }
                case UNDERLINE: {
                    hasUnderline = true;
                    break;
                }
                case H1:
                    isH1 = true;
                break;
                case H2:
                    isH2 = true;
                    break;
                case H3:
                    isH3 = true;
                    break;
                case H4:
                    isH4 = true;
                    break;
                case H5:
                    isH5 = true;
                    break;
                case H6:
                    isH6 = true;
                    break;
                case ORDEREDLIST:
                    isOL = 1;
                    break;
                case UNORDEREDLIST:
                    isUL = true;
                    break;
                case JUSTIFYCENTER:
                    justCenter = true;
                    break;
                case JUSTUFYLEFT:
                    justLeft = true;
                    break;
                case JUSTIFYRIGHT:
                    justRight = true;
                    break;

                case FONTFGCOLOR:
                    fgColor = true;
                    break;
                case SPANBGCOLOR:
                    bgColor = true;
                    break;

                default:
                    break;
            }
        }

        //highlight "left" if no other alignment is active, since left is the default alignment
        boolean set_justLeft_defaultIsLeftalignmentIfNoneSet_IncaseHTMLwithoutattributesOrAttributeChangedFromAnotherOSsoonAndStillOpenEditor = !(justCenter || justRight) || justLeft;

        // A "JUSTIFYLEFT" substring anywhere in the callback text forces left on, even when center
        // or right is also reported.
        if (text.contains("JUSTIFYLEFT")) {
            set_justLeft_defaultIsLeftalignmentIfNoneSet_IncaseHTMLwithoutattributesOrAttributeChangedFromAnotherOSsoonAndStillOpenEditor = true;
        }

        // Every hook is called on every callback, including with false, so a subclass can clear a
        // button whose format is no longer active.
        onBoldDecorationChange(hasBold);
        onItalicDecorationChange(hasItalic);
        onUnderlineDecorationChange(hasUnderline);
        onStrikethroughDecorationChange(hasStrikeThrough);


        onJustifyAlignmentLEFTDecorationChange(set_justLeft_defaultIsLeftalignmentIfNoneSet_IncaseHTMLwithoutattributesOrAttributeChangedFromAnotherOSsoonAndStillOpenEditor);
        onJustifyAlignmentCENTERDecorationChange(justCenter);
        onJustifyAlignmentRIGHTDecorationChange(justRight);


        // The combined hook is true for either list type; the ordered-only hook is true only when
        // ordered is reported without unordered, e.g. both reported gives combined true,
        // ordered-only false and unordered true.
        onOrderedlistOrUnorderedlistDecorationChange((isOL == 1) || isUL);
        onOrderedlistRealDecorationChange((isOL == 1) && (!isUL));
        onUnorderedlistDecorationChange(isUL);

        onH1DecorationChange(isH1);
        onH2DecorationChange(isH2);
        onH3DecorationChange(isH3);
        onH4DecorationChange(isH4);
        onH5DecorationChange(isH5);
        onH6DecorationChange(isH6);

        onFontFgSecondaryColorDecorationChange(fgColor);
        onSpanBgHighlightColorDecorationChange(bgColor);

    }

     /**
      * Abstract hooks: a subclass must handle the alignment, inline style and color states.
      */
     public abstract void onJustifyAlignmentRIGHTDecorationChange(boolean active);
     public abstract void onJustifyAlignmentCENTERDecorationChange(boolean active);
     public abstract void onJustifyAlignmentLEFTDecorationChange(boolean active);
     public abstract void onStrikethroughDecorationChange(boolean active);
     public abstract void onUnderlineDecorationChange(boolean active);
     public abstract void onItalicDecorationChange(boolean active);
     public abstract void onBoldDecorationChange(boolean active);
     public abstract void onSpanBgHighlightColorDecorationChange(boolean active);
     public abstract void onFontFgSecondaryColorDecorationChange(boolean active);

     /**
      * Default no-ops, called like the others; override only those that are needed.
      */
     public void onH1DecorationChange(boolean active){};
     public void onH2DecorationChange(boolean active){};
     public void onH3DecorationChange(boolean active){};
     public void onH4DecorationChange(boolean active){};
     public void onH5DecorationChange(boolean active){};
     public void onH6DecorationChange(boolean active){};


     public void onUnorderedlistDecorationChange(boolean active){};
     public void onOrderedlistRealDecorationChange(boolean active){};
     public void onOrderedlistOrUnorderedlistDecorationChange(boolean active){};




}
