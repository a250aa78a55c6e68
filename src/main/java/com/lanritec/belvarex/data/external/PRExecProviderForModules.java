/*
 * Exposes the exec module's settings, cryptography, date-time utilities and a set of
 * ConclusionsLoader instances to other modules through plain getters.
 */
package com.lanritec.belvarex.data.external;

import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.exec.internal.basic.dictionary.ConclusionsLoader;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;

public interface PRExecProviderForModules {
    public static final String VERSION = "$Id:$";
	
	public Settings getSettings();
	public IPRCrypto getCrypto();
	public SystemSettings getSystemSettings();
	public PRDateTimeUtils getDateTimeUtils();
	/**
	 * Each of these getters returns the same ConclusionsLoader type, so callers choose the loader
	 * by the method they call, not by any argument.
	 */
	public ConclusionsLoader getFieldValueConclusionsLoader();
	public ConclusionsLoader getOverrideConclusionsLoader();
	public ConclusionsLoader getPxPropertyInfoConclusionsLoader();
	public ConclusionsLoader getPyPropertyInfoConclusionsLoader();
	public ConclusionsLoader getPzPropertyInfoConclusionsLoader();
	public ConclusionsLoader getClassInfoConclusionsLoader();
	public ConclusionsLoader getRuleFileBinaryConclusionsLoader();
	public ConclusionsLoader getAccessInfoConclusionsLoader();
}
