package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * One Time Password manager that provides methods to generate and validate one OTP.
 */
public interface IOTPManager {

    /**
     * Registered when the interface is first initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: IOTPManager.java$");

    /**
     * Generate a One Time Password (OTP) for specified user.
     *
     * @param user
     * @param reset
     * @param apiThread
     *            Parameter included to remove future NPEs
     * @return
     */
    public IOTPGenerationInfo generate(String user, boolean reset, PublicAPI apiThread);

    /**
     * Validate if the specified OTP is currently valid for specified user.
     *
     * @param user
     * @param pToken
     * @param apiThread
     *            Parameter included to remove future NPEs
     * @return
     */
    public IOTPValidationInfo validate(String user, String pToken, PublicAPI apiThread);

}
