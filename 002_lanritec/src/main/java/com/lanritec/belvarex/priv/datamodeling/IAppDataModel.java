/*
 * Declares lookups that return a ClipboardPage describing a dataset's data model for a class name
 * and dataset name, plus a lookup of one property's definition by class and property name. The
 * dataset overloads optionally add a parameters page, an autoUnlock flag, an ignoreRoles flag and
 * extra page property names to skip.
 */
package com.lanritec.belvarex.priv.datamodeling;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IAppDataModel
{
	public ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, String datasetClassName, String datasetName);
	public ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, String datasetClassName, String datasetName, boolean autoUnlock);
	/**
	 * A three-argument call binds to the fixed-arity overload above, because Java tries variable
	 * arity only when no fixed-arity overload fits.
	 */
	public ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, String datasetClassName, String datasetName, String ... extraPagePropertiesToSkip);
	
    public ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, ClipboardPage datasetParamsPage, String datasetClassName, String datasetName);
    public ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, ClipboardPage datasetParamsPage, String datasetClassName, String datasetName, boolean autoUnlock);
    public ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, ClipboardPage datasetParamsPage, String datasetClassName, String datasetName, boolean autoUnlock, boolean ignoreRoles);
    
    public ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, ClipboardPage datasetParamsPage, String datasetClassName, String datasetName, String ... extraPagePropertiesToSkip);
    public ClipboardPage getApplicationDataModel(PegaAPI pegaAPI, ClipboardPage datasetParamsPage, String datasetClassName, String datasetName, boolean autoUnlock, boolean ignoreRoles, String ... extraPagePropertiesToSkip);

    public ClipboardPage getPropertyDefinitionFromDictionary(PegaAPI pegaAPI, String className, String propertyName);
}
