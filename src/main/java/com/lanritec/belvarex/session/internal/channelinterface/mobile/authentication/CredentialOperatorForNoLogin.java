/*
 * Creates the operator record that one device of a no-login mobile channel signs in with. The
 * constructor takes the tools, channel name, generated identifier and plain password. create
 * builds an operator page from these with the channel's access group as its default, marks it
 * active without a forced password change, and saves it.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile.authentication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.mobile.MobileClientRegistrationException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * An operator made for one device of a mobile channel in no-login mode: the app signs in with the
 * generated identifier and password instead of a user's credentials. The password is kept only
 * one-way encrypted.
 */
public class CredentialOperatorForNoLogin {

    private static final String VERSION = "$Id: CredentialOperatorForNoLogin.java $";

    private static final LogHelper oLog = new LogHelper(CredentialOperatorForNoLogin.class);

    private static final String OPERATOR_CLASS = "Data-Admin-Operator-ID";

    private final PegaAPI tools;
    private final String channelName;
    private final String operatorId;
    private final String password;

    public CredentialOperatorForNoLogin(PegaAPI tools, String channelName, String operatorId, String password) {
        this.tools = tools;
        this.channelName = channelName;
        this.operatorId = operatorId;
        this.password = password;
    }

    /**
     * Saves the operator.
     *
     * @param commit true to commit the operator at once
     * @param accessGroup the access group of the mobile channel, the operator's default
     * @return the operator's user identifier
     */
    public String create(boolean commit, String accessGroup) throws MobileClientRegistrationException {
        ClipboardPage operator = tools.createPage(OPERATOR_CLASS, "");
        operator.putString("pyUserIdentifier", operatorId);
        operator.putString("pyUserName", "No-login operator of mobile channel " + channelName);
        operator.putString("pyAccessGroup", accessGroup);
        // Only the one-way encrypted form is stored; the plain password stays in this object and
        // is never returned by it.
        operator.putString("pyPwdCurrent", tools.getPRCrypto().encryptOneWay(password));
        operator.putString("pyOperatorIsDeactivated", "false");
        operator.putString("pyChangePasswordOnNextLogin", "false");
        try {
            // Saved without search update or validation. With commit false the caller must commit,
            // which lets it group the operator with other saves. A DatabaseException becomes a
            // MobileClientRegistrationException, and the debug line is then skipped.
            tools.getDatabase().save(operator, false, false);
            if (commit) {
                tools.getDatabase().commit();
            }
        } catch (DatabaseException e) {
            throw new MobileClientRegistrationException("Cannot create no-login operator for mobile channel " + channelName, e);
        }
        oLog.debug("No-login operator " + operatorId + " created for mobile channel " + channelName);
        // Returns the identifier given to the constructor, not one read back from the database.
        return operatorId;
    }
}
