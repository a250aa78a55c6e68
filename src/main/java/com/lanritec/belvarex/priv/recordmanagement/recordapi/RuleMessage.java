package com.lanritec.belvarex.priv.recordmanagement.recordapi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Class to support Rule-Message class but that is all
 * <p>
 * This a very{@link AbstractRule} minimal version of its super class
 *
 */
public class RuleMessage extends AbstractRule implements RunnableRecordAPI {

    /**
     * Class version
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: RuleMessage.java 174127 2016-02-03 22:07:43Z devuser $");

    /**
     * Class for interface support
     *
     * @return The obejct class for support by this module
     */
    @Override
    public String getObjClass() {
        return "Rule-Message";
    }

    /**
     * Adjusts the open parameters for this record type before the open takes place
     *
     * @param aTools
     *            The getter/setter interface to the input and output parameters
     */
    @Override
    protected void openParamSetupForRecordType(PegaAPI aTools) {
        // Runs before the open, so the handle passed to the open already contains @BASECLASS when
        // needed.
        checkForOpenAtBaseclass(aTools);
    }

    /**
     * Inserts @BASECLASS into the openHandle parameter when the handle contains exactly three spaces
     *
     * @param aTools
     *            The getter/setter interface to the input and output parameters
     */
    private void checkForOpenAtBaseclass(PegaAPI aTools) {
        String openHandle = aTools.getParamValue("openHandle");
        String trimmed = StringUtils.replaceAll(openHandle, " ", "");
        // Counts spaces by removing them and comparing lengths; a handle with exactly three spaces
        // gets @BASECLASS, any other count is left alone.
        if ((openHandle.length() - trimmed.length()) == 3) {
            aTools.putParamValue("openHandle", insertAtBaseclass(openHandle));
        }
    }

    /**
     * Takes the handle and adds the @BASECLASS after its first word
     *
     * @param aString
     *            The handle of the class to open
     * @return A handle with the @BASECLASS inserted
     */
    private static String insertAtBaseclass(String aString) {
        // Splits at the first space, for example "A B C D" becomes "A @BASECLASS B C D", which
        // then has five spaces.
        int temp = aString.indexOf(" ");
        String temp1 = aString.substring(0, temp);
        String temp2 = aString.substring(temp + 1);
        aString = temp1 + " @BASECLASS " + temp2;
        return aString;
    }
}
