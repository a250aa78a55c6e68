/*
 * Extends the public presence record with package-internal mutators, access to the cache object,
 * and the built-in category and subscription-key delimiter constants. The custom-attributes page
 * methods have defaults, so implementations need not support pages: the getter yields null, and
 * the setter throws.
 */
package com.lanritec.platform.presence;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.presence.PresenceRecord;

import java.util.List;
import java.util.Map;

/**
 * private interface PresenceRecordInternal - this interface is ONLY FOR INTERNAL USE
 */
public interface PresenceRecordInternal extends PresenceRecord
{
    static final String VERSION = ModuleVersion.register("$Id$");

    //this category is used for built-in category
    public static final String STANDARD_CATEGORY = "Standard";

    public static final String SUBSCRIPTION_KEY_DELIMITER="|";


    public String getTenantHash();
    public void setTenantHash(String aTenantHash);

    public Object getCacheObject();
    
    public void setOperatorId(String operatorId);

    public void setFullName(String fullName);

    public void setState(State state);

    void setLoggedInTime(String aLoggedInTime);

    void setStatus(String aStatus);

    public void setSessions(List<Session> sessions);

    public void setCustomAttributes(Map<String, String> customAttributes);

    void clearAllCustomAttributes();

    void setCustomAttribute(String attribName, String attribValue);

    String getCustomAttribute(String aCategoryName);

    boolean clearCustomAttributes();

    /**
     * Declared to return List<Session>; the lifecycle manager relies on this for size() and
     * Iterables.tryFind.
     */
    @Override
    List<Session> getSessions();

    /**
     * Implementations that don't override this report no page.
     */
    default ClipboardPage getCustomAttributesPage()
    {
        return null;
    }
    /**
     * Throws UnsupportedOperationException unless overridden, so callers must only set a page on
     * implementations that support one.
     */
    default void setCustomAttributesPage(ClipboardPage page)
    {
        throw new UnsupportedOperationException();
    }
}
