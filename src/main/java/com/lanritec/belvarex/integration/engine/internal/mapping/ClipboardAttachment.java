/*
 * Keeps one attachment as six strings set once by a constructor and read back by plain getters.
 * Nothing is validated or converted, so the value keeps whatever encoding the caller gave it.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An attachment of a service request or response as the clipboard holds it (the pyAttachNames,
 * pyAttachTypes, pyAttachValues... lists of the attachment page): its name, content type and
 * value (the content, base64 encoded where binary), and for a multipart message the file name,
 * content disposition and content id. Parts a message does not carry are null.
 */
public class ClipboardAttachment
{
    public static final String VERSION = ModuleVersion.register("$Id:$");

    private final String mName;
    private final String mType;
    private final String mValue;
    private final String mFileName;
    private final String mContentDisposition;
    private final String mContentId;

    /**
     * For a message that is not multipart: the file name, content disposition and content id stay
     * null.
     */
    public ClipboardAttachment(String aName, String aType, String aValue)
    {
        this(aName, aType, aValue, null, null, null);
    }

    public ClipboardAttachment(String aName, String aType, String aValue, String aFileName,
            String aContentDisposition, String aContentId)
    {
        mName = aName;
        mType = aType;
        mValue = aValue;
        mFileName = aFileName;
        mContentDisposition = aContentDisposition;
        mContentId = aContentId;
    }

    public String getAttachmentName()
    {
        return mName;
    }

    public String getAttachmentType()
    {
        return mType;
    }

    public String getAttachmentValue()
    {
        return mValue;
    }

    public String getAttachmentFileName()
    {
        return mFileName;
    }

    public String getAttachmentContentDisposition()
    {
        return mContentDisposition;
    }

    public String getAttachmentContentId()
    {
        return mContentId;
    }
}
