/*
 * Static helpers used while generating skin CSS from clipboard pages: choosing a background color
 * from a theme or local page, picking which page supplies a text property, writing small CSS
 * declarations and finding named formats in a skin page. Image sizes come from a Rule-File-Binary
 * record opened through the current thread's database, whose pyFileSource is Base64-decoded and
 * read with ImageIO; the tab helpers split a path into that record's key parts and halve the size.
 * Lookup and image-reading failures are logged and returned as -1.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

public class CSSGenUtilities extends SkinUtilities {

    private static final String VERSION = ModuleVersion.register("$Id: CSSGen.java 187164 2016-04-12 20:02:33Z AlexExample $");

    private static final LogHelper oLog = new LogHelper(CSSGenUtilities.class);

    private static final String PROP_PY_USE_CUSTOM = ".pyUseCustom";
    private static final String PROP_PY_COLOR = ".pyColor";
    /**
     * Returned by getImageDetails on each failure; the tab helpers halve it to 0, since -1 / 2
     * truncates to 0 in Java.
     */
    private static final int ERROR_VALUE = -1;

    // low case
    private static final String INLINE_CC = "inline";

    /**
     * Builds a new map on each call, from override flag property name to the CSS property it
     * governs, so a caller may change its copy freely.
     */
    public static Map<String, String> getCSSAttrForMixinOverrideAttrList() {
        Map<String, String> cssMixinOverrideAttrList = new HashMap<String, String>();
        cssMixinOverrideAttrList.put("pyColorOverride", "color");
        cssMixinOverrideAttrList.put("pyFaceOverride", "font-face");
        cssMixinOverrideAttrList.put("pySizeOverride", "font-size");
        cssMixinOverrideAttrList.put("pyFontWeightOverride", "font-weight");
        cssMixinOverrideAttrList.put("pyTextDecorationOverride", "text-decoration");
        cssMixinOverrideAttrList.put("pyTextTransformOverride", "text-transform");
        return cssMixinOverrideAttrList;
    }

    /**
     * Returns bgColorStr unchanged when there is no theme page. With a theme, the theme's color is
     * used only if its pyUseCustom is present and true; otherwise the local page's .pyColor is
     * returned after GeneratePresetError.execute is called with the local page, skin page and
     * property.
     */
    protected static String getBgColorFromThemeorLocalPage(
            ClipboardPage themePg,
            ClipboardPage localPage,
            ClipboardPage skinPage,
            String property, 
            String bgColorStr) {
        String bgColor = bgColorStr;

        if (themePg != null) {
            ClipboardProperty pyUseCustom = themePg.getIfPresent(PROP_PY_USE_CUSTOM);
            if (pyUseCustom != null && themePg.getBoolean(PROP_PY_USE_CUSTOM)) {
                bgColor = getBgColorFromThemePage(themePg);
            } else {
                bgColor = localPage.getString(PROP_PY_COLOR);
                // processing continues regardless of any preset error
                GeneratePresetError.execute(localPage, skinPage, property);
            }
        }
        return bgColor;
    }

    /**
     * Maps the theme's .pyOption: "gradient" gives the gradient's backup color, "none" gives
     * "transparent", and any other value gives the theme's .pyColor.
     */
    protected static String getBgColorFromThemePage(ClipboardPage themePg) {
        String bgColor;
        if ("gradient".equals(themePg.getString(".pyOption"))) {
            bgColor = themePg.getPage(".pyGradient").getString(".pyBackupColor");
        } else if ("none".equals(themePg.getString(".pyOption"))) {
            bgColor = "transparent";
        } else {
            bgColor = themePg.getString(PROP_PY_COLOR);
        }
        return bgColor;
    }
    
    /**
     * fileDetails must hold application name, file name and file type in that order, as
     * getFileDetailsFromPath builds them. Returns the image height or width in pixels for
     * detailtype "height" or "width", and -1 for any other detailtype or when the record cannot be
     * opened, is empty, decodes to nothing or is not a readable image.
     */
    protected static int getImageDetails(String[] fileDetails, String detailtype) {
        PRThread thisThread = ThreadContainer.get();
        PublicAPI tools = thisThread.getPublicAPI();
        Database db = tools.getDatabase();
        
        StringMap rfbKeyMap = new HashStringMap();
        rfbKeyMap.putString("pxObjClass", "Rule-File-Binary");
        rfbKeyMap.putString("pyApplicationName", fileDetails[0]);
        rfbKeyMap.putString("pyFileName", fileDetails[1]);
        rfbKeyMap.putString("pyFileType", fileDetails[2]);
        
        ClipboardPage rfbPage = null;
        try {
            rfbPage = db.open(rfbKeyMap,false);
            if (rfbPage == null) {
                // Not found under the given application: retry the same file under the "webwb"
                // application name, changing the key map in place.
                rfbKeyMap.putString("pyApplicationName","webwb");
                rfbPage = db.open(rfbKeyMap,false);
                if (rfbPage == null) {
                        oLog.error("Not able to rule resolve input Rule-File-Binary rule");
                        return ERROR_VALUE;
                }
            }
        } catch (DatabaseException e) {
                oLog.error("Database exception while opening input Rule-File-Binary rule");
                return ERROR_VALUE;
        }
        String fileSource = rfbPage.getProperty("pyFileSource").getStringValue();
        ByteArrayInputStream arrayInputStream = null;
        if (fileSource.trim().length() > 0) {
            byte[] decodedFileSourceArr = Base64Util.decodeToByteArray(fileSource);
            if (decodedFileSourceArr.length > 0)
                arrayInputStream = new ByteArrayInputStream(decodedFileSourceArr);
            if (arrayInputStream != null) {
                // Makes ImageIO buffer streams in memory instead of temporary files; the setting
                // is global to ImageIO.
                ImageIO.setUseCache(false);
                BufferedImage ipImg = null;
                try {
                        ipImg = ImageIO.read(arrayInputStream);
                } catch (Exception e) {
                        oLog.error("ImageIO exception while reading image");
                        return ERROR_VALUE;
                }
                // ImageIO.read returns null when no reader understands the content
                if (ipImg == null) {
                        oLog.error("ImageIO exception while reading image");
                        return ERROR_VALUE;
                }
                if ("height".equals(detailtype)) 
                        return ipImg.getHeight();
                else if ("width".equals(detailtype)) 
                        return ipImg.getWidth();
                else 
                    return ERROR_VALUE;
            } else {
                oLog.error("Empty Rule-File-Binary rule - Decoding resulted in an empty content");
                return ERROR_VALUE;
            }
        } else {
            oLog.error("Empty Rule-File-Binary rule");
            return ERROR_VALUE;
        }
    }

    /**
     * Converts a tiling choice to a CSS background-repeat value; null or any unlisted value gives
     * "no-repeat".
     */
    protected static String pzBackgroundRepeatHelper(String tiling) {
        if ("both".equals(tiling)) 
            return "repeat";
        else if ("horizontal".equals(tiling)) 
            return "repeat-x";
        else if ("vertical".equals(tiling)) 
            return "repeat-y";
        else 
            return "no-repeat";
    }

    /**
     * Reports the override flag paired with one of four font property names; any other name
     * returns false.
     */
    protected static boolean getFontOverrideBoolean(ClipboardPage localPage, String propertyName) {
        if (".pyFontWeight".equals(propertyName)) 
            return localPage.getBoolean(".pyFontWeightOverride");
        else if (PROP_PY_COLOR.equals(propertyName)) 
            return localPage.getBoolean(".pyColorOverride");
        else if (".pyFace".equals(propertyName)) 
            return localPage.getBoolean(".pyFaceOverride");
        else if (".pySize".equals(propertyName)) 
            return localPage.getBoolean(".pySizeOverride");
        else 
            return false;
    }

    /**
     * Splits a rule path into application, file name and file type, ignoring one leading '/'.
     * Example: "/app/img/tab.png" gives "app/img", "tab" and "png". The path needs a '/' and a '.'
     * after the last '/', otherwise substring throws.
     */
    private static String[] getFileDetailsFromPath(String path) {
        String tmpPath = path;
        String[] fileDetails = new String[3];
        if (path.indexOf('/') == 0) 
            tmpPath = path.substring(1);
        int lastSlashIndex = tmpPath.lastIndexOf('/');
        fileDetails[0] = tmpPath.substring(0, lastSlashIndex);
        int lastDotIndex = tmpPath.lastIndexOf('.');
        fileDetails[1] = tmpPath.substring(lastSlashIndex + 1, lastDotIndex);
        fileDetails[2] = tmpPath.substring(lastDotIndex + 1);
        return fileDetails;
    }

    /**
     * Half the image height for a non-blank path, 0 for a blank one; a 49-pixel-high image gives
     * 24.
     */
    protected static int pzGetTabHeight(String path) {
        if (path.trim().length() > 0) {
            String[] fileDetails = getFileDetailsFromPath(path);
            return pzGetImageHeight(fileDetails) / 2;
        } else {
            return 0;
        }
    }

    protected static int pzGetImageHeight(String[] fileDetails) {
        return getImageDetails(fileDetails, "height");
    }

    protected static int pzGetImageWidth(String[] fileDetails) {
        return getImageDetails(fileDetails, "width");
    }

    /**
     * Same as pzGetTabHeight but with the width; a 37-pixel-wide image gives 18, as integer
     * division drops the remainder.
     */
    protected static int pzGetTabWidth(String path) {
        if ((path.trim().length() > 0)) {
            String[] fileDetails = getFileDetailsFromPath(path);
            return pzGetImageWidth(fileDetails) / 2;
        } else {
            return 0;
        }
    }

    /**
     * Reads property + ".pyImageOption", e.g. ".pyTab.pyImageOption"; when it is "custom" returns
     * "\n\twidth: " plus property + ".pyWidth" plus "px;", otherwise width unchanged.
     */
    protected static String getWidthFromImage(ClipboardPage localPage, String property, String width) {
        return "custom".equals(localPage.getString(property + ".pyImageOption")) ? (new StringBuilder()).append("\n\twidth: ").append(localPage.getString(property + ".pyWidth")).append("px;").toString() : width;
    }

    /**
     * Returns the text before the last token: "a.b.c" with '.' gives "a.b". Null, or a token found
     * only at index 0, gives "", and an absent token returns input unchanged.
     */
    protected static String whatComesBeforeLast(String input, char token) {
        if (input == null) 
            return "";
        int rightmostPosition = input.lastIndexOf(token);

        if (rightmostPosition == 0) 
            return "";
        if (rightmostPosition == -1) 
            return input;

        return input.substring(0, rightmostPosition);
    }

    /**
     * Falls back to themePage only when the local page has pyUseCustom present and false, its
     * overrideAttribute flag is false and themePage is not null; otherwise localPage is returned.
     */
    protected static ClipboardPage getLocaPgValue(ClipboardPage localPage,
                                           ClipboardPage themePage,
                                           String overrideAttribute) {
        ClipboardPage localPg = localPage;
        ClipboardProperty useCustomProp = localPage.getIfPresent(PROP_PY_USE_CUSTOM);
        if (useCustomProp != null && !useCustomProp.toBoolean() 
                && !localPage.getBoolean(overrideAttribute) && themePage != null) {
            localPg = themePage;
        }
        return localPg;
    }

    /**
     * Reads property from the page chosen by getLocaPgValue. An empty value gives "", type
     * "inline" gives "None", and otherwise cssProp "color" with value red gives "\n\tcolor: red;".
     */
    protected static String getGenCSSTextPropString(ClipboardPage localPage, 
                                              ClipboardPage themePage,
                                              String cssProp, 
                                              String type, 
                                              String property, 
                                              String overideProp) {
        ClipboardPage pLocalPage = getLocaPgValue(localPage, themePage, overideProp);
        String textPropValue = pLocalPage.getString(property);
        if ("".equals(textPropValue)) {
            return "";
        } 
        if (INLINE_CC.equals(type)) {
            return "None";
        } else {
            return (new StringBuilder()).append("\n\t").append(cssProp).append(": ").append(textPropValue).append(";").toString();
        }
    }

    /**
     * Searches .pyElements(type) of the skin page for the first format whose .pyName equals
     * formatName exactly, checking .pyFormats before .pyInheritedFormats so the element's own
     * format wins; returns null when the element or a match is absent.
     */
    private static ClipboardPage getComponentPage(ClipboardPage skinPage, String formatName, int type) {
        ClipboardPage currentFormat;
        ClipboardProperty componentPage = skinPage.getIfPresent((new StringBuilder()).append(".pyElements(").append(type).append(")").toString());
        if (componentPage == null)
            return null;
        String[] formatLists = { ".pyFormats", ".pyInheritedFormats"};

        for (String formatList : formatLists) {
            Iterator<ClipboardProperty> formats = componentPage.getProperty(formatList).iterator();
            while (formats.hasNext()) {
                currentFormat = formats.next().getPageValue();
                if (currentFormat.getString(".pyName").equals(formatName)) 
                    return currentFormat;
            }
        }
        return null;
    }

    /**
     * Returns the default text color of the "Link" format in element 1, or a fixed fallback color
     * when that format is not found.
     */
    protected static String getLinkMixinColor(ClipboardPage skinPage) {
        ClipboardPage mixinPg = getComponentPage(skinPage, "Link", 1);
        if (mixinPg != null) 
            return mixinPg.getString(".pyStyles(Default).pyText(Default).pyColor");
        
        return "#0062e6";
    }
}
