package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds only static members, and the protected constructor keeps it from being created outside the
 * package and its subclasses. The unchecked suppression covers put and add calls on JSONObject and
 * JSONArray, which extend raw HashMap and ArrayList.
 */
@SuppressWarnings("unchecked")
public class SkinUtilities {

    /**
     * Registers this class's identifier string with ModuleVersion when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id: SkinUtilities.java 207693 2016-08-11 23:17:59Z builduser $");

    /**
     * Names of CSS generation templates; Background is the one this class itself passes to
     * CSSGen.pzGetCSS, from getBackground.
     */
    protected static final String BackgroundTab = "pzGetCSSBackgroundTab";
    protected static final String CustomAttributes = "pzGetCSSCustomAttributes";

    // Template for Font Color
    protected static final String FontColor = "pzGetCSSFontColor";
    // Template for Font
    protected static final String FontFamily = "pzGetCSSFontFamily";
    // Template for Font Size
    protected static final String FontSize = "pzGetCSSFontSize";
    // Template for Font Weight
    protected static final String FontWeight = "pzGetCSSFontWeight";
    // Template for TextDecoration
    protected static final String TextDecoration = "pzGetCSSTextDecoration";
    // Template for TextTransform
    protected static final String TextTransform = "pzGetCSSTextTransform";
    // Template for Background
    protected static final String Background = "pzGetCSSBackground";
    // Template for Padding
    protected static final String Padding = "pzGetCSSPadding";
    // Template for Border
    protected static final String Border = "pzGetCSSBorder";

    protected static final String FontAlign = "pzGetCSSFontAlign";
    protected static final String Image = "pzGetCSSImage";
    protected static final String Indent = "pzGetCSSIndent";
    protected static final String PropertyValue = "pzGetCSSPropertyValue";
    protected static final String Corner = "pzGetCSSCorner";

    protected static final String GeneralPageTextProp = "generalPageTextProp";
    protected static final String GeneralPageTextPage = "generalPageTextPage";
    protected static final String GeneralTextLabelProp = "GeneralLabelsTextLabelProp";
    protected static final String GeneralTextLabelPage = "GeneralLabelsTextLabelPage";
    protected static final String GeneralTextFieldProp = "GeneralLabelsTextFieldProp";
    protected static final String GeneralTextFieldPage = "GeneralLabelsTextFieldPage";

    protected static final String InputsNormalBgProp = "InputsNormalBgProp";
    protected static final String InputsNormalBgPage = "InputsNormalBgPage";
    protected static final String InputsNormalBorderProp = "InputsNormalBorderProp";
    protected static final String InputsNormalBorderPage = "InputsNormalBorderPage";
    protected static final String InputsNormalTextProp = "InputsNormalTextProp";
    protected static final String InputsNormalTextPage = "InputsNormalTextPage";

    protected static final String Outline = "pzGetCSSOutline";
    protected static final String hover = "Hover";
    protected static final String active = "Active";
    protected static final String focus = "Focus";

    protected static final String IsBorderRadiusAdded = "IsBorderRadiusAdded";

    /**
     * Bare names serve as JSON cache keys and page property names, while dotted forms such as
     * dotpyFormats and pzSortedFormatsStr are clipboard references passed to getProperty and
     * getIfPresent.
     */
    protected static final String pyName = "pyName";
    protected static final String pyElementRef = "pyElementRef";
    protected static final String pySortFormatRef = "pySortFormatRef";
    protected static final String pyFormats = "pyFormats";
    protected static final String pzSortedFormatsStr = ".pzSortedFormats";
    protected static final String valueStr = "value";
    protected static final String pyFormatOverridden = "pyFormatOverridden";
    protected static final String pyInheritedCategories = "pyInheritedCategories";
    protected static final String pyElements = "pyElements";
    protected static final String dotpyFormats = ".pyFormats";
    protected static final String pyPurpose = "pyPurpose";
    protected static final String dotpyInheritedFormats = ".pyInheritedFormats";
    private static final String PY_USE_CUSTOM = "pyUseCustom";
    private static final String PY_SAME = "pySame";
    private static final String PY_THEME_PROPERTY_REF = "pyThemePropertyRef";
    /**
     * Flags on pages are stored as text, so comparisons go against the string "false" (and "true"
     * elsewhere), never a boolean; an empty value matches neither.
     */
    private static final String CONST_FALSE = "false";

    /**
     * Only these properties are copied into the minimised pages that fill the sorted lists, so a
     * sorted entry carries name, references and flags but no style data.
     */
    private static final String[] formatObjKeys = {
        "pyElementRef", "pySortFormatRef", "pyFormatOverriding",
        "pyFormatOverridden", "pyIsStandard", "pyUsageAnnotation",
        "pyName", "pyTemplateType", "pyFormatDisabled"
    };

    /**
     * Accepts only the four-value lower-case "hsla(" form: hue 0–359, saturation and lightness
     * 0–100 with a percent sign, and alpha 0, 1 or a one-digit fraction such as 0.5, with spaces
     * allowed around each value.
     */
    private static final String hsl_color_regex = "^hsla\\(\\s*(0|[1-9]\\d?|[12]\\d\\d|3[0-5]\\d)\\s*,\\s*((0|[1-9]\\d?|100)%)\\s*,\\s*((0|[1-9]\\d?|100)%)\\s*,\\s*((0.[1-9])|[01])\\s*\\)$";
    /**
     * Channels are 0–255, each optionally followed by a percent sign; alpha is 0, 1 or a fraction
     * like 0.25 whose digits after the point are 1–9. Example: "rgba(255, 128, 0, 0.5)" matches,
     * "rgba(256,0,0,1)" does not.
     */
    private static final String rgba_color_regex = "^rgba\\(\\s*(0|[1-9]\\d?|1\\d\\d?|2[0-4]\\d|25[0-5])%?\\s*,\\s*(0|[1-9]\\d?|1\\d\\d?|2[0-4]\\d|25[0-5])%?\\s*,\\s*(0|[1-9]\\d?|1\\d\\d?|2[0-4]\\d|25[0-5])%?\\s*,\\s*((0.[1-9]*)|[01])\\s*\\)$";
    /**
     * Needs no anchors because callers use matches(), which must consume the whole string: "#abc",
     * "#aabbcc" and "#aabbccdd" match, "abc" and "#abcd" do not.
     */
    private static final String hex_color_regex = "#([0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})";
    /**
     * Same channel rule as the rgba pattern, with exactly three values and no alpha.
     */
    private static final String rgb_color_regex = "^rgb\\(\\s*(0|[1-9]\\d?|1\\d\\d?|2[0-4]\\d|25[0-5])%?\\s*,\\s*(0|[1-9]\\d?|1\\d\\d?|2[0-4]\\d|25[0-5])%?\\s*,\\s*(0|[1-9]\\d?|1\\d\\d?|2[0-4]\\d|25[0-5])%?\\s*\\)$";
    /**
     * Maps lower-case CSS colour keywords to upper-case hex; lookups lower-case their input first,
     * so matching ignores case. Both "gray" and "grey" are present, and "transparent" is the one
     * eight-digit entry.
     */
    private static final Map<String, String> colorStringMap = new HashMap<String, String>();
    static {
        colorStringMap.put("transparent", "#00000000");
        colorStringMap.put("aliceblue", "#F0F8FF");
        colorStringMap.put("antiquewhite", "#FAEBD7");
        colorStringMap.put("aqua", "#00FFFF");
        colorStringMap.put("aquamarine", "#7FFFD4");
        colorStringMap.put("azure", "#F0FFFF");
        colorStringMap.put("beige", "#F5F5DC");
        colorStringMap.put("bisque", "#FFE4C4");
        colorStringMap.put("black", "#000000");
        colorStringMap.put("blanchedalmond", "#FFEBCD");
        colorStringMap.put("blue", "#0000FF");
        colorStringMap.put("blueviolet", "#8A2BE2");
        colorStringMap.put("brown", "#A52A2A");
        colorStringMap.put("burlywood", "#DEB887");
        colorStringMap.put("cadetblue", "#5F9EA0");
        colorStringMap.put("chartreuse", "#7FFF00");
        colorStringMap.put("chocolate", "#D2691E");
        colorStringMap.put("coral", "#FF7F50");
        colorStringMap.put("cornflowerblue", "#6495ED");
        colorStringMap.put("cornsilk", "#FFF8DC");
        colorStringMap.put("crimson", "#DC143C");
        colorStringMap.put("cyan", "#00FFFF");
        colorStringMap.put("darkblue", "#00008B");
        colorStringMap.put("darkcyan", "#008B8B");
        colorStringMap.put("darkgoldenrod", "#B8860B");
        colorStringMap.put("darkgray", "#A9A9A9");
        colorStringMap.put("darkgreen", "#006400");
        colorStringMap.put("darkkhaki", "#BDB76B");
        colorStringMap.put("darkmagenta", "#8B008B");
        colorStringMap.put("darkolivegreen", "#556B2F");
        colorStringMap.put("darkorange", "#FF8C00");
        colorStringMap.put("darkorchid", "#9932CC");
        colorStringMap.put("darkred", "#8B0000");
        colorStringMap.put("darksalmon", "#E9967A");
        colorStringMap.put("darkseagreen", "#8FBC8F");
        colorStringMap.put("darkslateblue", "#483D8B");
        colorStringMap.put("darkslategray", "#2F4F4F");
        colorStringMap.put("darkturquoise", "#00CED1");
        colorStringMap.put("darkviolet", "#9400D3");
        colorStringMap.put("deeppink", "#FF1493");
        colorStringMap.put("deepskyblue", "#00BFFF");
        colorStringMap.put("dimgray", "#696969");
        colorStringMap.put("dodgerblue", "#1E90FF");
        colorStringMap.put("firebrick", "#B22222");
        colorStringMap.put("floralwhite", "#FFFAF0");
        colorStringMap.put("forestgreen", "#228B22");
        colorStringMap.put("fuchsia", "#FF00FF");
        colorStringMap.put("gainsboro", "#DCDCDC");
        colorStringMap.put("ghostwhite", "#F8F8FF");
        colorStringMap.put("gold", "#FFD700");
        colorStringMap.put("goldenrod", "#DAA520");
        colorStringMap.put("gray", "#808080");
        colorStringMap.put("green", "#008000");
        colorStringMap.put("greenyellow", "#ADFF2F");
        colorStringMap.put("grey", "#808080");
        colorStringMap.put("honeydew", "#F0FFF0");
        colorStringMap.put("hotpink", "#FF69B4");
        colorStringMap.put("indianred", "#CD5C5C");
        colorStringMap.put("indigo", "#4B0082");
        colorStringMap.put("ivory", "#FFFFF0");
        colorStringMap.put("khaki", "#F0E68C");
        colorStringMap.put("lavender", "#E6E6FA");
        colorStringMap.put("lavenderblush", "#FFF0F5");
        colorStringMap.put("lawngreen", "#7CFC00");
        colorStringMap.put("lemonchiffon", "#FFFACD");
        colorStringMap.put("lightblue", "#ADD8E6");
        colorStringMap.put("lightcoral", "#F08080");
        colorStringMap.put("lightcyan", "#E0FFFF");
        colorStringMap.put("lightgoldenrodyellow", "#FAFAD2");
        colorStringMap.put("lightgrey", "#D3D3D3");
        colorStringMap.put("lightgreen", "#90EE90");
        colorStringMap.put("lightpink", "#FFB6C1");
        colorStringMap.put("lightsalmon", "#FFA07A");
        colorStringMap.put("lightseagreen", "#20B2AA");
        colorStringMap.put("lightskyblue", "#87CEFA");
        colorStringMap.put("lightslategray", "#778899");
        colorStringMap.put("lightsteelblue", "#B0C4DE");
        colorStringMap.put("lightyellow", "#FFFFE0");
        colorStringMap.put("lime", "#00FF00");
        colorStringMap.put("limegreen", "#32CD32");
        colorStringMap.put("linen", "#FAF0E6");
        colorStringMap.put("magenta", "#FF00FF");
        colorStringMap.put("maroon", "#800000");
        colorStringMap.put("mediumaquamarine", "#66CDAA");
        colorStringMap.put("mediumblue", "#0000CD");
        colorStringMap.put("mediumorchid", "#BA55D3");
        colorStringMap.put("mediumpurple", "#9370D8");
        colorStringMap.put("mediumseagreen", "#3CB371");
        colorStringMap.put("mediumslateblue", "#7B68EE");
        colorStringMap.put("mediumspringgreen", "#00FA9A");
        colorStringMap.put("mediumturquoise", "#48D1CC");
        colorStringMap.put("mediumvioletred", "#C71585");
        colorStringMap.put("midnightblue", "#191970");
        colorStringMap.put("mintcream", "#F5FFFA");
        colorStringMap.put("mistyrose", "#FFE4E1");
        colorStringMap.put("moccasin", "#FFE4B5");
        colorStringMap.put("navajowhite", "#FFDEAD");
        colorStringMap.put("navy", "#000080");
        colorStringMap.put("oldlace", "#FDF5E6");
        colorStringMap.put("olive", "#808000");
        colorStringMap.put("olivedrab", "#6B8E23");
        colorStringMap.put("orange", "#FFA500");
        colorStringMap.put("orangered", "#FF4500");
        colorStringMap.put("orchid", "#DA70D6");
        colorStringMap.put("palegoldenrod", "#EEE8AA");
        colorStringMap.put("palegreen", "#98FB98");
        colorStringMap.put("paleturquoise", "#AFEEEE");
        colorStringMap.put("palevioletred", "#D87093");
        colorStringMap.put("papayawhip", "#FFEFD5");
        colorStringMap.put("peachpuff", "#FFDAB9");
        colorStringMap.put("peru", "#CD853F");
        colorStringMap.put("pink", "#FFC0CB");
        colorStringMap.put("plum", "#DDA0DD");
        colorStringMap.put("powderblue", "#B0E0E6");
        colorStringMap.put("purple", "#800080");
        colorStringMap.put("red", "#FF0000");
        colorStringMap.put("rosybrown", "#BC8F8F");
        colorStringMap.put("royalblue", "#4169E1");
        colorStringMap.put("saddlebrown", "#8B4513");
        colorStringMap.put("salmon", "#FA8072");
        colorStringMap.put("sandybrown", "#F4A460");
        colorStringMap.put("seagreen", "#2E8B57");
        colorStringMap.put("seashell", "#FFF5EE");
        colorStringMap.put("sienna", "#A0522D");
        colorStringMap.put("silver", "#C0C0C0");
        colorStringMap.put("skyblue", "#87CEEB");
        colorStringMap.put("slateblue", "#6A5ACD");
        colorStringMap.put("slategray", "#708090");
        colorStringMap.put("snow", "#FFFAFA");
        colorStringMap.put("springgreen", "#00FF7F");
        colorStringMap.put("steelblue", "#4682B4");
        colorStringMap.put("tan", "#D2B48C");
        colorStringMap.put("teal", "#008080");
        colorStringMap.put("thistle", "#D8BFD8");
        colorStringMap.put("tomato", "#FF6347");
        colorStringMap.put("turquoise", "#40E0D0");
        colorStringMap.put("violet", "#EE82EE");
        colorStringMap.put("wheat", "#F5DEB3");
        colorStringMap.put("white", "#FFFFFF");
        colorStringMap.put("whitesmoke", "#F5F5F5");
        colorStringMap.put("yellow", "#FFFF00");
        colorStringMap.put("yellowgreen", "#9ACD32");
    }

    // Constructor
    protected SkinUtilities() {
    }

    /**
     * This method returns format by name. If it doesn't exist, then null is
     * returned.
     *
     * @param componentPage - Reference page for Element
     * @param formatName - Name of format to be found
     * @return found format ClipboardPage or else null
     */
    protected static ClipboardPage getFormatByName(ClipboardPage componentPage, String formatName) {
        // Own .pyFormats are searched before .pyInheritedFormats, so an own format shadows an
        // inherited one with the same name, and within a list the first match wins; the name test
        // is case-sensitive.
        String[] formatLists = new String[]{dotpyFormats, ".pyInheritedFormats"};
        for (String formatList : formatLists) {
            // Each list entry is a page-valued property; getPageValue yields the format page whose
            // pyName is compared.
            Iterator<ClipboardProperty> formats = componentPage.getProperty(formatList).iterator();
            while (formats.hasNext()) {
                ClipboardPage currentFormat = formats.next().getPageValue();
                if (currentFormat.getString(pyName).equals(formatName)) {
                    return currentFormat;
                }
            }
        }
        return null;
    }

    /**
     * This method returns format property by name. If it doesn't exist, then
     * null is returned.
     *
     * @param componentPage - Reference page for Element
     * @param formatName - Name of format to be found
     * @return found format ClipboardPagePropertyPage or else null
     */
    protected static ClipboardProperty getFormatPgPropertyByName(ClipboardPage componentPage, String formatName) {
        // Same search order as getFormatByName, but returns the list entry property rather than
        // its page value.
        String[] formatLists = new String[]{dotpyFormats, ".pyInheritedFormats"};
        for (String formatList : formatLists) {
            Iterator<ClipboardProperty> formats = componentPage.getProperty(formatList).iterator();
            while (formats.hasNext()) {
                ClipboardProperty currentFormatProp = formats.next();
                ClipboardPage currentFormat = currentFormatProp.getPageValue();
                if (currentFormat.getString(pyName).equals(formatName)) {
                    return currentFormatProp;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first format whose pyName differs from formatName, own list before inherited;
     * null when every format carries that name or both lists are empty. Example: formats [A, B]
     * with formatName "A" give B.
     */
    protected static ClipboardPage getFirstFormatName(ClipboardPage componentPage, String formatName) {
        String[] formatLists = new String[]{dotpyFormats, ".pyInheritedFormats"};
        for (String formatList : formatLists) {
            Iterator<ClipboardProperty> formats = componentPage.getProperty(formatList).iterator();
            while (formats.hasNext()) {
                ClipboardPage mediaFormat = formats.next().getPageValue();
                if (!mediaFormat.getString(pyName).equals(formatName)) {
                    return mediaFormat;
                }
            }
        }
        return null;
    }

    /**
     * Only seven-character "#RRGGBB" input is processed; any other length yields "#FFFFFF". Each
     * channel, blue first, is truncated after scaling. Example: "#804020" with 0.5 gives red
     * 128+127*0.5→191, green 64+191*0.5→159, blue 32+223*0.5→143, so "#bf9f8f"; with -0.5 it gives
     * "#402010".
     */
    protected static String getChameleon(String hexColor, double ratio) {
        if (hexColor.length() == 7) {
            int color = Integer.parseInt(hexColor.substring(1), 16);
            int channel;
            int result = 0;
            for (int i = 0; i < 3; ++i) {
                channel = (color >> (i * 8)) & 255;
                // A negative ratio scales the channel down, so -0.5 halves it; a non-negative
                // ratio closes that share of the gap to 255, so 1 gives 255.
                channel = ratio < 0 ? (int) (channel * (1 + ratio)) : (int) (channel + (255 - channel) * ratio);
                result += channel << (i * 8);
            }
            // Integer.toString drops leading zeros, so the slice of "000000" pads back to six
            // digits: a result of 0x00ff00 prints as "ff00" and becomes "00ff00".
            String hex = Integer.toString(result, 16);
            hex = "000000".substring(hex.length()) + hex;
            return "#" + hex;
        } else {
            return "#FFFFFF";
        }
    }

    /**
     * Each pattern is scanned in turn and every match overwrites the flag, so the answer comes
     * from the last match of the last pattern that matched; the border-radius shorthand, when
     * present, decides over the four corner longhands. No matches give false. A declaration counts
     * only when the colon directly follows the property name and a semicolon ends it, and the lazy
     * group stops at the first semicolon. Example: "border-radius:4px;border-radius:0;" returns
     * false.
     */
    protected static boolean isBorderRadiusAdded(StringBuilder css) {
        Pattern borderRadiusPattern = Pattern.compile("border-radius:(.*?);");
        Pattern borderTopLeftRadiusPattern = Pattern.compile("border-top-left-radius:(.*?);");
        Pattern borderTopRightRadiusPattern = Pattern.compile("border-top-right-radius:(.*?);");
        Pattern borderBottomLeftRadiusPattern = Pattern.compile("border-bottom-left-radius:(.*?);");
        Pattern borderBottomRightRadiusPattern = Pattern.compile("border-bottom-right-radius:(.*?);");

        // Lower-casing lets the property names match whatever case the CSS used; the values reach
        // the validator lower-cased too.
        String localCss = css.toString().toLowerCase().trim(); 

        boolean isBorderRadiusValid = false;
        Matcher matcher = borderTopLeftRadiusPattern.matcher(localCss);
        String value;
        while (matcher.find()) {
            value = matcher.group(1);
            isBorderRadiusValid = isValidBorderRadiusValue(value);
        }

        matcher = borderTopRightRadiusPattern.matcher(localCss);
        while (matcher.find()) {
            value = matcher.group(1);
            isBorderRadiusValid = isValidBorderRadiusValue(value);
        }

        matcher = borderBottomLeftRadiusPattern.matcher(localCss);
        while (matcher.find()) {
            value = matcher.group(1);
            isBorderRadiusValid = isValidBorderRadiusValue(value);
        }

        matcher = borderBottomRightRadiusPattern.matcher(localCss);
        while (matcher.find()) {
            value = matcher.group(1);
            isBorderRadiusValid = isValidBorderRadiusValue(value);
        }

        matcher = borderRadiusPattern.matcher(localCss);
        while (matcher.find()) {
            value = matcher.group(1);
            isBorderRadiusValid = isValidBorderRadiusValue(value);
        }
        return isBorderRadiusValid;
    }

    /**
     * A value is valid when at least one space-separated token is a positive px, em or % length
     * before any token that is neither such a length nor a zero. Whitespace runs collapse to one
     * space and runs of zeros to one zero, so "100px" is tested as "10px" and "00px" as "0px".
     * Examples: "0 4px" is valid, "0 0" is not, and "auto 4px" stops at "auto" and is not; "-4px"
     * matches neither pattern, so it also stops the scan.
     */
    private static boolean isValidBorderRadiusValue(String value) {
        boolean isValueValid = false;
        Pattern valuePaternPX = Pattern.compile("^\\+?[0]*[1-9]+\\d*px$|^\\+?[0]*[1-9]+\\d*em|^\\+?[0]*[1-9]+\\d*%$");
        Pattern valueZeroPattern = Pattern.compile("^[-\\+]?0$|^[-\\+]?0px$|^[-\\+]?0em$|^[-\\+]?0%$");
        value = value.replaceAll("\\s+", " ").replaceAll("0+", "0").trim();
        String[] valueList = value.split("\\s");
        boolean valueIsZero = false;
        boolean atleasOneNoZeroValue = false;

        for (int i = 0; i < valueList.length; i++) {
            String eachValue = valueList[i];
            Matcher valueMatcher = valuePaternPX.matcher(eachValue);
            if (valueMatcher.matches()) {
                atleasOneNoZeroValue = true;
            } else {
                valueMatcher = valueZeroPattern.matcher(eachValue);
                if (valueMatcher.matches()) {
                    valueIsZero = true;
                } else {
                    // An unrecognised token ends the scan, so only tokens before it decide the
                    // result.
                    break;
                }
            }
        }

        if (atleasOneNoZeroValue) {
            isValueValid = true;
        } else if (valueIsZero) {
            isValueValid = false;
        }
        return isValueValid;
    }

    /**
     * Builds a new map on every call from the dictionary prompt list for
     * "Embed-Skin-Font-Attribute"/"pyAttribute", with column 0 as key and column 1 as value; a
     * repeated key keeps the later row. With no thread PublicAPI or no prompt list the map is
     * empty, which makes every override check in this class fail.
     */
    public static Map<String, String> getMixinOverrideAttrList() {
        Map<String, String> mixinOverrideAttrList = new HashMap<String, String>();
        PublicAPI localtools = getTools();
        if (localtools != null) {
            Dictionary dictObj = localtools.getDictionary();
            String[][] propPromptList = dictObj.getPromptList("Embed-Skin-Font-Attribute", "pyAttribute");
            if (propPromptList != null) {
                for (int i = 0; i < propPromptList.length; i++) {
                    mixinOverrideAttrList.put(propPromptList[i][0], propPromptList[i][1]);
                }
            }
        }
        return mixinOverrideAttrList;
    }

    /**
     * Input without lower-case "rgba" must be "#RRGGBB": characters 1–6 are read as three hex
     * pairs, so shorter text throws StringIndexOutOfBoundsException. Example: "#FF8000" with "0.5"
     * gives "rgba(255,128,0,0.5)". Text already containing "rgba" comes back unchanged and the
     * alpha argument is ignored.
     */
    protected static String convertToRGBA(String col1, String alpha) {
        String bgColor;
        if (col1.indexOf("rgba") == -1) {
            int r = Integer.valueOf(col1.substring(1, 3), 16);
            int g = Integer.valueOf(col1.substring(3, 5), 16);
            int b = Integer.valueOf(col1.substring(5, 7), 16);

            bgColor = "rgba(" + r + "," + g + "," + b + "," + alpha + ")";
        } else {
            bgColor = col1;
        }
        return bgColor;
    }

    /**
     * Only the empty string and the keywords inherit and initial, in any case, count as no colour;
     * every other text passes with no syntax check.
     */
    protected static boolean checkColor(String col1) {
        if (col1.isEmpty() || "inherit".equalsIgnoreCase(col1) || "initial".equalsIgnoreCase(col1)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null for the values checkColor rejects. For rgba text the five-character prefix and
     * the closing parenthesis are cut off and only the first three numbers are used, so the alpha
     * is dropped and the Color is opaque. Anything else goes to Color.decode, which throws
     * NumberFormatException for text such as "rgb(...)" or a keyword name.
     */
    protected static Color checkFormat(String col1) {
        if (!checkColor(col1)) {
            return null;
        }
        Color cl;
        if (col1.indexOf("RGBA") != -1 || col1.indexOf("rgba") != -1) {
            String colors1[] = col1.substring(5, col1.length() - 1).split(",");
            cl = new Color(Integer.parseInt(colors1[0].trim()), Integer.parseInt(colors1[1].trim()),
                    Integer.parseInt(colors1[2].trim()));
        } else {
            // if shorthand hex
            if (col1.length() <= 4) { // possible in minimised form	
                // Each character after "#" is doubled, so "#abc" becomes "#aabbcc" before
                // decoding.
                StringBuffer sb = new StringBuffer("#");
                for (int i = 1; i < col1.length(); i++) {
                    String tempColor = "" + col1.charAt(i);

                    sb.append(tempColor).append(tempColor);
                }
                col1 = sb.toString();
            }
            cl = Color.decode(col1);
        }
        return cl;
    }

    /**
     * True only for "#" plus three, six or eight hex digits; the pattern is compiled on every
     * call.
     */
    protected static boolean pzIsHexValue(String value) {
        Pattern colorPattern = Pattern.compile(hex_color_regex);
        Matcher m = colorPattern.matcher(value);

        return m.matches();
    }

    /**
     * Accepts both the four-value rgba and the three-value rgb forms, trying rgba first:
     * "rgb(255,0,0)" and "rgba(255,0,0,0.5)" pass, "rgb(256,0,0)" fails.
     */
    protected static boolean pzIsRGBAValue(String value) {
        Pattern colorPattern = Pattern.compile(rgba_color_regex);
        Matcher m = colorPattern.matcher(value);
        boolean isRGBA = m.matches();
        if (!isRGBA) {
            colorPattern = Pattern.compile(rgb_color_regex);
            m = colorPattern.matcher(value);
            isRGBA = m.matches();
        }
        return isRGBA;
    }

    /**
     * Only the hsla form with an alpha passes; "hsl(120,50%,50%)" returns false.
     */
    protected static boolean pzIsHSLAValue(String value) {
        Pattern colorPattern = Pattern.compile(hsl_color_regex);
        Matcher m = colorPattern.matcher(value);

        return m.matches();
    }

    /**
     * Returns null for an unknown name; case is ignored, so "Red" gives "#FF0000".
     */
    protected static String pzGetColorHexFromString(String attrValue) {
        return colorStringMap.get(attrValue.toLowerCase());
    }

    /**
     * The value must consist only of letters and be a known keyword: "Red" and "transparent" pass,
     * while "red1" and "#fff" fail the letters test.
     */
    protected static boolean pzIsValidColor(String value) {
        boolean isValid = true;
        Pattern stringPattern = Pattern.compile("^[a-zA-Z]+");
        Matcher m = stringPattern.matcher(value);

        // matches() needs the whole string to be letters, so trailing digits fail despite the
        // pattern having only a start anchor.
        isValid = m.matches();
        if (!isValid) {
            return isValid;
        }
        String hexValue = colorStringMap.get(value.toLowerCase());
        isValid = hexValue != null;

        return isValid;
    }

    /**
     * Maps a 0–1 opacity string to the 0–255 range AWT Color expects, truncating: "0.7" gives 178
     * and "1" gives 255. Values outside 0–1 give an int the Color constructor rejects with
     * IllegalArgumentException.
     */
    private static int parseAlpha(String alpha) {
        // alpha arrives as a string like "0.7"
        double d = Double.parseDouble(alpha);
        // In java alpha is represented as 0 to 255 -- hence the range 0.0 to
        // 1.0
        // (double) d could be mapped to (int) d * 255.
        return (int) (d * 255);
    }

    /**
     * Parses "rgb(r,g,b)" or "rgba(r,g,b,a)" after lower-casing, cutting five prefix characters
     * when "rgba" appears and four otherwise; alpha defaults to "1" when only three values exist.
     * Output puts alpha last, as "#RRGGBBAA", and drops it when opaque. Example:
     * "rgba(255,128,0,0.5)" gives alpha 127, "#7FFF8000" from getRGB, then "#FF80007F";
     * "rgb(255,128,0)" gives "#FF8000".
     */
    protected static String pzGetHexFromRGB(String rgbaStr) {
        rgbaStr = rgbaStr.toLowerCase();
        Color cl = null;
        String[] colors1 = new String[0];
        if (rgbaStr.indexOf("rgba") != -1) {
            colors1 = rgbaStr.substring(5, rgbaStr.length() - 1).split(",");
        } else {
            colors1 = rgbaStr.substring(4, rgbaStr.length() - 1).split(",");
        }
        String alpha = "1";
        if (colors1.length == 4) {
            alpha = colors1[3];
        }

        cl = new Color(Integer.parseInt(colors1[0].trim()), Integer.parseInt(colors1[1].trim()),
                Integer.parseInt(colors1[2].trim()), parseAlpha(alpha));
        // getRGB packs alpha in the top byte, so "%08X" yields zero-padded upper-case AARRGGBB.
        String hex = String.format("#%08X", (0xFFFFFFFF & cl.getRGB()));

        // Characters 1–2 hold the alpha pair; "FF" is omitted so opaque colours stay at six
        // digits.
        String alphaValue = "ff".equalsIgnoreCase(hex.substring(1, 3)) ? "" : hex.substring(1, 3);

        return "#" + hex.substring(3) + alphaValue;
    }

    /**
     * Reads hue in degrees and saturation and lightness as percentages, scales each to 0–1,
     * converts HSL to HSB and lets Color.HSBtoRGB build the colour, giving six upper-case hex
     * digits. Example: "hsl(0,100%,50%)" becomes HSB (0, 1, 1) and then "#FF0000". When neither
     * prefix appears the offset stays 0, so parsing starts at the first character.
     */
    protected static String pzGetHexfromHSLValue(String hslStr) {
        hslStr = hslStr.toLowerCase();
        int hslLen = 0;
        if (hslStr.indexOf("hsla") != -1) {
            hslLen = 5;
        } else if (hslStr.indexOf("hsl") != -1) {
            hslLen = 4;
        }
        // The last character is cut off as the closing parenthesis; after splitting on commas an
        // hsla alpha lands in colors1[3], which is not read.
        String colors1[] = hslStr.substring(hslLen, hslStr.length() - 1).split(",");
        double hh = Double.parseDouble(colors1[0].trim()) / 360;
        double ss = Double.parseDouble(colors1[1].trim().replace("%", "")) / 100;
        double ll = Double.parseDouble(colors1[2].trim().replace("%", "")) / 100;
        double[] hsb = HslToHsb(hh, ss, ll);
        int rgb = Color.HSBtoRGB((float) hsb[0], (float) hsb[1], (float) hsb[2]);
        return String.format("#%06X", (0xFFFFFF & rgb));
    }

    /**
     * Null gives null and white comes back unchanged. Otherwise the colour goes RGB → HSB → HSL,
     * amt is added to lightness and clamped to 0–1, and the result returns through HSB as
     * lower-case "#rrggbb". Example: pure red is HSL (0, 1, 0.5); amt -0.25 makes lightness 0.25,
     * HSB (0, 1, 0.5) and "#800000".
     */
    public static String lightness(Color c, float amt) {

        if (c == null) {
            return null;
        }

        // Masking with 0xFFFFFF drops the alpha byte, so the white test compares only colour
        // channels.
        String colourString = String.format("#%06x", (0xFFFFFF & c.getRGB()));

        if (colourString.equalsIgnoreCase("#ffffff")) {
            // colour is white and white has a brightness of 100%
            return colourString;
        }

        float[] hsbVals = new float[3];
        // RGBtoHSB fills and returns hsbVals, with hue, saturation and brightness each on a 0–1
        // scale.
        float[] hsbcol = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsbVals);
        double[] hsl = HsbToHsl(hsbcol);
        double modifiedLightness = hsl[2] + amt;

        if (modifiedLightness < 0.00) {
            modifiedLightness = 0.00;
        } else if (modifiedLightness > 1.00) {
            modifiedLightness = 1.00;
        }
        hsl[2] = modifiedLightness;
        double[] finalhsb = HslToHsb(hsl[0], hsl[1], hsl[2]);
        int rgb = Color.HSBtoRGB((float) finalhsb[0], (float) finalhsb[1], (float) finalhsb[2]);
        Color colorrgb = new Color(rgb);
        String cl;
        cl = String.format("#%06x", colorrgb.getRGB() & 0xFFFFFF);
        cl = (cl.length() <= 4 ? cl + cl.substring(1, 3) : cl);
        return cl;
    }

    /**
     * Hue passes through unchanged. Lightness is V·(1 − S/2), and HSL saturation is S·V divided by
     * twice the distance from lightness to the nearer of 0 and 1. Lightness 0 gives saturation 0
     * and lightness 1 gives 1, avoiding division by zero. Example: HSB (0, 1, 1) gives lightness
     * 0.5 and saturation 1·1/(0.5·2) = 1.
     */
    protected static double[] HsbToHsl(float[] hsb) {
        double luminance = hsb[2] * (1.0 - hsb[1] / 2.0);
        double saturation = 0d;
        if (luminance <= 0.5) {
            saturation = luminance == 0 ? 0 : hsb[1] * hsb[2] / (luminance * 2);
        } else {
            double lumFactor = 0.5 - (luminance - 0.5);
            saturation = lumFactor == 0 ? 1 : hsb[1] * hsb[2] / (lumFactor * 2);
        }
        return new double[]{hsb[0], saturation, luminance};
    }

    /**
     * Inverse of HsbToHsl: lightness is doubled and saturation scaled by the doubled lightness or
     * by 2 minus it, whichever is smaller. Brightness is their mean and HSB saturation is twice
     * the scaled saturation over their sum. Example: HSL (0, 1, 0.25) gives doubled lightness 0.5,
     * scaled saturation 0.5, brightness 0.5 and saturation 1. Zero lightness makes the last
     * division 0/0, which is NaN in double arithmetic.
     */
    protected static double[] HslToHsb(double hh, double ss, double ll) {
        double h = hh;
        ll *= 2;
        ss *= (ll <= 1) ? ll : 2 - ll;
        double b = (ll + ss) / 2;
        double s = (2 * ss / (ll + ss));
        return new double[]{h, s, b};
    }

    /**
     * Shifts the hue by amt × 100 degrees, so amt 1.2 turns pure red (0°) into 120°, HSB (1/3, 1,
     * 1) and "#00ff00". No wrap is done here; Color.HSBtoRGB uses only the fractional part of the
     * hue, so shifts past 360° or below 0° wrap there. Null gives null and white is returned
     * unchanged.
     */
    public static String hue(Color c, float amt) {

        if (c == null) {
            return null;
        }

        String colourString = String.format("#%06x", (0xFFFFFF & c.getRGB()));

        if (colourString.equalsIgnoreCase("#ffffff")) {
            // colour is white and white has a brightness of 100%
            return colourString;
        }

        float[] hsbVals = new float[3];
        float[] hsbcol = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsbVals);
        double[] hsl = HsbToHsl(hsbcol);
        double modifiedHue = hsl[0] * 360 + (amt * 100f);

        // Dividing by 360 returns the hue to the 0–1 scale that HslToHsb and HSBtoRGB use.
        hsl[0] = modifiedHue / 360;
        double[] finalhsb = HslToHsb(hsl[0], hsl[1], hsl[2]);
        int rgb = Color.HSBtoRGB((float) finalhsb[0], (float) finalhsb[1], (float) finalhsb[2]);
        Color colorrgb = new Color(rgb);
        String cl;
        cl = String.format("#%06x", colorrgb.getRGB() & 0xFFFFFF);
        cl = (cl.length() <= 4 ? cl + cl.substring(1, 3) : cl);
        return cl;
    }

    /**
     * Takes a string, so the input must be something Color.decode accepts, such as "#rrggbb"; the
     * white check matches only the six-digit form, in any case. Example: HSL saturation 0.9 with
     * amt 0.3 is capped at 1 before converting back.
     */
    public static String saturate(String colourString, float amt) {

        if (colourString.equalsIgnoreCase("#ffffff")) {
            // colour is white and white has a brightness of 100%
            return colourString;
        }
        Color c = Color.decode(colourString);
        float[] hsbVals = new float[3];

        float[] hsbcol = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsbVals);
        double[] hsl = HsbToHsl(hsbcol);
        double modifiedSaturation = (hsl[1] + amt) > 1 ? 1 : hsl[1] + amt;

        hsl[1] = modifiedSaturation;
        double[] finalhsb = HslToHsb(hsl[0], hsl[1], hsl[2]);

        int rgb = Color.HSBtoRGB((float) finalhsb[0], (float) finalhsb[1], (float) finalhsb[2]);
        Color colorrgb = new Color(rgb);
        String cl;
        cl = String.format("#%06x", colorrgb.getRGB() & 0xFFFFFF);
        cl = (cl.length() <= 4 ? cl + cl.substring(1, 3) : cl);
        return cl;
    }

    /**
     * Lightens colour by blending it with #ffffff.
     *
     * @param c the base colour
     * @param ratio the blend ratio towards white, clamped to 0.0 - 1.0
     * @param alpha opacity; if greater than 0.0 the result is in rgba format
     * @return the tinted colour as hex or rgba string
     */
    protected static String tint(Color c, float ratio, float alpha) {
        // The six-digit hex drops the colour's alpha, and white is passed as col1, so ratio is the
        // share of white. Example: black with ratio 0.25 and alpha 0 gives 255×0.25 = 63.75,
        // truncated to "#3f3f3f".
        String col1 = String.format("#%06x", (0xFFFFFF & c.getRGB()));
        String tint = blend("#ffffff", col1, ratio, alpha);

        return tint;
    }

    /**
     * Shades colour by blending it with #000000.
     *
     * @param c the base colour
     * @param ratio the blend ratio towards black, clamped to 0.0 - 1.0
     * @param alpha opacity; if greater than 0.0 the result is in rgba format
     * @return the shaded colour as hex or rgba string
     */
    protected static String shade(Color c, float ratio, float alpha) {
        // Black is passed as col1, so ratio is the share of black. Example: (200, 100, 50) with
        // ratio 0.5 and alpha 0 halves each channel with truncation, giving "#643219".
        String col1 = String.format("#%06x", (0xFFFFFF & c.getRGB()));

        String shade = blend("#000000", col1, ratio, alpha);

        return shade;
    }

    /**
     * Blends colour 1 with colour 2, with the ratio biased towards colour 1.
     *
     * @param col1 colour in hex format
     * @param col2 colour in hex format to be blended with col1
     * @param ratio share of col1, clamped to 0.0 - 1.0
     * @param alpha transparency value between 0.0 and 1.0
     *
     * @return hex colour if alpha is 0.0 or less, else rgba(n1,n2,n3,alpha);
     * empty string if a colour is null
     */
    protected static String blend(String col1, String col2, float ratio, float alpha) {
        if (col1 != null && col2 != null) {
            col1 = col1.length() <= 4 ? col1 + col1.substring(1, 3) : col1;
            col2 = col2.length() <= 4 ? col2 + col2.substring(1, 3) : col2;
            // Color.decode yields opaque colours, so both alpha bytes are 255 and the blended
            // alpha stays 255.
            Color c1 = Color.decode(col1);
            Color c2 = Color.decode(col2);
            if (ratio > 1f) {
                ratio = 1f;
            } else if (ratio < 0f) {
                ratio = 0f;
            }
            // Each channel becomes col2 × (1 − ratio) + col1 × ratio, truncated by the int cast;
            // ratio 1 gives col1 and ratio 0 gives col2.
            float iRatio = 1.0f - ratio;
            int i1 = c1.getRGB();
            int i2 = c2.getRGB();
            int a1 = (i1 >> 24 & 0xff);
            int r1 = ((i1 & 0xff0000) >> 16);
            int g1 = ((i1 & 0xff00) >> 8);
            int b1 = (i1 & 0xff);
            int a2 = (i2 >> 24 & 0xff);
            int r2 = ((i2 & 0xff0000) >> 16);
            int g2 = ((i2 & 0xff00) >> 8);
            int b2 = (i2 & 0xff);
            int a = (int) ((a2 * iRatio) + (a1 * ratio));
            int r = (int) ((r2 * iRatio) + (r1 * ratio));
            int g = (int) ((g2 * iRatio) + (g1 * ratio));
            int b = (int) ((b2 * iRatio) + (b1 * ratio));
            Color c = new Color(a << 24 | r << 16 | g << 8 | b);
            String finalColor;
            // A positive alpha is appended as Java prints the float, so 0.5f gives for example
            // "rgba(63,63,63,0.5)"; otherwise lower-case six-digit hex is returned.
            if (alpha > 0.0f) {
                finalColor = "rgba(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + alpha + ")";
            } else {
                finalColor = String.format("#%06x", (0xFFFFFF & c.getRGB()));
            }
            return finalColor;
        }
        return "";
    }

    /**
     * Copies single-value border attributes from the resolved mixin into the format's own border
     * page when that page does not use custom values. The page reference is cut from
     * pxCurrentReference, from ".pyStyles(" up to but not including the last dot. So
     * "P.pyStyles(Default).pyBorder(Default).pyColor" becomes
     * ".pyStyles(Default).pyBorder(Default)"; without ".pyStyles(" the whole reference is used.
     */
    public static void updateBorderStylesFromMixin(ClipboardPage skinPage, ClipboardPage formatPg, ClipboardPage cmpResultPg) {
        String propReference = cmpResultPg.getString("pxCurrentReference");
        String propRef = "";
        // ".pyStyles(" marks where the part of the reference relative to the format page begins.
        if (propReference.indexOf(".pyStyles(") != -1) {
            propRef = propReference.substring(propReference.indexOf(".pyStyles("));
            propRef = propRef.substring(0, propRef.lastIndexOf("."));
        } else {
            propRef = propReference;
        }
        ClipboardPage borderPage = formatPg.getPage(propRef);
        String bUseCustom = borderPage.getString(PY_USE_CUSTOM);
        // Only the literal "false" triggers the copy; an empty pyUseCustom leaves the page
        // untouched.
        if (CONST_FALSE.equals(bUseCustom)) {
            String[] attrs = new String[]{"pyColor", "pyStyle", "pyWidth"};
            for (int i = 0; i < attrs.length; i++) {
                JSONObject borderValueJson = getBorderMixinValuesForFormat(skinPage, formatPg, propRef, attrs[i]);
                // Only a result whose pySame is "true" carries a single "pyBorder" value; per-side
                // values are not copied.
                if (borderValueJson != null && "true".equals(borderValueJson.get(PY_SAME))) {
                    borderPage.putString(attrs[i], (String) borderValueJson.get("pyBorder"));
                }
            }
        }
    }

    /**
     * Returns JSON with pySame and either one "pyBorder" value or the four per-side values
     * "pyLeftBorder" to "pyBottomBorder" of attrName. A custom border page answers from its own
     * values. Otherwise the mixin is named by pyThemePropertyRef, or by the format's own pyName
     * when that is "Theme"; with no name and pyUseCustom "false" the result is null.
     */
    public static JSONObject getBorderMixinValuesForFormat(ClipboardPage skinPage, ClipboardPage formatPg, String propertyRef, String attrName) {
        if (formatPg == null || skinPage == null) {
            return null;
        }
        JSONObject borderObj = new JSONObject();
        ClipboardPage borderPage = formatPg.getPage(propertyRef);
        if ("true".equals(borderPage.getString(PY_USE_CUSTOM))) {
            borderObj.put(PY_SAME, borderPage.getString(PY_SAME));
            if ("true".equals(borderPage.getString(PY_SAME))) {
                borderObj.put("pyBorder", borderPage.getString(attrName));
            } else {
                borderObj.put("pyLeftBorder", borderPage.getPage("pyLeft").getString(attrName));
                borderObj.put("pyRightBorder", borderPage.getPage("pyRight").getString(attrName));
                borderObj.put("pyTopBorder", borderPage.getPage("pyTop").getString(attrName));
                borderObj.put("pyBottomBorder", borderPage.getPage("pyBottom").getString(attrName));
            }
        } else {
            String themePropRef = borderPage.getString(PY_THEME_PROPERTY_REF);
            // "Theme" in any case points a format at the mixin named after the format itself.
            String mixinName = "Theme".equalsIgnoreCase(themePropRef) ? formatPg.getString(pyName) : themePropRef;
            if ("".equals(mixinName)) {
                if (CONST_FALSE.equals(borderPage.getString(PY_USE_CUSTOM))) {
                    return null;
                }
            }
            String inheritPreset;
            ClipboardPage inheritMixinBorderPg = null;
            // Mixins are looked up among the formats of the skin's first pyElements entry. Each
            // step reads the mixin's default border page and moves to the mixin named by its
            // pyInheritPreset, stopping when no format with that name is found.
            ClipboardPage elementsPg = skinPage.getPage(".pyElements(1)");
            ClipboardPage inheritMixinPg = getFormatByName(elementsPg, mixinName);
            // walk the chain of inherited mixins
            while (inheritMixinPg != null) {
                inheritMixinBorderPg = inheritMixinPg.getPage(".pyStyles(Default).pyBorder(Default)");
                inheritPreset = inheritMixinBorderPg.getString("pyInheritPreset");
                // pySame is overwritten at every step, so the last mixin visited decides it, while
                // side values are written only by mixins with an empty pyInheritPreset.
                borderObj.put(PY_SAME, inheritMixinBorderPg.getString(PY_SAME));
                if ("".equals(inheritPreset)) {
                    if ("true".equals(inheritMixinBorderPg.getString(PY_SAME))) {
                        borderObj.put("pyBorder", inheritMixinBorderPg.getString(attrName));
                    } else {
                        borderObj.put("pyLeftBorder", inheritMixinBorderPg.getPage("pyLeft").getString(attrName));
                        borderObj.put("pyRightBorder", inheritMixinBorderPg.getPage("pyRight").getString(attrName));
                        borderObj.put("pyTopBorder", inheritMixinBorderPg.getPage("pyTop").getString(attrName));
                        borderObj.put("pyBottomBorder", inheritMixinBorderPg.getPage("pyBottom").getString(attrName));
                    }
                }
                inheritMixinPg = getFormatByName(elementsPg, inheritPreset);
            }
            // When the format keeps per-side borders, each side not set to "from preset" overrides
            // the chain's value, and for "pyStyle" the side's pyStylePreset is read instead. Side
            // name plus "Border" gives the same keys the chain writes, e.g. "pyLeftBorder".
            if (CONST_FALSE.equals(borderPage.getString(PY_SAME))) {
                String[] borderSides = new String[]{"pyBottom", "pyLeft", "pyRight", "pyTop"};
                for (int i = 0; i < borderSides.length; i++) {
                    if (!"from preset".equals(borderPage.getString(borderSides[i] + ".pyStylePreset"))) {
                        borderObj.put(borderSides[i] + "Border", borderPage.getPage(borderSides[i]).getString("pyStyle".equals(attrName) ? "pyStylePreset" : attrName));
                    }
                }
            }
        }
        return borderObj;
    }

    /**
     * Background values come from each mixin's pyBackground page; see bgTextMixinWrapper.
     */
    public static String getBackgroundMixinValuesForFormat(ClipboardPage skinPage, ClipboardPage formatPg,
            String propertyRef, String attrName) {
        return bgTextMixinWrapper(skinPage, formatPg, propertyRef, attrName, "background");
    }

    /**
     * Text values come from each mixin's pyText page; see bgTextMixinWrapper.
     */
    public static String getTextMixinValuesForFormat(ClipboardPage skinPage, ClipboardPage formatPg, String propertyRef, String attrName) {
        return bgTextMixinWrapper(skinPage, formatPg, propertyRef, attrName, "text");
    }

    /**
     * Null pages give "". A custom page, or an attribute whose "Override" flag is "true" and
     * listed in the dictionary, answers from the format's own page. Otherwise the mixin is chosen
     * as in getBorderMixinValuesForFormat and its chain is walked, and an empty mixin name with
     * pyUseCustom "false" gives null. Callers can therefore get "", null or a value.
     */
    private static String bgTextMixinWrapper(ClipboardPage skinPage, ClipboardPage formatPg,
            String propertyRef, String attrName, String categoryName) {
        if (formatPg == null || skinPage == null) {
            return "";
        }
        ClipboardPage textorbgPg = formatPg.getPage(propertyRef);
        String overrideAttribute = attrName + "Override";
        // An override flag counts only when the attribute name plus "Override" is a key of the
        // dictionary list; e.g. "pyColor" needs "pyColorOverride" listed.
        boolean bContainsOverride = SkinUtilities.getMixinOverrideAttrList().containsKey(overrideAttribute);
        // A "pyOther" attribute answers from the format page whenever pyFace is "other...", even
        // on a non-custom page.
        if ("pyOther".equals(attrName) && "other...".equals(textorbgPg.getString("pyFace"))) {
            return textorbgPg.getString(attrName);
        }
        if ("true".equals(textorbgPg.getString(PY_USE_CUSTOM)) || (bContainsOverride && "true".equals(textorbgPg.getString(overrideAttribute)))) {
            return textorbgPg.getString(attrName);
        } else {
            String themePropRef = textorbgPg.getString(PY_THEME_PROPERTY_REF);
            String mixinName = "Theme".equalsIgnoreCase(themePropRef) ? formatPg.getString(pyName) : themePropRef;
            if ("".equals(mixinName)) {
                if (CONST_FALSE.equals(textorbgPg.getString(PY_USE_CUSTOM))) {
                    return null;
                }
            }
            return getMixinOverrideOrInheritedAttrValue(skinPage, mixinName, attrName, categoryName);
        }
    }

    /**
     * Walks the preset chain from mixinName and returns attrName from the first mixin that either
     * overrides it (flag "true" and listed) or has an empty pyInheritPreset; "" when the chain
     * reaches a name with no matching format. Example: mixin A presets B and B has no preset; A
     * answers only if it overrides the attribute, otherwise B's value is returned.
     */
    private static String getMixinOverrideOrInheritedAttrValue(ClipboardPage skinPage, String mixinName,
            String attrName, String categoryName) {
        String inheritPreset;
        String categoryType;
        ClipboardPage inheritMixinTextPg = null;
        String category = categoryName.toLowerCase();
        String overrideAttribute = attrName + "Override";
        ClipboardPage elementsPg = skinPage.getPage(".pyElements(1)");
        ClipboardPage inheritMixinPg = getFormatByName(elementsPg, mixinName);
        boolean bContainsOverride = SkinUtilities.getMixinOverrideAttrList().containsKey(overrideAttribute);
        // The category is lower-cased above, so the match ignores case; any unknown category falls
        // back to pyText.
        switch (category) {
            case "background":
                categoryType = "pyBackground";
                break;
            case "border":
                categoryType = "pyBorder";
                break;
            case "text":
            default:
                categoryType = "pyText";
                break;
        }
        while (inheritMixinPg != null) {
            inheritMixinTextPg = inheritMixinPg.getPage(".pyStyles(Default)." + categoryType + "(Default)");
            inheritPreset = inheritMixinTextPg.getString("pyInheritPreset");
            if ((bContainsOverride && "true".equals(inheritMixinTextPg.getString(overrideAttribute))) || "".equals(inheritPreset)) {
                return inheritMixinTextPg.getString(attrName);
            } else {
                inheritMixinPg = getFormatByName(elementsPg, inheritPreset);
            }
        }
        return "";
    }

    /**
     * Renders the Background template for one property through CSSGen into a scratch buffer and
     * returns the value of its last declaration. All whitespace is removed first, so "background:
     * #fff ;" yields "#fff" and values of several words lose their spaces. Output lacking a ";"
     * after its last ":" makes substring throw StringIndexOutOfBoundsException.
     */
    protected static String getBackground(ClipboardPage skinPage, boolean isRTL,
            Map cssCache, String bgProp, ClipboardPage backgroundPg) {
        StringBuilder cssTempDoc = new StringBuilder();
        CSSGen.pzGetCSS(cssTempDoc, skinPage, isRTL, cssCache, bgProp, Background, "", backgroundPg);
        String bg = cssTempDoc.toString().replaceAll("\\s+", "");
        String background = bg.substring(bg.lastIndexOf(":") + 1, bg.lastIndexOf(";")).trim();
        return background;
    }

    /**
     * Returns the PublicAPI bound to the current thread, or null outside such a thread; callers
     * treat null as a reason to skip their work.
     */
    private static PublicAPI getTools() {
        PublicAPI localtools = null;
        PRThread thisThread = ThreadContainer.get();
        if (thisThread != null) {
            localtools = thisThread.getPublicAPI();
        }
        return localtools;
    }

    /**
     * Returns the first segment of the element's format back reference, own or inherited, skipping
     * the empty segment before a leading dot: ".pyElements(2).pzSortedFormats(3)" gives
     * "pyElements(2)".
     */
    private static String getCategoryElement(ClipboardPage elementPage, boolean inherited) {
        String categoryElement = "";

        String formatBackRef = elementPage.getString("pyFormatBackRef");
        if (inherited) {
            formatBackRef = elementPage.getString("pyInheritedFormatBackRef");
        }

        if (formatBackRef.startsWith(".")) {
            categoryElement = formatBackRef.split("\\.")[1];
        } else {
            categoryElement = formatBackRef.split("\\.")[0];
        }
        return categoryElement;
    }

    /**
     * Builds a fresh page of the same class holding only the formatObjKeys properties that are
     * present. Theme-class formats are relabelled "Embed-Skin-Component", and
     * createSortFormatsPageList restores the source class afterwards. Returns null when no
     * PublicAPI is available.
     */
    private static ClipboardPage getMinimizedFormatPge(ClipboardPage formatPage) {

        // This uses the PublicAPI of the current thread, held in a local variable.
        PublicAPI tools = getTools();
        ClipboardPage tempPage = null;
        if (tools != null) {
            String objClass = formatPage.getString("pxObjClass");
            tempPage = tools.createPage(objClass, "");
            if ("Embed-Skin-Component-Theme".equals(objClass)) {
                tempPage.putString("pxObjClass", "Embed-Skin-Component");
            }
            for (int i = 0; i < formatObjKeys.length; i++) {
                String key = formatObjKeys[i];
                if (formatPage.getStringIfPresent(key) != null) {
                    tempPage.putString(key, formatPage.getString(key));
                }
            }
        }
        return tempPage;
    }

    /**
     * Renames by re-adding: the sorted-list entry with the old name is copied, given the new name
     * and usage annotation from formatPage, and inserted at its new sorted place through
     * pzAddComponentFormat before the old entry is deleted. For mixins the working page is the
     * parent of the page named by pyFormatBackRef, and the method returns when that reference is
     * missing. Afterwards the cache is force-refreshed and both sorted lists rebuilt.
     */
    protected static void pzRenameComponentFormat(ClipboardPage formatPage, String oldName, String oldUsageAnnotation,
            boolean isMixin) {
        ClipboardPage elementPage = formatPage.getParentPage();
        ClipboardPage renameFormatInSortedList = null;
        ClipboardProperty sortedFormats = elementPage.getProperty(pzSortedFormatsStr);
        ClipboardPage elementPageCpy = elementPage;
        if (isMixin) {
            String sBackRef = elementPage.getStringIfPresent("pyFormatBackRef");
            if (sBackRef == null) {
                return;
            }
            elementPageCpy = elementPage.getPage(sBackRef).getParentPage();
            sortedFormats = elementPageCpy.getProperty(pzSortedFormatsStr);
        }
        String skinName = elementPage.getParentPage().getString(pyPurpose);
        int i = 0;
        // Sorted lists are 1-based, and only the first entry with the old name is renamed.
        for (i = 1; i <= sortedFormats.size(); i++) {
            ClipboardPage format = sortedFormats.getPageValue(i);
            if (format.getString(pyName).equals(oldName)) {
                renameFormatInSortedList = format.copy();
                renameFormatInSortedList.putString(pyName, formatPage.getString(pyName));
                renameFormatInSortedList.putString("pyUsageAnnotation", formatPage.getString("pyUsageAnnotation"));
                pzAddComponentFormat(elementPage, renameFormatInSortedList, isMixin);
                pzDeleteComponentFormat(elementPage, format, isMixin);
                break;
            }
        }
        // forceUpdate true rebuilds the cache entry from the current clipboard lists even though
        // it already exists.
        updateSkinCacheWithValues(skinName, elementPageCpy, true, isMixin);
        if (elementPageCpy.getIfPresent(dotpyFormats) != null) {
            createSortedFormatsFromSkinCache(elementPageCpy, skinName, pyFormats, elementPageCpy.getProperty(pzSortedFormatsStr), isMixin);
        }
        if (elementPageCpy.getIfPresent(".pyInheritedFormats") != null) {
            createSortedFormatsFromSkinCache(elementPageCpy, skinName, "pyInheritedFormats", elementPageCpy.getProperty(".pzSortedInheritedFormats"), isMixin);
        }
    }

    /**
     * Inserts one non-mixin format into the cached arrays and into pzSortedFormats at the matching
     * position. The new format must already be the last entry of .pyFormats, because its
     * pySortFormatRef and cache index both use that list's size. Standard formats go to cache
     * position + 1 (1-based) and non-standard ones after all standard ones. Example: with 3
     * standard formats, a non-standard insert at cache position 1 lands at sorted position 3 + 1 +
     * 1 = 5. Nothing happens when the skin has no cache entry.
     */
    private static void addComponentFormat(ClipboardPage elementPage, ClipboardPage newFormatPage) {

        String skinName = elementPage.getParentPage().getString(pyPurpose);
        ClipboardPage minifiedNewFormatPage = getMinimizedFormatPge(newFormatPage);
        // Without a PublicAPI the full format page itself is inserted.
        minifiedNewFormatPage = minifiedNewFormatPage == null ? newFormatPage : minifiedNewFormatPage;

        String componentName = elementPage.getString(pyName);

        SkinFormatsCache skinFormatsCacheObj = SkinFormatsCache.getInstance();
        JSONObject skinCacheObj = skinFormatsCacheObj.getSkinCacheObj();
        JSONObject skinCacheObject = skinCacheObj != null ? (JSONObject) skinCacheObj.get(skinName) : null;
        if (skinCacheObject == null || skinCacheObj.isEmpty()) {
            return;
        }
        //get formats object

        JSONObject componentObj = (JSONObject) skinCacheObject.get(componentName);
        // Read before the insert; only non-standard positions use it, as the offset past the
        // standard block.
        int standardFormatsSize = ((JSONArray) ((JSONObject) componentObj.get(pyFormats)).get("Standard")).size();

        int insertAt = insertIntoSkinFormatsCache(elementPage, minifiedNewFormatPage, componentObj);

        // Both the full and the minimised page get the same reference, the last position of
        // .pyFormats.
        newFormatPage.putString(pySortFormatRef, ".pyFormats(" + elementPage.getProperty(dotpyFormats).size() + ")");
        minifiedNewFormatPage.putString(pySortFormatRef, ".pyFormats(" + elementPage.getProperty(dotpyFormats).size() + ")");
        boolean isStandard = minifiedNewFormatPage.getBoolean("pyIsStandard");
        if (isStandard) {
            elementPage.getProperty(pzSortedFormatsStr).add(insertAt + 1, minifiedNewFormatPage);
        } else {
            int newInsertAt = standardFormatsSize + insertAt + 1;
            elementPage.getProperty(pzSortedFormatsStr).add(newInsertAt, minifiedNewFormatPage);
        }
        // Writes the mutated cache object back through the singleton.
        skinFormatsCacheObj.setSkinCacheObj(skinCacheObj);
    }

    /**
     * Mixin variant of addComponentFormat. The cache node is the category under the component's
     * pyElements, found from the element's format back reference, or the inherited one when
     * pyFocusedTab is "inherit". After the category's cache array and sorted list are updated, the
     * element's pyFormatBackRef points at the new sorted entry, e.g.
     * ".pyElements(2).pzSortedFormats(4)".
     */
    private static void addMixinComponentFormat(ClipboardPage elementPage, ClipboardPage newFormatPage) {

        String skinName = elementPage.getParentPage().getString(pyPurpose);
        ClipboardPage minifiedNewFormatPage = getMinimizedFormatPge(newFormatPage);
        minifiedNewFormatPage = minifiedNewFormatPage == null ? newFormatPage : minifiedNewFormatPage;

        String componentName = elementPage.getString(pyName);

        SkinFormatsCache skinFormatsCacheObj = SkinFormatsCache.getInstance();
        JSONObject skinCacheObj = skinFormatsCacheObj.getSkinCacheObj();
        JSONObject skinCacheObject = skinCacheObj != null ? (JSONObject) skinCacheObj.get(skinName) : null;
        if (skinCacheObject == null || skinCacheObj.isEmpty()) {
            return;
        }
        //get formats object
        JSONObject componentObj = new JSONObject();
        String categoryElement = "";

        // pyFocusedTab "inherit" selects the inherited back reference.
        categoryElement = getCategoryElement(elementPage, ("inherit".equals(elementPage.getString("pyFocusedTab"))) ? true : false);

        // Takes the digits between the parentheses: "pyElements(2)" yields "2", rebuilt as
        // ".pyElements(2)".
        String categoryElementIndex = categoryElement.substring(categoryElement.indexOf("(") + 1, categoryElement.indexOf(")"));
        categoryElement = ".pyElements(" + categoryElementIndex + ")";

        String categoryName = elementPage.getProperty(categoryElement).getStringValue(pyName);

        componentObj = (JSONObject) ((JSONObject) ((JSONObject) skinCacheObject.get(componentName))
                .get(pyElements))
                .get(categoryName);

        ClipboardPage innerElementPage = elementPage.getProperty(categoryElement).getPageValue();
        int standardFormatsSize = ((JSONArray) ((JSONObject) componentObj.get(pyFormats)).get("Standard")).size();
        int insertAt = insertIntoSkinFormatsCache(innerElementPage, minifiedNewFormatPage, componentObj);
        // Same 1-based placement rule as addComponentFormat: standard at insertAt + 1,
        // non-standard past the standard block.
        int sortedInsertAt = minifiedNewFormatPage.getBoolean("pyIsStandard") ? insertAt + 1 : standardFormatsSize + insertAt + 1;

        int innerElementFormatsSize = innerElementPage.getProperty(dotpyFormats).size();
        // Stamps the category's last format with its own position, matching the cache index that
        // insertIntoSkinFormatsCache recorded from the same list size.
        innerElementPage.getPage(".pyFormats(" + innerElementFormatsSize + ")").putString(pySortFormatRef, ".pyFormats(" + innerElementFormatsSize + ")");
        minifiedNewFormatPage.putString(pySortFormatRef, ".pyFormats(" + innerElementFormatsSize + ")");
        //if pyElementRef is not present add to minified format page
        if (minifiedNewFormatPage.getStringIfPresent(pyElementRef) == null) {
            minifiedNewFormatPage.putString(pyElementRef, ".pyFormats(" + elementPage.getProperty(pyFormats).size() + ")");
        }
        elementPage.putString("pyFormatBackRef", categoryElement + pzSortedFormatsStr + "(" + sortedInsertAt + ")");
        innerElementPage.getProperty(pzSortedFormatsStr).add(sortedInsertAt, minifiedNewFormatPage);
        skinFormatsCacheObj.setSkinCacheObj(skinCacheObj);
    }

    /**
     * Finds where a format name belongs in the cached Standard or NonStandard array with
     * Collections.binarySearch, which expects the array ordered by the same comparator. A miss
     * returns -(point + 1), converted back so -3 gives 2. An equal name returns its own index, and
     * the new entry goes before it. Returns the 0-based insert position.
     */
    private static int insertIntoSkinFormatsCache(ClipboardPage elementPage, ClipboardPage formatPage,
            JSONObject componentObj) {
        JSONObject componentFormats = (JSONObject) componentObj.get(pyFormats);
        boolean isStandard = formatPage.getBoolean("pyIsStandard");
        JSONArray formats = (isStandard ? (JSONArray) componentFormats.get("Standard")
                : (JSONArray) componentFormats.get("NonStandard"));

        JSONObject newFormatObj = new JSONObject();
        newFormatObj.put(valueStr, formatPage.getString(pyName));
        //do a binary search to get the location
        int insertAt = Collections.binarySearch(formats, newFormatObj, new SkinUtilitiesClosure());
        if (insertAt < 0) {
            insertAt = (insertAt * -1) - 1;
        }

        // The index is the new format's 1-based clipboard position, assuming it was appended last;
        // createSortFormatsPageList later fetches the page by it.
        newFormatObj.put("index", elementPage.getProperty(dotpyFormats).size());
        // add to the skin cache
        formats.add(insertAt, newFormatObj);
        return insertAt;
    }

    /**
     * Mixins use the category-level cache node and sorted list, other formats the component-level
     * ones.
     */
    protected static void pzAddComponentFormat(ClipboardPage elementPage, ClipboardPage newFormatPage, boolean isMixin) {
        if (isMixin) {
            addMixinComponentFormat(elementPage, newFormatPage);
        } else {
            addComponentFormat(elementPage, newFormatPage);
        }
    }

    /**
     * Removes a format's entry from the cached array and from the sorted list, and clears the
     * overridden flag on any inherited format it was overriding. It then renumbers references,
     * force-refreshes the cache and rebuilds both sorted lists, so later positions close up. For
     * mixins the working page is the category page from the element's own back reference. Nothing
     * happens when the skin is not cached.
     */
    protected static void pzDeleteComponentFormat(ClipboardPage elementPage, ClipboardPage formatPageToDelete,
            boolean isMixin) {

        String skinName = elementPage.getParentPage().getString(pyPurpose);
        String formatNameToDelete = formatPageToDelete.getString(pyName);

        String componentName = elementPage.getString(pyName);
        ClipboardPage elementPageCpy = elementPage;

        SkinFormatsCache skinFormatsCacheObj = SkinFormatsCache.getInstance();
        JSONObject skinCacheObj = skinFormatsCacheObj.getSkinCacheObj();
        JSONObject skinCacheObject = skinCacheObj != null ? (JSONObject) skinCacheObj.get(skinName) : null;
        if (skinCacheObject == null || skinCacheObj.isEmpty()) {
            return;
        }
        //get formats object

        JSONObject componentObj = new JSONObject();
        String categoryElement = "";

        if (isMixin) {
            categoryElement = getCategoryElement(elementPage, false);

            String categoryName = elementPage.getProperty(categoryElement).getStringValue(pyName);

            componentObj = (JSONObject) ((JSONObject) ((JSONObject) skinCacheObject.get(componentName))
                    .get(pyElements))
                    .get(categoryName);
            elementPageCpy = elementPage.getProperty(categoryElement).getPageValue();
        } else {
            componentObj = (JSONObject) skinCacheObject.get(componentName);
        }
        boolean isStandard = formatPageToDelete.getBoolean("pyIsStandard");
        JSONArray formats = new JSONArray();
        if (isStandard) {
            formats = (JSONArray) ((JSONObject) componentObj.get(pyFormats)).get("Standard");
        } else {
            formats = (JSONArray) ((JSONObject) componentObj.get(pyFormats)).get("NonStandard");
        }
        // The position is 1-based and -1 when absent; the JSON removal subtracts one, while the
        // sorted-list reference uses it as is.
        int indexFound = getPageIndexIfFound(formats, formatNameToDelete);
        //if found delete from clipboard and json obj
        if (indexFound > 0) {
            formats.remove(indexFound - 1);
            elementPageCpy.getProperty(pzSortedFormatsStr + "(" + indexFound + ")").removeFromClipboard();
        }
        //if the deleted format was overriding an inherited one, revert the inherited format
        if ("true".equals(formatPageToDelete.getString(".pyFormatOverriding"))) {
            pzRevertInheritedFormat(elementPage, formatPageToDelete, componentObj, isMixin);
        }
        //update the refs
        updateElementReferences(elementPageCpy);
        //update the cache with indexes and refs
        updateSkinCacheWithValues(skinName, elementPageCpy, true, isMixin);
        if (elementPageCpy.getIfPresent(dotpyFormats) != null) {
            createSortedFormatsFromSkinCache(elementPageCpy, skinName, pyFormats, elementPageCpy.getProperty(pzSortedFormatsStr), isMixin);
        }
        if (elementPageCpy.getIfPresent(".pyInheritedFormats") != null) {
            createSortedFormatsFromSkinCache(elementPageCpy, skinName, "pyInheritedFormats", elementPageCpy.getProperty(".pzSortedInheritedFormats"), isMixin);
        }
    }

    /**
     * Linear scan returning the 1-based position of the first entry whose value equals the name,
     * or -1. Example: [{value: A}, {value: B}] with "B" gives 2.
     */
    private static int getPageIndexIfFound(JSONArray findInFormatList, String formatNameToFind) {
        int indexFound = -1;
        for (int j = 0; j < findInFormatList.size(); j++) {
            JSONObject obj = (JSONObject) findInFormatList.get(j);
            String localFormatName = obj.get(valueStr).toString();
            if (localFormatName.equals(formatNameToFind)) {
                indexFound = j + 1;
                break;
            }
        }
        return indexFound;
    }

    /**
     * Clears pyFormatOverridden on the inherited format that formatPageToRevert was overriding,
     * both on its sorted-list copy and on the format its pySortFormatRef points to. Non-mixins
     * search the component's pyInheritedFormats and the element's pzSortedInheritedFormats. Mixins
     * search the inherited category's pyFormats and that category page's pzSortedFormats.
     */
    private static void pzRevertInheritedFormat(ClipboardPage elementPage, ClipboardPage formatPageToRevert, JSONObject componentObj, boolean isMixin) {
        ClipboardPage elementPageCpy = elementPage;
        String skinName = elementPage.getParentPage().getString(pyPurpose);

        String formatsTypeToSearchKey = "pyInheritedFormats";
        String sortedFormatsTypeToSearchKey = "pzSortedInheritedFormats";
        JSONObject skinCacheObj = SkinFormatsCache.getInstance().getSkinCacheObj();
        JSONObject component = componentObj;
        if (isMixin) {
            JSONObject currentSkinCacheObj = (JSONObject) skinCacheObj.get(skinName);
            String categoryElement = getCategoryElement(elementPage, true);
            elementPageCpy = elementPage.getProperty(categoryElement).getPageValue();
            String categoryName = elementPageCpy.getString(pyName);
            component = (JSONObject) ((JSONObject) ((JSONObject) currentSkinCacheObj.get(elementPage.getString(pyName))).get(pyInheritedCategories)).get(categoryName);
            formatsTypeToSearchKey = pyFormats;
            sortedFormatsTypeToSearchKey = "pzSortedFormats";
        }
        String formatNameToDelete = formatPageToRevert.getString(pyName);

        JSONArray inheritedStandardFormats = (JSONArray) ((JSONObject) component.get(formatsTypeToSearchKey)).get("Standard");
        JSONArray inheritedNonStandardFormats = (JSONArray) ((JSONObject) component.get(formatsTypeToSearchKey)).get("NonStandard");
        ClipboardPage sortedInheritedPage = null;

        int indexFound = getPageIndexIfFound(inheritedStandardFormats, formatNameToDelete);
        if (indexFound == -1) {
            indexFound = getPageIndexIfFound(inheritedNonStandardFormats, formatNameToDelete);
            // Sorted lists hold all standard entries first, so a non-standard hit is offset by the
            // standard count: with 2 standard formats, non-standard position 1 is sorted position
            // 3.
            indexFound = indexFound == -1 ? -1 : indexFound + inheritedStandardFormats.size();
        }
        if (indexFound > 0) {
            sortedInheritedPage = elementPageCpy.getProperty("." + sortedFormatsTypeToSearchKey + "(" + indexFound + ")").getPageValue();
        }
        if (sortedInheritedPage != null) {
            sortedInheritedPage.putString(pyFormatOverridden, CONST_FALSE);
            // pySortFormatRef is relative to the element or category page, e.g.
            // ".pyInheritedFormats(2)", so it is resolved from elementPageCpy.
            elementPageCpy.getPage(sortedInheritedPage.getString(pySortFormatRef)).putString(pyFormatOverridden, CONST_FALSE);
        }
    }

    /**
     * Treats the last entry of the element's .pyFormats as the new overriding copy. It is flagged
     * pyFormatOverriding and added to the cache and sorted list, and the first inherited sorted
     * entry with the same name is flagged pyFormatOverridden. A theme-class formatPage switches to
     * mixin mode, where the inherited sorted list is the pzSortedFormats of the category named by
     * pyInheritedFormatBackRef.
     */
    protected static void pzOverrideComponentFormat(ClipboardPage formatPage) {
        boolean isMixin = false;
        ClipboardPage elementPage = formatPage.getParentPage();
        ClipboardProperty formats = elementPage.getProperty(dotpyFormats);
        ClipboardPage lastFormatPage = formats.getPageValue(formats.size());
        ClipboardProperty sortedInheritedFormats = elementPage.getProperty(".pzSortedInheritedFormats");
        if ("Embed-Skin-Component-Theme".equals(formatPage.getString("pxObjClass"))) {
            isMixin = true;
            lastFormatPage.putString(pyElementRef, ".pyFormats(" + formats.size() + ")");
            String categoryElement = "";
            String inheritedFormatBackRef = elementPage.getString("pyInheritedFormatBackRef");
            // Same segment extraction as getCategoryElement: the first reference segment, skipping
            // a leading dot.
            if (inheritedFormatBackRef.startsWith(".")) {
                categoryElement = inheritedFormatBackRef.split("\\.")[1];
            } else {
                categoryElement = inheritedFormatBackRef.split("\\.")[0];
            }
            sortedInheritedFormats = elementPage.getProperty(categoryElement).getProperty("pzSortedFormats");
        }
        lastFormatPage.putString("pyFormatOverriding", "true");
        pzAddComponentFormat(elementPage, lastFormatPage, isMixin);
        String formatName = lastFormatPage.getString(pyName);
        for (int i = 1; i <= sortedInheritedFormats.size(); i++) {
            ClipboardPage inheritedFormat = sortedInheritedFormats.getPageValue(i);
            if (inheritedFormat.getString(pyName).equals(formatName)) {
                inheritedFormat.putString(pyFormatOverridden, "true");
                break;
            }
        }
    }

    /**
     * The skin name comes from the top-level page here rather than the element's parent. The cache
     * is updated first, so even an early return leaves it populated. Otherwise references are
     * renumbered and each existing list is cleared and rebuilt from the cache.
     */
    protected static void pzSortComponentFormats(ClipboardPage elemPage, boolean forceSort, boolean isMixin) {
        String skinName = elemPage.getTopLevelPage().getString(pyPurpose);
        updateSkinCacheWithValues(skinName, elemPage, forceSort, isMixin);

        // The rebuild is skipped only when not forced and both sorted lists exist; a missing list
        // leads to a rebuild.
        if (!forceSort && elemPage.getIfPresent(pzSortedFormatsStr) != null && elemPage.getIfPresent(".pzSortedInheritedFormats") != null) {
            return;
        }

        updateElementReferences(elemPage);
        if (elemPage.getIfPresent(dotpyFormats) != null) {
            ClipboardProperty pzSortedFormats = elemPage.getProperty(pzSortedFormatsStr);
            pzSortedFormats.clearValue();
            createSortedFormatsFromSkinCache(elemPage, skinName, pyFormats, pzSortedFormats, isMixin);
        }
        if (elemPage.getIfPresent(".pyInheritedFormats") != null) {
            ClipboardProperty pzSortedInheritedFormats = elemPage.getProperty(".pzSortedInheritedFormats");
            pzSortedInheritedFormats.clearValue();
            createSortedFormatsFromSkinCache(elemPage, skinName, "pyInheritedFormats", pzSortedInheritedFormats, isMixin);
        }
    }

    /**
     * Force-sorts each inner pyElements category and each pyInheritedCategories entry in mixin
     * mode.
     */
    protected static void pzSortMixinFormats(ClipboardPage elemPage, boolean forceSort) {
        boolean isMixin = true;
        ClipboardProperty pyInnerElements = elemPage.getProperty("pyElements");
        for (int i = 1; i <= pyInnerElements.size(); i++) {
            ClipboardPage pyInnerElement = pyInnerElements.getPageValue(i);
            pzSortComponentFormats(pyInnerElement, true, isMixin);
        }

        ClipboardProperty inheritedCategories = elemPage.getProperty(pyInheritedCategories);
        for (int i = 1; i <= inheritedCategories.size(); i++) {
            ClipboardPage inheritedcategory = inheritedCategories.getPageValue(i);
            pzSortComponentFormats(inheritedcategory, true, isMixin);
        }
    }

    /**
     * Sets each format's pySortFormatRef to its current 1-based position, e.g. the third own
     * format gets ".pyFormats(3)". Removals shift positions, and pzRevertInheritedFormat resolves
     * these references.
     */
    private static void updateElementReferences(ClipboardPage elemPage) {
        ClipboardProperty formats = elemPage.getIfPresent(dotpyFormats);
        if (formats != null) {
            for (int i = 1; i <= formats.size(); i++) {
                ClipboardPage pg_format = formats.getPageValue(i);
                pg_format.putString(pySortFormatRef, ".pyFormats(" + i + ")");
            }
        }

        ClipboardProperty inheritedformats = elemPage.getIfPresent(".pyInheritedFormats");
        if (inheritedformats != null) {
            for (int i = 1; i <= inheritedformats.size(); i++) {
                ClipboardPage pg_format = inheritedformats.getPageValue(i);
                pg_format.putString(pySortFormatRef, ".pyInheritedFormats(" + i + ")");
            }
        }
    }

    /**
     * Adds, in cache-array order, a minimised copy of each format, fetched by the entry's 1-based
     * "index" from the formatsKey list, and restores the source page's class that
     * getMinimizedFormatPge may have changed. Without a PublicAPI nothing is added.
     */
    private static void createSortFormatsPageList(ClipboardPage elemPage, String formatsKey, JSONArray formats, ClipboardProperty targetFormats) {

        PublicAPI tools = getTools();
        if (tools != null) {
            for (int i = 0; i < formats.size(); i++) {
                String index = ((JSONObject) formats.get(i)).get(("index")).toString();
                ClipboardPage formatPage = elemPage.getPage("." + formatsKey + "(" + Integer.parseInt(index) + ")");

                ClipboardPage tempPage = getMinimizedFormatPge(formatPage);
                if (tempPage != null) {
                    tempPage.putString("pxObjClass", formatPage.getString("pxObjClass"));
                    targetFormats.add(tempPage);
                }
            }
        }
    }

    /**
     * Clears targetFormats, then fills it from the cached Standard array followed by the
     * NonStandard array, so every sorted list holds standard formats first. Mixin pages resolve
     * their cache node through the parent component; if no node exists the list stays empty.
     */
    private static void createSortedFormatsFromSkinCache(ClipboardPage elemPage, String skinName,
            String formatsKey, ClipboardProperty targetFormats, boolean isMixin) {

        targetFormats.clearValue();
        JSONObject skinCacheObj = SkinFormatsCache.getInstance().getSkinCacheObj();
        JSONObject componentObj = new JSONObject();

        if (isMixin) {
            String properComponentName = elemPage.getParentPage().getString(pyName);
            JSONObject propercomponentObj = (JSONObject) ((JSONObject) skinCacheObj.get(skinName)).get(properComponentName);
            // The page reference tells inherited categories from own ones.
            if (elemPage.getReference().contains(pyInheritedCategories)) {
                componentObj = (JSONObject) ((JSONObject) propercomponentObj.get(pyInheritedCategories)).get(elemPage.getString(pyName));
            } else {
                componentObj = (JSONObject) ((JSONObject) propercomponentObj.get(pyElements)).get(elemPage.getString(pyName));
            }
        } else {
            componentObj = (JSONObject) ((JSONObject) skinCacheObj.get(skinName)).get(elemPage.getString(pyName));
        }

        if (componentObj != null) {
            JSONObject formats = (JSONObject) componentObj.get(formatsKey);

            JSONArray standardFormats = (JSONArray) formats.get("Standard");
            JSONArray nonStandardFormats = (JSONArray) formats.get("NonStandard");

            createSortFormatsPageList(elemPage, formatsKey, standardFormats, targetFormats);
            createSortFormatsPageList(elemPage, formatsKey, nonStandardFormats, targetFormats);
        }
    }

    /**
     * Builds {index, value} entries from each format's 1-based position and name, split by
     * pyIsStandard. Only the non-standard array is sorted, by SkinUtilitiesClosure2, while
     * standard entries keep clipboard order. Example: [X standard, Y, Z standard] gives Standard
     * [{1, X}, {3, Z}] and NonStandard [{2, Y}].
     */
    private static JSONObject splitStandardAndNonStandardFormatsAndSort(ClipboardProperty formats) {
        JSONArray standardFormats = new JSONArray();
        JSONArray nonStandardFormats = new JSONArray();
        for (int i = 1; i <= formats.size(); i++) {
            ClipboardPage pg_format = formats.getPageValue(i);
            JSONObject obj = new JSONObject();
            obj.put("index", i);
            obj.put(valueStr, pg_format.getString(pyName));
            if (pg_format.getBoolean("pyIsStandard")) {
                standardFormats.add(obj);
            } else {
                nonStandardFormats.add(obj);
            }
        }
        // Each entry carries its position along with its name, so after sorting it still points at
        // its clipboard format.
        Collections.sort(nonStandardFormats, new SkinUtilitiesClosure2());

        JSONObject formatsObj = new JSONObject();
        formatsObj.put("Standard", standardFormats);
        formatsObj.put("NonStandard", nonStandardFormats);

        return formatsObj;
    }

    /**
     * Rebuilds a component's cache entry from its clipboard lists. Non-mixin entries hold both
     * pyFormats and pyInheritedFormats and replace any earlier entry whole. Mixin entries hold
     * only pyFormats and are stored under the parent component.
     */
    private static void updateSkinCacheWithValues(String skinName, ClipboardPage elemPage,
            boolean forceUpdate, boolean isMixin) {

        String componentName = elemPage.getString(pyName);
        SkinFormatsCache skinFormatsCacheObj = SkinFormatsCache.getInstance();
        JSONObject skinCacheObj = skinFormatsCacheObj.getSkinCacheObj();

        // For a mixin category the skip test looks for the category name at skin level, not under
        // its parent component.
        if (!forceUpdate && skinCacheObj.containsKey(skinName) && ((JSONObject) skinCacheObj.get(skinName)).containsKey(componentName)) {
            return;
        }

        if (isMixin) {

            String parentElementName = elemPage.getParentPage().getString(pyName);
            String referenceStr = elemPage.getReference();
            JSONObject sortedFormatsObj = splitStandardAndNonStandardFormatsAndSort(elemPage.getProperty(dotpyFormats));
            JSONObject formatsObj = new JSONObject();
            formatsObj.put(pyFormats, sortedFormatsObj);

            JSONObject categoryObj = new JSONObject();
            categoryObj.put(componentName, formatsObj);

            JSONObject categoriesObj = new JSONObject();
            // A reference containing "pyInheritedCategories" files the category under that key,
            // any other under "pyElements".
            String categoryElementKey = referenceStr.contains(pyInheritedCategories) ? pyInheritedCategories : pyElements;

            // When the parent component is already cached, the category is put into its existing
            // map or a new map is added. The method then returns before setSkinCacheObj, having
            // changed the object getSkinCacheObj returned.
            if (skinCacheObj.containsKey(skinName) && ((JSONObject) skinCacheObj.get(skinName)).containsKey(parentElementName)) {
                JSONObject parentComponentObj = ((JSONObject) ((JSONObject) skinCacheObj.get(skinName)).get(parentElementName));
                if (parentComponentObj.containsKey(categoryElementKey)) {
                    ((JSONObject) parentComponentObj.get(categoryElementKey)).put(componentName, formatsObj);

                } else {
                    parentComponentObj.put(categoryElementKey, categoryObj);
                }
                return;
            } else {
                categoriesObj.put(categoryElementKey, categoryObj);
            }

            // Reached only when the parent component is not cached; a cached skin gets the new
            // parent entry, an uncached skin a new top-level entry.
            if (skinCacheObj.containsKey(skinName)) {
                JSONObject skinObj = (JSONObject) skinCacheObj.get(skinName);
                skinObj.put(parentElementName, categoriesObj);
            } else {
                JSONObject parentComponentObj = new JSONObject();
                parentComponentObj.put(parentElementName, categoriesObj);
                skinCacheObj.put(skinName, parentComponentObj);
            }
        } else {
            JSONObject sortedFormatsObj = splitStandardAndNonStandardFormatsAndSort(elemPage.getProperty(dotpyFormats));
            JSONObject sortedInheritedFormatsObj = splitStandardAndNonStandardFormatsAndSort(elemPage.getProperty(dotpyInheritedFormats));
            JSONObject formatsObj = new JSONObject();
            formatsObj.put(pyFormats, sortedFormatsObj);
            formatsObj.put("pyInheritedFormats", sortedInheritedFormatsObj);

            if (skinCacheObj.containsKey(skinName)) {
                JSONObject skinObj = (JSONObject) skinCacheObj.get(skinName);
                skinObj.put(componentName, formatsObj);
            } else {
                JSONObject componentObj = new JSONObject();
                componentObj.put(componentName, formatsObj);
                skinCacheObj.put(skinName, componentObj);
            }
        }
        skinFormatsCacheObj.setSkinCacheObj(skinCacheObj);
    }
}
