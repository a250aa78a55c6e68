/*
 * Supplies the operator whitelist used by the concurrent-session checks. The whitelist setting is
 * read and parsed once, when the object is built, so this instance does not see later changes to
 * the setting.
 */
package com.lanritec.platform.presence.sessionconcurrency.operator;

import com.google.inject.Inject;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentSessionSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConcurrentSessionSettingsImpl implements ConcurrentSessionSettings
{

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(ConcurrentSessionSettingsImpl.class);
	/**
	 * Set before the constructor body runs, through the two protected methods, so a subclass
	 * override of either method changes this value.
	 */
	private List<String> mWhiteListedOperators = parseWhiteListedOperators(getWhitelistedOperatorsString());

	@Inject
	public ConcurrentSessionSettingsImpl()
	{
	}

    /**
     * Splits on commas and trims each entry, so "admin, ops" gives ["admin","ops"]; a null or
     * blank string gives an empty list.
     */
    protected List<String> parseWhiteListedOperators(String operators){

        List<String> operatorList = new ArrayList<>();
        if(!StringUtils.isBlank(operators)){

            String[] whiteListedOperators = operators.split(",");
            for(String operator : whiteListedOperators)
            {
                operatorList.add(operator.trim());
            }
        }
        return operatorList;
	}
	@Override
	public List<String> getWhiteListedOperators()
	{
           // Returns the same list instance on every call.
           return  mWhiteListedOperators;
	}

	/**
	 *  This method is used to get the whitelisted operators value set from dynamic setting  through the get setting API in the Java plumbing layer
	 * @return String of whitelisted operators comma seperated
	 */
	protected String getWhitelistedOperatorsString(){

	    String whiteListedOperatorsString =
                PREngineProvider.getExec().getSettings().getSetting("presence/maxsessions/operators/whitelist");
        oLog.debug("Whitelisted operators setting string is :%s",whiteListedOperatorsString);
		return whiteListedOperatorsString;
	}

}
