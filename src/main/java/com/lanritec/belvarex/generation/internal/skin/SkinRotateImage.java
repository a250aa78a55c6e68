/*
 * execute finds the source Rule-File-Binary through open and decodes its base64 pyFileSource into
 * an image. The image goes through transform and, if asked, clip, and is then re-encoded in the
 * new format. A copy of the source page is saved with the new name, type, content and optional
 * ruleset. Any failure is logged and turned into a null result, so callers only test for null.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Makes a new binary file rule from an image held in a binary file rule of the skin: the image is
 * rotated by a multiple of 90 degrees, then optionally mirrored and clipped to the half on one side,
 * and saved under a new name and type.
 */
public final class SkinRotateImage
{
    private static final String VERSION = ModuleVersion.register("$Id: SkinRotateImage.java $"); //$NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(SkinRotateImage.class);

    private static final String RULE_FILE_BINARY = "Rule-File-Binary"; //$NON-NLS-1$

    private SkinRotateImage()
    {
    }

    /**
     * @param aAppName application name of the binary file rules (webwb)
     * @param aFileName name of the source image
     * @param aFileType type (extension) of the source image
     * @param aRuleSet ruleset of the new rule; blank for the ruleset and version of the source
     * @param aNewFileName name of the new image
     * @param aNewFileType type of the new image, the image format it is written in
     * @param aRelativePath folder of the images
     * @param aAngle rotation in degrees, clockwise, a multiple of 90
     * @param aFlip whether the rotated image is mirrored
     * @param aFlipAxis "x" mirrors top and bottom, "y" mirrors left and right
     * @param aClip whether the image is clipped to half its size
     * @param aClipAxis "x" halves the width, "y" halves the height
     * @param aClipFrom the side that is kept: "left" or "right", "top" or "bottom"
     * @return the saved binary file rule, or null when the source could not be found or converted
     */
    public static ClipboardPage execute(String aAppName, String aFileName, String aFileType, String aRuleSet, String aNewFileName, String aNewFileType,
            String aRelativePath, int aAngle, boolean aFlip, String aFlipAxis, boolean aClip, String aClipAxis, String aClipFrom)
    {
        PRThread thread = ThreadContainer.get();
        try
        {
            Database db = thread.getDatabase();
            // With a folder given, the image is looked for first as folder/name, for example
            // images/arrow. pathForm records which of the two names found it, so the new file
            // follows the same form.
            String pathName = aRelativePath == null || aRelativePath.length() == 0 ? aFileName : aRelativePath + "/" + aFileName; //$NON-NLS-1$
            boolean pathForm = aRelativePath != null && aRelativePath.length() > 0;
            ClipboardPage source = open(db, aAppName, pathName, aFileType);
            // Falls back to the bare name only when a folder was given, since otherwise both names
            // are the same.
            if (source == null && !pathName.equals(aFileName))
            {
                pathForm = false;
                source = open(db, aAppName, aFileName, aFileType);
            }
            if (source == null)
            {
                oLog.warn("Image " + aAppName + " " + pathName + " " + aFileType + " not found"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                return null;
            }
            // ImageIO.read returns null when no installed reader recognises the bytes, which is
            // tested next.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64Util.decodeToByteArray(source.getString("pyFileSource")))); //$NON-NLS-1$
            if (image == null)
            {
                oLog.warn("Binary file " + pathName + "." + aFileType + " is not an image"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return null;
            }
            // Clipping comes after rotation and mirroring, so its axis and side refer to the
            // turned image.
            image = transform(image, aAngle, aFlip, aFlipAxis);
            if (aClip)
            {
                image = clip(image, aClipAxis, aClipFrom);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO.write returns false when it has no writer for the format name given.
            if (!ImageIO.write(image, aNewFileType, out))
            {
                oLog.warn("No writer for image type " + aNewFileType); //$NON-NLS-1$
                return null;
            }

            ClipboardPage target = source.copy();
            // Found as images/arrow with new name arrow-left gives images/arrow-left; found by the
            // bare name it gives arrow-left.
            target.putString("pyFileName", pathForm ? aRelativePath + "/" + aNewFileName : aNewFileName); //$NON-NLS-1$ //$NON-NLS-2$
            target.putString("pyFileType", aNewFileType); //$NON-NLS-1$
            // Base64 output is plain ASCII, so reading it as ISO-8859-1 maps each byte to one
            // character unchanged.
            target.putString("pyFileSource", new String(Base64Util.encode(out.toByteArray()), "ISO-8859-1")); //$NON-NLS-1$ //$NON-NLS-2$
            // A blank ruleset keeps the source's ruleset and version as copied.
            if (aRuleSet != null && aRuleSet.length() > 0)
            {
                target.putString("pyRuleSet", aRuleSet); //$NON-NLS-1$
            }
            // The source's instance key is dropped so the saved copy does not carry it.
            target.remove("pzInsKey"); //$NON-NLS-1$
            db.save(target, false, false);
            return target;
        }
        catch (Exception e)
        {
            oLog.error("Unable to make image " + aNewFileName + "." + aNewFileType + " from " + aFileName + "." + aFileType, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            return null;
        }
    }

    private static ClipboardPage open(Database aDb, String aAppName, String aFileName, String aFileType)
    {
        // The image is found by class, application, file name and type. Any failure of aDb.open
        // counts as not found and is logged at debug only.
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", RULE_FILE_BINARY); //$NON-NLS-1$
        keys.putString("pyApplicationName", aAppName); //$NON-NLS-1$
        keys.putString("pyFileName", aFileName); //$NON-NLS-1$
        keys.putString("pyFileType", aFileType); //$NON-NLS-1$
        try
        {
            return aDb.open(keys, false);
        }
        catch (Exception e)
        {
            oLog.debug("No binary file " + aFileName + "." + aFileType, e); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
    }

    /**
     * Rotate clockwise by a multiple of 90 degrees, then mirror along the axis given.
     */
    static BufferedImage transform(BufferedImage aImage, int aAngle, boolean aFlip, String aFlipAxis)
    {
        // Any angle becomes 0 to 3 clockwise turns. -90 gives ((-1 % 4) + 4) % 4 = 3 and 450 gives
        // 1, while integer division makes 45 give 0.
        int quarterTurns = ((aAngle / 90) % 4 + 4) % 4;
        int w = aImage.getWidth();
        int h = aImage.getHeight();
        // Odd turns swap width and height, so 200x100 turned by 90 degrees becomes 100x200.
        boolean swap = quarterTurns % 2 == 1;
        int newW = swap ? h : w;
        int newH = swap ? w : h;
        // Each call concatenates, so the last step added acts first on the source. The image's
        // centre moves to the origin, is rotated, moves to the new centre, and is then mirrored.
        AffineTransform at = new AffineTransform();
        if (aFlip)
        {
            if ("x".equalsIgnoreCase(aFlipAxis)) //$NON-NLS-1$
            {
                // Maps y to newH - y, swapping top and bottom within the new bounds. Any axis
                // other than x mirrors left and right instead.
                at.translate(0, newH);
                at.scale(1, -1);
            }
            else
            {
                at.translate(newW, 0);
                at.scale(-1, 1);
            }
        }
        at.translate(newW / 2.0, newH / 2.0);
        // A positive quadrant rotation turns the x axis toward the y axis, which is clockwise when
        // y points down as it does in images.
        at.quadrantRotate(quarterTurns);
        at.translate(-w / 2.0, -h / 2.0);
        BufferedImage result = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        try
        {
            g.drawImage(aImage, at, null);
        }
        finally
        {
            g.dispose();
        }
        return result;
    }

    /**
     * Keep the half of the image on the given side of the axis.
     */
    static BufferedImage clip(BufferedImage aImage, String aClipAxis, String aClipFrom)
    {
        int w = aImage.getWidth();
        int h = aImage.getHeight();
        if ("y".equalsIgnoreCase(aClipAxis)) //$NON-NLS-1$
        {
            // At least one row is kept, so an image one pixel high is kept whole.
            int half = Math.max(1, h / 2);
            // An odd height drops the middle row: 101 gives half 50, and the bottom half starts at
            // row 51. Any side other than bottom keeps the top.
            return aImage.getSubimage(0, "bottom".equalsIgnoreCase(aClipFrom) ? h - half : 0, w, half); //$NON-NLS-1$
        }
        // Any axis other than y halves the width, and any side other than right keeps the left
        // half. The subimage shares its pixels with the image it was cut from.
        int half = Math.max(1, w / 2);
        return aImage.getSubimage("right".equalsIgnoreCase(aClipFrom) ? w - half : 0, 0, half, h); //$NON-NLS-1$
    }
}
