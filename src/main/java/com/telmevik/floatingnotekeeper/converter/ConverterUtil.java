/*
 * Static string helpers with no shared state: UTF-8 URL encoding and decoding, a short title taken
 * from plain text, HTML escaping, int colors turned into six-digit hex strings, and HTML turned
 * back into multiline plain text. Each method works on its argument alone, so they can be called
 * in any order.
 */
package com.telmevik.floatingnotekeeper.converter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.text.StringEscapeUtils;

abstract public class ConverterUtil {

    public static String encodeStringToUrlEncoded(String string) {
        try {
            string = URLEncoder.encode(string, "utf-8").replaceAll(" ", "%20");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is reported unsupported, the stack trace is printed and the input comes
            // back unchanged; the decoder below does the same.
            e.printStackTrace();
        }
        return string;
    }

    public static String decodeUrlEncodedString(String string) {
        try {
            string = URLDecoder.decode(string.replaceAll("%20", " "), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Returns the first non-empty line cut to 15 characters, or "" for null input. Example:
     * "\n\nShopping list today" splits to ["", "", "Shopping list today"], the loop skips the two
     * empty entries, and the result is "Shopping list t".
     */
    public static String convertTitleMax15FirstCharactersFromMultilinePlaintext(String string) {
        if(string==null) return "";
        String[] arr = string.split("\n");

        // split drops trailing empty strings, so input made only of newlines, such as "\n\n",
        // yields an empty array and must return here before arr[0] is read.
        if(arr.length==0) return "";

        String ret = arr[0];
        int i=1;
        // Stops at the first non-empty line or when the lines run out, so all-empty lines leave
        // ret as ""; a line of spaces counts as non-empty.
        while(ret.length()<=0&&arr.length>=i+1){
            ret = arr[i];
            i++;
        }

        if(ret.length()>15) return ret.substring(0,15);
        return ret;
    }

    public static String escapeCharactersForHtmlFormatFromPlaintext( String string) {
        String res = StringEscapeUtils.escapeHtml4(string);
        //Now the ' still needs escaping
        res = res.replaceAll("'", "&apos;");
        return res;

    }

    public static String convertHex6ColorStringFromIntColor(int color) {
        // Masking with 0xFFFFFF drops the alpha byte and the format pads to six uppercase digits,
        // e.g. 0xFF3366CC gives "#3366CC" and 0xFF gives "#0000FF".
        String colorHex = String.format("#%06X", (0xFFFFFF & color));
        return colorHex;
    }

    /**
     * Converts line-breaking elements to newlines, strips all remaining tags and unescapes html entities.
     */
    public static String convertHtmlStringToMultiplinePlaintext(String str) {
        String multilineText = str;
        // Line-breaking tags must become newlines before the general tag stripping below, which
        // would otherwise delete them with no break left; only these exact attribute-free
        // spellings match.
        multilineText = multilineText.replaceAll("<br>", "\n");
        multilineText = multilineText.replaceAll("</br>", "\n");
        multilineText = multilineText.replaceAll("<p>", "\n\n");
        multilineText = multilineText.replaceAll("</p>", "\n\n");

        multilineText = multilineText.replaceAll("<li>", "\n");
        multilineText = multilineText.replaceAll("<li style=\"\">","\n");//list item with an empty style attribute

        // This runs before unescapeHtml4 so that &nbsp; becomes a plain space rather than a
        // non-breaking one.
        multilineText = multilineText.replaceAll("&nbsp;", " ");

        int firstOcc;
        int firstOccp;
        // Each pass cuts from the first "<" through the first ">", e.g. "<b>hi</b>" becomes
        // "hi</b>" and then "hi".
        while (multilineText.contains("<") && multilineText.contains(">")) {
            firstOcc = multilineText.indexOf("<");
            firstOccp = multilineText.indexOf(">");

            if (firstOcc == -1 || firstOccp == -1) {
                System.err.println("Something went wrong! can not remove <...> from html");
                break;
            } else {
                multilineText = multilineText.substring(0, firstOcc) + multilineText.substring(firstOccp + 1);
            }
        }

        // Unescaping comes last so that text such as &lt;b&gt; is not stripped as a tag.
        multilineText = StringEscapeUtils.unescapeHtml4(multilineText);
        return multilineText;
    }

}
