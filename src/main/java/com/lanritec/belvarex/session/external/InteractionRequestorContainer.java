/*
 * Keeps one InteractionRequestor per thread in a ThreadLocal. put binds a value, get reads the
 * current thread's value, and clear unbinds it. Values outlive a task on a reused thread unless
 * clear is called afterwards.
 */
package com.lanritec.belvarex.session.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

public class InteractionRequestorContainer
{
    private static final String VERSION = ModuleVersion.register("$Id: InteractionRequestorContainer.java 121924 2015-01-27 06:43:39Z CaseyQuinn $");
    private static ThreadLocal<InteractionRequestor> mInterRequestor = new ThreadLocal<InteractionRequestor>();

    /**
     * Returns null when nothing is bound on this thread or after clear.
     */
    public static final InteractionRequestor get()
    {
        return mInterRequestor.get();
    }

    /**
     * Null is rejected with InvalidParameterException, so put never stores null. Unbinding goes
     * through clear instead.
     */
    public static final void put(InteractionRequestor aInteractionRequestor)
    {
        if (aInteractionRequestor == null)
        {
            throw new InvalidParameterException("aInteractionRequestor", "com.lanritec.belvarex.session.internal.InteractionRequestorContainer", "put(InteractionRequestor)", "cannot be null");
        }
        if (aInteractionRequestor != null)
        {
            mInterRequestor.set(aInteractionRequestor);
        }
    }

    /**
     * Sets null rather than calling remove, so get afterwards returns null, just as when nothing
     * was ever bound.
     */
    public static final void clear()
    {
        if (mInterRequestor != null)
        {
            mInterRequestor.set(null);
        }
    }

}
