/*
 * Holds the shared state of a dependency network cache entry: the top-level class it starts from,
 * a request id, a map of rule designations, and a flavor code that the constructor turns into a
 * scope code. Unknown flavors are rejected at construction, so every instance carries flavor 1 to
 * 5. hasDefinedDesignations reports whether the designation map holds anything.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

import java.util.HashMap;
import java.util.Map;

public class BasicDependencyNetwork extends NetworkCacheEntry
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: BasicDependencyNetwork.java,v 1.13 2006/11/06 17:50:07 jdoe Exp $");

    /**
     * ownClass has no initializer and is declared after oLog, so it is still null while this runs,
     * and classForName performs the lookup that fills it.
     */
    protected static final LogHelper oLog = new LogHelper(BasicDependencyNetwork.ownClass == null
            ? (BasicDependencyNetwork.ownClass = classForName("com.lanritec.belvarex.engine.infengine.BasicDependencyNetwork"))
            : BasicDependencyNetwork.ownClass);


    protected String mTopLevelClass;

    protected int mFlavor;
    protected int mScope;
    protected Map mRuleDesignations;
    /**
     * Starts as an empty string, so getReqId returns a non-null value until setReqId stores
     * something else.
     */
    private String mReqId = "";
    static Class ownClass;


    protected BasicDependencyNetwork(String pStartingClass, int pFlavor)
    {
        mRuleDesignations = new HashMap();

        mTopLevelClass = pStartingClass;
        mFlavor = pFlavor;

        // Flavors 1, 2 and 4 share scope 1, flavor 3 maps to scope 2 and flavor 5 to scope 4. For
        // example, pFlavor 4 gives mScope 1, while 0 or 6 throw InvalidParameterException and no
        // object is returned.
        switch (pFlavor)
        {
            case 1:
            case 2:
            case 4:
                mScope = 1;
                break;

            case 3:
                mScope = 2;
                break;

            case 5:
                mScope = 4;
                break;

            default:
                throw new InvalidParameterException("invalid flavor " + pFlavor);
        }
    }

    public String getTopLevelClass()
    {
        return mTopLevelClass;
    }

    public void setTopLevelClass(String pTopLevelClass)
    {
        mTopLevelClass = pTopLevelClass;
    }

    public void setReqId(String pReqId)
    {
        mReqId = pReqId;
    }

    public String getReqId()
    {
        return mReqId;
    }

    public boolean hasDefinedDesignations()
    {
      return !mRuleDesignations.isEmpty();
    }

    /**
     * Static field initializers can call this; a missing class surfaces as an unchecked
     * NoClassDefFoundError.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // translate checked Exception to unchecked Error
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
