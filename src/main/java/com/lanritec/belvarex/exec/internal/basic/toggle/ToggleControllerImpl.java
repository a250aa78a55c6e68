/*
 * Routes toggle queries and reload requests through one shared ToggleManagerImpl, which is built
 * from a ToggleDAOImpl when this class is first initialized. Every method delegates directly, so
 * caching and database work happen in the manager and the DAO.
 */
package com.lanritec.belvarex.exec.internal.basic.toggle;

import com.lanritec.belvarex.exec.external.util.toggle.ToggleController;
import com.lanritec.belvarex.exec.external.util.toggle.ToggleDAO;
import com.lanritec.belvarex.exec.external.util.toggle.ToggleManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * @category Toggle Controller
 * 
 */
public class ToggleControllerImpl implements ToggleController 
{
	public static final String VERSION = ModuleVersion.register("$Id: ToggleControllerImpl.java 0 2019-10-10 14:58:59Z - $");
	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";

	private static final LogHelper oLog = new LogHelper(ToggleControllerImpl.class);

	/**
	 * Created eagerly during class initialization, so the first use of this class runs the
	 * constructor and, with it, the manager's full toggle load from the database.
	 */
	private static final ToggleControllerImpl gInstance = new ToggleControllerImpl();

	private ToggleDAO mToggleDAO = null;

	private ToggleManager mToggleManager = null;

	public static ToggleController getInstance()
	{
		return gInstance;
	}

	ToggleControllerImpl()
	{
		mToggleDAO = new ToggleDAOImpl();
		mToggleManager = new ToggleManagerImpl(mToggleDAO);
		oLog.infoForced("Toggle Controller initialization complete");
	}

	public boolean isEnabled(String toggleType, String toggleName, String operatorId, String accessGroup) 
	{
			return mToggleManager.isEnabled(toggleType, toggleName, operatorId, accessGroup);
	}

	public boolean isEnabled(String toggleType, String toggleName) 
	{
			// Same lookup without an operator or access group; both are passed on as null.
			return mToggleManager.isEnabled(toggleType, toggleName, null, null);
	}

	public boolean loadToggle(String pzInsKey, String toggleKey) 
	{
			return mToggleManager.loadToggle(pzInsKey, toggleKey);
	}


}
