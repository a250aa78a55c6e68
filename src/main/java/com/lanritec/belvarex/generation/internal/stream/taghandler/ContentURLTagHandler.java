/*
 * Checks the attributes of a contentURL tag at generation time, but only while the assembler is
 * editing, then always hands the tag to the default handler. The name and classType must both be
 * non-blank and not reserved-string references. The name must also have no path separator and must
 * have an extension. A Data-Content instance keyed by class, file name, extension and path is then
 * opened from the database, and a missing one is reported as a message. Problems are reported
 * through addMessage rather than thrown, except a database failure.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * A tag handler for "contentURL" tags.
 */
public class ContentURLTagHandler extends DefaultTagHandler
{
    /*
     * Private data
     */

    private static final String VERSION = ModuleVersion.register("$Id: ContentURLTagHandler.java 43614 2013-01-14 16:39:36Z ckim $");

    private static final LogHelper oLog = new LogHelper(ContentURLTagHandler.class);

    /**
     * Custom tag names supported by this tag hander
     */
    private final String[] oTagNames = new String[]
    {
        "contentURL"
    };

    /**
     * @return String[] of tag names supported by this tag hander
     */
    @Override
    public String[] getTagNames()
    {
        return oTagNames;
    }

    /**
     * @param aAssembler
     *            the calling object's assembler
     */
    public ContentURLTagHandler(StreamBuilderAssembler aAssembler)
    {
        super(aAssembler);
    }

    /**
     * Validates the contentURL tag attributes while editing, then handles the tag as usual.
     *
     * @param aTag the contentURL tag
     * @param aVisitor the visitor traversing the tree
     * @throws JSPException if the Data-Content lookup fails
     */
    @Override
    public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException
    {
        // If in authoring mode we do some extra processing
        if (getAssembler().isEditing())
        {
            // 'name' attribute
            String sName = aTag.getAttributeVal("name");
            // An absent name stays null with no message, while a present but empty one is reported
            // and then treated as absent; either way the checks below are skipped.
            if (sName != null && sName.length() == 0)
            {
                addMessage("JSP-AttributeMayNotBeBlank", "contentURL", "name");
                sName = null;
            }

            // 'classType' attribute
            String sClassType = aTag.getAttributeVal("classType");
            if (sClassType != null && sClassType.length() == 0)
            {
                addMessage("JSP-AttributeMayNotBeBlank", "contentURL", "classType");
                sClassType = null;
            }

            // 'path' attribute (optional)
            String sPath = aTag.getAttributeVal("path");
            // Path is optional, so absent becomes "", which also serves as the pyFilePath key
            // value below.
            if (sPath == null)
            {
                sPath = "";
            }
            
            if ((sName != null) && (sClassType != null))
            {
                // isReservedStringRef returns -1 for a value that is not a reserved reference; if
                // any checked value is one, every following check is skipped.
                boolean bNotReservedString =  ((getStreamTools().isReservedStringRef(sName) == -1) && (getStreamTools().isReservedStringRef(sClassType) == -1));
                if (sPath.length() > 0)
                {
                    // Path is only checked when it is non-empty.
                    bNotReservedString = bNotReservedString && (getStreamTools().isReservedStringRef(sPath) == -1);
                }
                if (bNotReservedString)
                {
                    // check there are no path separator characters in the file name
                    if (sName.indexOf('/') > -1 || sName.indexOf('\\') > -1)
                    {
                        // When both separators are present, "/" is the one reported.
                        addMessage("JSP-InvalidCharInFileName", "contentURL", "name", sName, ( sName.indexOf('/') > -1 ) ? "/" : "\\");
                    }
                    else
                    {
                        int iLastDotIndex = sName.lastIndexOf('.');
                        // Requiring an index above 0 means a name with no dot, or with only a
                        // leading dot such as ".css", is reported as missing an extension.
                        if (iLastDotIndex > 0)
                        {
                            // For example, classType "Image" gives the class "Data-Content-Image".
                            String sClassToLog = StringUtils.concat(0, "Data-Content-", sClassType);

                            // Splits at the last dot, so "logo.min.png" gives file name "logo.min"
                            // and extension "png".
                            String sFileName = sName.substring(0, iLastDotIndex);
                            String sFileExt = sName.substring(iLastDotIndex + 1);

                            HashStringMap hsmKeys = new HashStringMap();
                            hsmKeys.putString("pxObjClass", sClassToLog);
                            hsmKeys.putString("pyFileName", sFileName);
                            hsmKeys.putString("pyFileType", sFileExt);
                            hsmKeys.putString("pyFilePath", sPath);               // set even when blank

                            try
                            {
                                // A null result means no matching instance exists; that is
                                // reported as a message and does not stop generation.
                                ClipboardPage cpInstance = getAssembler().getDatabase().open(hsmKeys, true);
    
                                if (cpInstance == null)
                                {
                                    addMessage("JSP-DataContentInstanceDoesNotExist", "contentURL", sClassToLog, sPath, sFileName, sFileExt);
                                }
                            }
                            catch (DatabaseException dbEx)
                            {
                                // A database failure is rethrown as JSPException carrying the
                                // lookup keys, so super.handleTag below is not reached.
                                throw new JSPException(StringUtils.concat(0, "Caught db exception while looking up ", sClassToLog, "!", sFileName, "!", sFileExt, "!", sPath, "\n"), dbEx);
                            }
                        }
                        else
                        {
                            addMessage("JSP-FileNameMissingExtension", "contentURL", "name", sName);
                        }
                    }
                }
            }
        }     // if in authoring mode ...

        // Runs whether or not editing validation produced messages, so the tag is still generated
        // as usual.
        super.handleTag(aTag, aVisitor);
    }   // handleTag(JSPNode.CustomTag, JSPGenerator.GenerateVisitor)
}
