/*
 * Wraps a clipboard page of class Data-Admin-Connect-MQServer and exposes paired getters and
 * setters that read and write named string properties directly on that page. The constructor
 * accepts only a non-null page of that class. getInstance builds a key page carrying pyServerName,
 * opens the matching instance through the thread's database and wraps the page it returns. No
 * state is held apart from the page, so every accessor works on the same underlying data.
 */
package com.lanritec.belvarex.services.mq;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Class retrieving Connect-MQ server properties from an OBJ in the database
 * 
 */

public class PropertiesMQServer
{

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PropertiesMQServer.java,v 1.4 2006/04/26 21:11:04 jdoe Exp $");
	/**
	 * Used both to validate pages in the constructor and as the class of the key page built in
	 * getInstance.
	 */
	private static final String CLASS_NAME = "Data-Admin-Connect-MQServer";
	
	/**
	 * Every accessor reads or writes this page directly, so a setter's change is visible through
	 * getPage and to any other holder of the same page.
	 */
	private ClipboardPage page;

	/**
	 * Constructor.
	 * 
	 * @param page_ page of class Data-Admin-Connect-MQServer.
	 */
	public PropertiesMQServer(ClipboardPage page_) 
	{
		// A null page is rejected at construction, so accessors can assume page is set.
		if (page_ == null)
		{
			throw new PRRuntimeException("Must supply a clipboard page of class " + CLASS_NAME + ".");
		}

		// Comparison ignores case, so a page reporting data-admin-connect-mqserver is accepted;
		// any other class throws with both names in the message.
		if (!page_.getClassName().equalsIgnoreCase(CLASS_NAME))
		{
			throw new PRRuntimeException("Expecting page of class " + CLASS_NAME + " found " + page_.getClassName() + ".");
		}
		this.page = page_;
	}

	/**
	 * Returns the wrapped page itself, so changes made through it also affect this object's
	 * getters.
	 */
	public ClipboardPage getPage()
	{
		return this.page;
	}

	public String getDescription()
	{
		return this.page.getString("pyDescription");
	}

	public void setDescription(String value)
	{
		this.page.putString("pyDescription", value);
	}

	public String getLabel()
	{
		return this.page.getString("pyLabel");
	}

	public void setLabel(String value)
	{
		this.page.putString("pyLabel", value);
	}

	public String getMQChannel()
	{
		return this.page.getString("pyMQChannel");
	}

	public void setMQChannel(String value)
	{
		this.page.putString("pyMQChannel", value);
	}

	public String getMQHostName()
	{
		return this.page.getString("pyMQHostName");
	}

	public void setMQHostName(String value)
	{
		this.page.putString("pyMQHostName", value);
	}

	public String getMQPassword()
	{
		return this.page.getString("pyMQPassword");
	}

	public void setMQPassword(String value)
	{
		this.page.putString("pyMQPassword", value);
	}

	/**
	 * The port is kept as a string on the page; any parsing to a number is left to the caller.
	 */
	public String getMQPortNumber()
	{
		return this.page.getString("pyMQPortNumber");
	}

	public void setMQPortNumber(String value)
	{
		this.page.putString("pyMQPortNumber", value);
	}

	public String getMQUserID()
	{
		return this.page.getString("pyMQUserID");
	}

	public void setMQUserID(String value)
	{
		this.page.putString("pyMQUserID", value);
	}

	/**
	 * This is the property getInstance sets on the key page to find an instance.
	 */
	public String getServerName()
	{
		return this.page.getString("pyServerName");
	}

	public void setServerName(String value)
	{
		this.page.putString("pyServerName", value);
	}

	public String getSystemName()
	{
		return this.page.getString("pySystemName");
	}

	public void setSystemName(String value)
	{
		this.page.putString("pySystemName", value);
	}

	public String getUsage()
	{
		return this.page.getString("pyUsage");
	}

	public void setUsage(String value)
	{
		this.page.putString("pyUsage", value);
	}

	public String getCreateDateTime()
	{
		return this.page.getString("pxCreateDateTime");
	}

	public void setCreateDateTime(String value)
	{
		this.page.putString("pxCreateDateTime", value);
	}

	public String getCreateOpName()
	{
		return this.page.getString("pxCreateOpName");
	}

	public void setCreateOpName(String value)
	{
		this.page.putString("pxCreateOpName", value);
	}

	public String getCreateOperator()
	{
		return this.page.getString("pxCreateOperator");
	}

	public void setCreateOperator(String value)
	{
		this.page.putString("pxCreateOperator", value);
	}

	public String getCreateSystemID()
	{
		return this.page.getString("pxCreateSystemID");
	}

	public void setCreateSystemID(String value)
	{
		this.page.putString("pxCreateSystemID", value);
	}

	public String getInsName()
	{
		return this.page.getString("pxInsName");
	}

	public void setInsName(String value)
	{
		this.page.putString("pxInsName", value);
	}

	public String getObjClass()
	{
		return this.page.getString("pxObjClass");
	}

	public void setObjClass(String value)
	{
		this.page.putString("pxObjClass", value);
	}

	public String getServerReqURI()
	{
		return this.page.getString("pxServerReqURI");
	}

	public void setServerReqURI(String value)
	{
		this.page.putString("pxServerReqURI", value);
	}

	public String getUpdateDateTime()
	{
		return this.page.getString("pxUpdateDateTime");
	}

	public void setUpdateDateTime(String value)
	{
		this.page.putString("pxUpdateDateTime", value);
	}

	public String getUpdateOpName()
	{
		return this.page.getString("pxUpdateOpName");
	}

	public void setUpdateOpName(String value)
	{
		this.page.putString("pxUpdateOpName", value);
	}

	public String getUpdateOperator()
	{
		return this.page.getString("pxUpdateOperator");
	}

	public void setUpdateOperator(String value)
	{
		this.page.putString("pxUpdateOperator", value);
	}

	public String getUpdateSystemID()
	{
		return this.page.getString("pxUpdateSystemID");
	}

	public void setUpdateSystemID(String value)
	{
		this.page.putString("pxUpdateSystemID", value);
	}

	public String getInsKey()
	{
		return this.page.getString("pzInsKey");
	}

	public void setInsKey(String value)
	{
		this.page.putString("pzInsKey", value);
	}

	public String getStatus()
	{
		return this.page.getString("pzStatus");
	}

	public void setStatus(String value)
	{
		this.page.putString("pzStatus", value);
	}

	/**
	 * Throws PRRuntimeException rather than returning null when no instance matches serverName;
	 * database failures propagate as DatabaseException.
	 */
	public static PropertiesMQServer getInstance(PRThreadImpl prThreadImpl,String serverName) throws DatabaseException
	{
		ClipboardPage serverPage = prThreadImpl.createPage(CLASS_NAME, null);
		serverPage.putString("pyServerName", serverName);
		// The opened page replaces the key page; only the result of open is wrapped.
		serverPage = prThreadImpl.getDatabase().open(serverPage, false);
		// A null result from open means no matching instance was found.
		if (serverPage == null)
		{
			throw new PRRuntimeException(serverName + " instance of " + CLASS_NAME + " not found.");
		}
		// The constructor re-checks the opened page's class, so a page of another class still
		// fails here.
		return new PropertiesMQServer(serverPage);
	}
}
