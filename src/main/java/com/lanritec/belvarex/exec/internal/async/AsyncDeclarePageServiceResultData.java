package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.exec.external.async.AsyncServiceResultData;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *
 * <p>This class extends 'AsyncServiceResultData' and holds the result of an
 * asynchronous declare page load.</p>
 * <p>This class has the declarative page data object to store as part of the result.</p>
 */
public class AsyncDeclarePageServiceResultData extends AsyncServiceResultData 
{
    /**
     * Constructor storing the DeclarativePageInstance storing the DP data object and other metadata.
     * @param aDpi
     */
    public AsyncDeclarePageServiceResultData(DeclarativePageInstance aDpi)
    {
        // The instance is kept as given and may be null; readers check for null before use.
        mDPI = aDpi;
    }

    /*
     * Version ID
     */
    public final static String VERSION
        = ModuleVersion.register("$Id: AsyncDeclarePageServiceResultData.java 0 2019-10-10 14:58:58Z - $");

    public DeclarativePageInstance getDPI()
    {
        return mDPI;
    }
    private DeclarativePageInstance mDPI;
    
    public static final String COPYRIGHT =
        "Copyright (c) 2015  Example Vendor";
}
