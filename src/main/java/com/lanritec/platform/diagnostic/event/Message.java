/*
 * Serializable envelope holding a typed payload, a message text, a timestamp and string metadata,
 * each set on its own through a setter. Only the id is filled at construction; the other fields
 * stay null until assigned.
 */
package com.lanritec.platform.diagnostic.event;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

public class Message<E extends Serializable> implements Serializable
{
    private static final long serialVersionUID = 2773269377799686179L;

    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * The type bound requires Serializable, so the payload can be serialized with the envelope.
     */
    private E mPayLoad;
    private UUID mMessageId;
    private Instant mTimeStamp;
    private Map<String, String> mMetadata;
    private String message;

    public Message()
    {
        // Each new instance gets a random UUID, which setMessageId can later replace.
        mMessageId = UUID.randomUUID();
    }

    public E getPayLoad()
    {
        return mPayLoad;
    }

    public void setPayLoad(E mPayLoad)
    {
        this.mPayLoad = mPayLoad;
    }

    public UUID getMessageId()
    {
        return mMessageId;
    }

    public void setMessageId(UUID mMessageId)
    {
        this.mMessageId = mMessageId;
    }

    public Instant getTimeStamp()
    {
        return mTimeStamp;
    }

    public void setTimeStamp(Instant mTimeStamp)
    {
        this.mTimeStamp = mTimeStamp;
    }

    public Map<String, String> getMetadata()
    {
        return mMetadata;
    }

    public void setMetadata(Map<String, String> mMetadata)
    {
        this.mMetadata = mMetadata;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
