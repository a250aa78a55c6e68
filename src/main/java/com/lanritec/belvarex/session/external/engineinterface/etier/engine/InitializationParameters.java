package com.lanritec.belvarex.session.external.engineinterface.etier.engine;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class contains initialization parameters, held as bit flags.
 */
public class InitializationParameters
{
    // Version string.
    private static final String VERSION = ModuleVersion.register("$Id: InitializationParameters.java 438 2009-08-14 15:52:48Z dev_beta $");

    /** Bit flags of the parameters that have been set. */
    private int mParameters = 0;

    /** Set a parameter. */
    public void setParameter(int aFlag)
    {
        // Flags accumulate by OR, so a set flag stays set; there is no way to clear one, and
        // setting the same flag twice changes nothing.
        mParameters |= aFlag;
    }

    /** Return an encoded value of all the parameters. */
    public int getParameters()
    {
        // All set flags come back packed into one int, and a value of zero means none were set.
        return mParameters;
    }

}
