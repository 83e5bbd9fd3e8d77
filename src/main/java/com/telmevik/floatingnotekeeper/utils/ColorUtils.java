package com.telmevik.floatingnotekeeper.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import org.apache.commons.lang3.StringUtils;

public abstract class ColorUtils {
    public static int getResourceColor23(Context c, int id){
        // Two-argument getColor needs API level 23 or higher. A null theme means no theme
        // attributes are resolved.
        return c.getResources().getColor(id, null);
    }
    public static int getResourceColor23(Context c, int id, Resources.Theme theme){
        return c.getResources().getColor(id, theme);
    }
    public static int getResourceColor(Context c, int id) {
        // One-argument getColor, deprecated from API 23 onward.
        return c.getResources().getColor(id);
    }



    public enum LightenDarkenOptions{
        BRIGHTER,
        DARKER
    }

    /*
      This method creates a new color, lightened or darkened by the specified percentageAmount.
      The alpha value is kept.
      With 1.0f: return color is 100% white (or black, depending on enum)
      With 0.0f: return color is 100% same as color param
      Without an option, the rgb channels become 0.
     */
    public static int colorLightenDarken(int colorARGB, LightenDarkenOptions opt, float percentageAmount) {
        //breaking down whole int into pieces, so that pieces can be recalculated
        float red = Color.red(colorARGB),
                green = Color.green(colorARGB),
                blue = Color.blue(colorARGB),
                alpha = Color.alpha(colorARGB);

        //distance of each piece to the maximum value
        float redInverse = 255 - red;
        float greenInverse = 255 - green;
        float blueInverse = 255 - blue;

        // Clamping runs after the inverses are computed; that is fine because they do not depend
        // on the percentage.
        if (percentageAmount < 0) {
            System.out.println("Unallowed percentage value " + percentageAmount + " changed to 0f");
            percentageAmount = 0f;
        }
        if (percentageAmount > 1) {
            System.out.println("Unallowed percentage value " + percentageAmount + " changed to 1f");
            percentageAmount = 1f;
        }

        // Moves each channel toward 255 by the fraction: red 100 at 0.5 gives 100 + 155*0.5 =
        // 177.5, stored as 177.
        if (opt == LightenDarkenOptions.BRIGHTER) {

            //apply percentage delta
            red += redInverse * percentageAmount;
            green += greenInverse * percentageAmount;
            blue += blueInverse * percentageAmount;
        } else if (opt == LightenDarkenOptions.DARKER) {

            // Scales each channel toward 0: red 200 at 0.25 gives 150.
            red *= (1 - percentageAmount);
            green *= (1 - percentageAmount);
            blue *= (1 - percentageAmount);
        } else {
            // Reached only when opt is null, since the enum has just two values. Alpha is still
            // kept.
            red = 0f;
            green = 0f;
            blue = 0f;
        }

        // The int casts truncate fractions. The color is rebuilt into an int through a hex string
        // and Color.parseColor.
        return colorIntFromhex6orHex8(createHexColorFromARGB((int) alpha, (int) red, (int) green, (int) blue));
    }

    public static String colorIntegerToRGBAhex(int colorInt) {  //parameter should already contain color opacity
        String hexColor = createHexColorFromARGB(Color.alpha(colorInt), Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt));
        return hexColor;
    }

    /*
       a,r,g,b in that order, with hexstring length 8, values are clamped to 0..255
       create human readable hex argb color: "#" + "FFFFFFFF";
    */
    public static String createHexColorFromARGB(int a, int r, int g, int b) {
        // Clamping keeps each part to at most two hex digits, so the result always has 8 digits
        // after '#'.
        if(a < 0) a = 0;
        if(a > 255) a = 255;
        if(r < 0) r = 0;
        if(r > 255) r = 255;
        if(g < 0) g = 0;
        if(g > 255) g = 255;
        if(b < 0) b = 0;
        if(b > 255) b = 255;

        String sa = Integer.toHexString(a), sr = Integer.toHexString(r), sg = Integer.toHexString(g), sb = Integer.toHexString(b);
        // Pads single digits, so 10 becomes "0a". Without padding the channels would shift
        // position in the joined string.
        sa = (sa.length()==1 ? "0" + sa : sa);
        sr = (sr.length()==1 ? "0" + sr : sr);
        sg = (sg.length()==1 ? "0" + sg : sg);
        sb = (sb.length()==1 ? "0" + sb : sb);

        String interpretationString = "#" + sa + sr + sg + sb;
        return interpretationString;
    }



    /*
       Hex6 string (single appearance of rgb colors) -----> You can think of it as: STANDARD!
       r,g,b in that order, with hexstring length 6, values are clamped to 0..255
       create human readable hex rgb color: "#" + "FFFFFF";
    */
    public static String colorIntegerToRGBhex(int colorInt) {  //alpha of the parameter is ignored
        String hexColor = createHexColorFromRGB(Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt));
        return hexColor;
    }

    /**
     * Same clamping and padding as the ARGB version, always giving "#" plus 6 digits.
     */
    public static String createHexColorFromRGB(int r, int g, int b) {
        if(r < 0) r = 0;
        if(r > 255) r = 255;
        if(g < 0) g = 0;
        if(g > 255) g = 255;
        if(b < 0) b = 0;
        if(b > 255) b = 255;

        String sr = Integer.toHexString(r), sg = Integer.toHexString(g), sb = Integer.toHexString(b);
        sr = (sr.length()==1 ? "0" + sr : sr);
        sg = (sg.length()==1 ? "0" + sg : sg);
        sb = (sb.length()==1 ? "0" + sb : sb);

        String interpretationString = "#" + sr + sg + sb;
        return interpretationString;
    }

    // expands a "#RGB" string to "#RRGGBB"
    public static String populateHex3ToHex6String(String hex3) throws Exception {
        // Only the length is checked, with '#' counted: "#abc" gives "#aabbcc".
        if(hex3.length() != 4)
        {
            throw new Exception("Not a hex3 string!");
        }
        return "#" + StringUtils.repeat(hex3.substring(1, 2), 2) + StringUtils.repeat(hex3.substring(2, 3), 2) + StringUtils.repeat(hex3.substring(3, 4), 2);
    }


    // accepts strings format: #RRGGBB, #AARRGGBB or a color name understood by android.graphics.Color.parseColor
    /*- returning color integer in format (4x 8bit): alpha,red,green,blue*/
    public static int colorIntFromhex6orHex8(String hex3hex4Hex6orHex8colorString) {
        // Color.parseColor throws IllegalArgumentException for an unknown format. A 6-digit string
        // comes back fully opaque, with alpha 0xFF.
        return Color.parseColor(hex3hex4Hex6orHex8colorString);
    }

    /*
        returns the rgb part of the color, fully opaque.
     */
    public static int getColorIntWithoutAlphaTransparency(int intValue)
    {
        //get color color without transparency(alpha color value)
        return colorIntFromhex6orHex8(colorIntegerToRGBhex(intValue));
    }

    /*
        returns the rgb part of the color with the given alpha value.
     */
    public static int addCustomTransparencyToColor(int intRGB, int alphaColor0to254) throws Exception {
        // Accepts 0 to 254 inclusive; any other value throws before any conversion.
        if(!(alphaColor0to254 > 254))
        {
            if(!(alphaColor0to254 < 0))
            {

            }
            else
            {
                throw new Exception("Invalid alpha color value (customTransparency0to254): "+alphaColor0to254);
            }
        }
        else
        {
            throw  new Exception("Invalid alpha color value (customTransparency0to254): "+alphaColor0to254);
        }
        //prepend alpha color value to the rgb values. so transparency(alpha) value will be added left of int value in ARGB format for android.
        String val = Integer.toHexString(alphaColor0to254);
        // toHexString output never contains '#', so the prefix is always added here, and 5 then
        // becomes "#05".
        if(!val.startsWith("#"))
            val = "#"+val;
        //insert leading "0" for 1-digit numbers, otherwise parsing fails
        val = (val.length() == 2 ? "#0"+val.substring(1) : val);
        // Appends the six rgb digits and drops the input's own alpha: alpha 128 with 0xFF112233
        // gives "#80112233".
        val += colorIntegerToRGBhex(intRGB).replace("#","");

        return colorIntFromhex6orHex8(val);
    }

    /*
    checks if param alpha is below the minimum boundary - if so, replace it with the boundary value and return new color
     */
    public static int applyMinimumAlpha(int colorARGB, int minimumAlphaBoundary0To253) throws Exception {
        // Accepts 0 to 253; any other value throws before the color is examined. This keeps the
        // value inside addCustomTransparencyToColor's 0..254 range.
        if(!(minimumAlphaBoundary0To253 > 253))
        {
            if(!(minimumAlphaBoundary0To253 < 0))
            {

            }
            else
            {
                throw new Exception("Invalid alpha color value (minimumAlphaBoundary0To253): "+minimumAlphaBoundary0To253);
            }
        }
        else
        {
            throw  new Exception("Invalid alpha color value (minimumAlphaBoundary0To253): "+minimumAlphaBoundary0To253);
        }

        // Only ever raises alpha. A color already at or above the boundary is returned unchanged.
        if(Color.alpha(colorARGB) < minimumAlphaBoundary0To253)
        {
            colorARGB = addCustomTransparencyToColor(colorARGB, minimumAlphaBoundary0To253);
        }
        return colorARGB;
    }

    //only rgb channels no alpha
    public static int colorRGBwithoutAlpha(int colorARgb) {
        // Gives the same result as getColorIntWithoutAlphaTransparency: rgb kept, alpha forced to
        // 0xFF.
        return colorIntFromhex6orHex8(colorIntegerToRGBhex(colorARgb));
    }

    public static void debugPrintColorInfo(String prefixName, int colorInt){
        String s = "DEBUG COLOR INFO (" + prefixName + ") : ";
        System.out.println( s + "(int rgba) \t " + colorInt);
        System.out.println( s + "(rgba hex) \t " + ColorUtils.colorIntegerToRGBAhex(colorInt));
        System.out.println( s + "(rgb hex) \t " + ColorUtils.colorIntegerToRGBhex(colorInt));
        System.out.println( s + "(int no-alpha) \t " + ColorUtils.getColorIntWithoutAlphaTransparency(colorInt));
    }

}
