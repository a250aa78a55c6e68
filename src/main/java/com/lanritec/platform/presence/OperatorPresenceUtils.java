package com.lanritec.platform.presence;

import com.google.inject.Inject;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class that updates the operator presence
 */
public class OperatorPresenceUtils {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(OperatorPresenceUtils.class);

    private final PRSessionProviderForModules sessionProvider;

    List<String> mBlackListedOperators;

    @Inject
    public OperatorPresenceUtils(PRSessionProviderForModules sessionProvider){
        this.sessionProvider = sessionProvider;
        // The blacklist is read once at construction; later changes to the setting take effect
        // only when this is called again.
        updateBlacklistedOperators();
    }

    /**
     * Executes the assigned task with a locked batch requestor.
     *  
     * @param engineTask task to run
     * @param tenantID tenant to run the task for, or null
     * @return the result of the task
     * @throws PRException if the task returned a PRException
     */
    public Object executeWithBatchRequestor(EngineRunnable engineTask, String tenantID) throws PRException {
        // A null tenant id passes a null TenantIdentifier, leaving tenant selection to the session
        // provider.
        TenantIdentifier tenantIdentifier = (tenantID == null) ? null : new TenantIdentifier(tenantID);
        // Runs the task under a locked "BATCH" requestor; any exception the task returns as a
        // value is raised by the check below.
        Object objResult = sessionProvider.doWithRequestorLocked("BATCH", 0, -1L, null,
                null, null, null, engineTask, false, false,
                tenantIdentifier);

        if (null != objResult) {
            // Only Throwable results are raised; any other non-null value is returned unchanged.
            OperatorPresenceUtils.handleResultException(objResult);
        }
        return objResult;
    }


    /**
     * Rethrows the result if it is an exception; other throwables are wrapped in a PRRuntimeException.
     * 
     * @param objResult result of a task
     * @throws PRException if the result is a PRException
     */
    public static void handleResultException(Object objResult) throws PRException {
        // PRException is rethrown as is so callers can catch the checked type; other throwables
        // become unchecked PRRuntimeException.
        if (objResult instanceof PRException) {
            throw (PRException) objResult;
        } else if (objResult instanceof Throwable) {
            Throwable t = (Throwable) objResult;

            throw new PRRuntimeException("Unexpected exception caught during Operator Presence update : "
                    + t.getMessage(), t);
        }
    }

	/**
	 * Parses the comma-separated setting into trimmed upper-case names, dropping blanks; e.g. "
	 * ann, ,Bob" gives [ANN, BOB]. A null setting gives an empty list.
	 */
	public void updateBlacklistedOperators() {
		List<String> operators = new ArrayList<>();
		String blackListedOperatorsCommaSeparated = getBlackListedOperatorsSetting();
		if (blackListedOperatorsCommaSeparated != null)
		{
			String[] operatorNames = blackListedOperatorsCommaSeparated.split(",");
			for (String operatorName : operatorNames)
			{
				String name = operatorName.trim().toUpperCase();
				if (! StringUtils.isBlank(name))
				{
					operators.add(name);
				}
			}
		}
		oLog.debug("Blcklist operators are updated: "+operators);
		// The field is replaced with a new list in one assignment rather than edited in place.
		mBlackListedOperators = operators;
	}

    /**
     * Protected so subclasses can supply the setting from elsewhere; may return null when unset.
     */
    protected String getBlackListedOperatorsSetting() {
    	//Get the blacklist operator list in a comma separated string
        return PREngineProvider.getExec().getSystemSettings().getEngineDynamic(
                "Pega-Engine",
                "operatorpresence/blacklisted/operators");
    }
    
    public List<String> getmBlackListedOperators() {
		return mBlackListedOperators;
	}

    public boolean isOperatorBlacklisted(String operatorId)
    {
    	// A null operator id is never blacklisted.
    	if (operatorId == null )
    	{
    		return false;
    	}
    	// Matching ignores case because both stored names and the queried id are upper-cased.
    	return getmBlackListedOperators().contains(operatorId.toUpperCase());
    }

}
