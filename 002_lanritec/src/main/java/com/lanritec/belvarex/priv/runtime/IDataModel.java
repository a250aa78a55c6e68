/*
 * Declares data model setup: building the full model or one from component metadata, normalizing
 * thread names, detecting ajax container threads, updating names and registering actions.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;

public interface IDataModel {

	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: IDataModel.java 0 2019-10-10 14:59:49Z - $");
	
	public void createDataModel();
	
	public void createMicroDCDataModel(IUIComponentMetadata aMetadata);
	
	public String getNormalizedThreadName(String aThread);

	public boolean isAjaxContainerThread(String aThread);

	public String getUpdatedACName(String aName);
	
	/**
	 * The first flag includes the thread name and the second marks async.
	 */
	public void registerDataModelActions(boolean aIncludeThreadName,
			boolean aIsAsync);
	
	
	
}
