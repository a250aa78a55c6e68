/*
 * Builds a user-specialization configuration command for a requestor and hands it to the
 * platform's configuration command store. addCommand first checks its arguments, then acts only
 * for browser requestors that are not associate requestors. For those it wraps the locale and
 * client device id in a UserSpecializationsDTO, picks the command class from the CommandType, and
 * stores the command under the requestor's id. Calls for any other requestor return without
 * creating or storing anything.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.exec.external.basic.UserSpecializationsDTO;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.session.requestor.CommandType;
import com.lanritec.platform.web.session.requestor.ConfigCommand;
import com.lanritec.platform.web.session.requestor.ConfigCommandData;
import com.lanritec.platform.web.session.requestor.ConfigCommandStoreManager;
import com.lanritec.platform.web.session.requestor.RequestorUserSpecializationCommand;
import com.lanritec.platform.web.session.requestor.ThreadUserSpecializationCommand;
import com.lanritec.platform.web.session.requestor.UserSpecializationCommandData;

public class SpecializationsCommandBuilder {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public void addCommand(IPRRequestor aRequestor, CommandType aType, String aClientDeviceId, String aLocale) {

        // Runs before shouldCreateCommand, which dereferences the requestor, so a null requestor
        // or type fails with IllegalArgumentException from Preconditions rather than a
        // NullPointerException.
        validate(aRequestor, aType);
        if (shouldCreateCommand(aRequestor)) {

            UserSpecializationsDTO specializations = new UserSpecializationsDTO(aLocale, aClientDeviceId);
            ConfigCommandData< UserSpecializationsDTO > configCommandData = new UserSpecializationCommandData(specializations);
            ConfigCommand< UserSpecializationsDTO > specializationsCommand = getCommand(aType, configCommandData);
            addCommandToStore(aRequestor, specializationsCommand);
        }
    }

    private void validate(IPRRequestor aRequestor, CommandType aType) {

        Preconditions.checkArgument(null != aRequestor, "Requestor cannot be null");
        Preconditions.checkArgument(null != aType, "Command type cannot be null");
    }

    private boolean shouldCreateCommand(IPRRequestor aRequestor) {
        // The type name is compared exactly, so a name that differs only in case, such as
        // "Browser", gets no command.
        return (!aRequestor.isAssociateRequestor() && aRequestor.getTypeName().equals("BROWSER"));
    }

    private ConfigCommand< UserSpecializationsDTO > getCommand(
            CommandType aType, ConfigCommandData< UserSpecializationsDTO > aConfigCommandData) {

        ConfigCommand< UserSpecializationsDTO > specializationsCommand = null;
        // A CommandType constant other than the two handled here leaves the result null.
        switch (aType) {

        case REQUESTOR_SPECIALIZATION:
            specializationsCommand = new RequestorUserSpecializationCommand(aConfigCommandData);
            break;
        case THREAD_SPECIALIZATION:
            specializationsCommand = new ThreadUserSpecializationCommand(aConfigCommandData);
            break;
        }
        return specializationsCommand;
    }

    private void addCommandToStore(IPRRequestor aRequestor, ConfigCommand< ? > aConfigCommand) {
        getConfigCommandStoreManager().addToStore(aRequestor.getId(), aConfigCommand);
    }

    /**
     * Protected so a subclass can supply a different store manager; by default it is looked up
     * through PRModulesProvider on every call.
     */
    protected ConfigCommandStoreManager getConfigCommandStoreManager() {
        return PRModulesProvider.get().getWeb().getConfigCommandStoreManager();
    }
}
