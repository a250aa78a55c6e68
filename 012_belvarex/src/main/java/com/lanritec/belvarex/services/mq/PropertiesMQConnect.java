package com.lanritec.belvarex.services.mq;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Class representing Properties of a given Rule-Connect-MQ
 */
public class PropertiesMQConnect
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion
			.register("$Id: PropertiesMQConnect.java,v 1.5 2006/04/26 21:11:04 jdoe Exp $");

	private static final String CLASS_NAME = "Rule-Connect-MQ";
	private static final LogHelper oLog = new LogHelper(PropertiesMQConnect.class);

	/**
	 * This is the only state the class holds. Every accessor is a direct read or write of one
	 * named property on this page, and the field is assigned only in the constructor.
	 */
	private ClipboardPage page;

	/**
	 * Constructor.
	 *
	 * @param page the clipboard page
	 */
	public PropertiesMQConnect(ClipboardPage page)
	{
		// The null check comes first because the class check below calls a method on the page.
		// Without it, a null page would fail with a NullPointerException instead of this message.
		if (page == null)
		{
			throw new PRRuntimeException("Must supply a clipboard page of class " + CLASS_NAME + ".");
		}

		// The class must match Rule-Connect-MQ, but the comparison ignores case, so
		// "rule-connect-mq" is also accepted. This check is what lets every accessor below assume
		// it is reading a Rule-Connect-MQ page. The match is exact apart from case, so a page
		// whose class only starts with this name is rejected.
		if (!page.getClassName().equalsIgnoreCase(CLASS_NAME))
		{
			throw new PRRuntimeException("Expecting page of class " + CLASS_NAME + " found " + page.getClassName() + ".");
		}

		// The wrapper keeps the caller's page and does not copy it. Every setter writes straight
		// into that page, and writes made by others through the same page show up in the getters.
		this.page = page;
	}

	/**
	 * Return the internal page.
	 *
	 * @return the page
	 */
	public ClipboardPage getPage()
	{
		return this.page;
	}

	/**
	 * Operator ID with which the instance was created.
	 *
	 * @return the operator ID with which the instance was created
	 */
	public String getCreateOperator()
	{
		// Each value is read and written as a string, whatever kind of data it holds. Timestamps,
		// flags, counts and timeouts all pass through unparsed, so callers must convert and
		// validate them themselves.
		return this.page.getString("pxCreateOperator");
	}

	/**
	 * Operator ID with which the instance was created.
	 *
	 * @param value the operator ID with which the instance was created
	 */
	public void setCreateOperator(String value)
	{
		// Setters do no checking of their own, so whatever value is passed is handed to putString
		// unchanged.
		this.page.putString("pxCreateOperator", value);
	}

	/**
	 * Name of the property to hold a unique circumstance value that indicates the state.
	 *
	 * @return the name of the property
	 */
	public String getCircumstanceProp()
	{
		return this.page.getString("pyCircumstanceProp");
	}

	/**
	 * Name of the property to hold a unique circumstance value that indicates the state.
	 *
	 * @param value the name of the property
	 */
	public void setCircumstanceProp(String value)
	{
		this.page.putString("pyCircumstanceProp", value);
	}

	/**
	 * Whether undelivered messages are discarded.
	 *
	 * @return the discard-undelivered setting
	 */
	public String getMQDiscardUndelivered()
	{
		// This flag is returned as the raw string stored on the page, not as a boolean. Callers
		// decide which values count as true.
		return this.page.getString("pyMQDiscardUndelivered");
	}

	/**
	 * Whether undelivered messages are discarded.
	 *
	 * @param value the discard-undelivered setting
	 */
	public void setMQDiscardUndelivered(String value)
	{
		this.page.putString("pyMQDiscardUndelivered", value);
	}

	/**
	 * ID used to correlate a response with a request message.
	 *
	 * @return the ID used to correlate a response with a request message
	 */
	public String getMQResponseCorrelationID()
	{
		return this.page.getString("pyMQResponseCorrelationID");
	}

	/**
	 * ID used to correlate a response with a request message.
	 *
	 * @param value the ID used to correlate a response with a request message
	 */
	public void setMQResponseCorrelationID(String value)
	{
		this.page.putString("pyMQResponseCorrelationID", value);
	}

	/**
	 * Name of the property that holds a descriptive status message.
	 *
	 * @return the name of the property
	 */
	public String getStatusMsgProperty()
	{
		return this.page.getString("pyStatusMsgProperty");
	}

	/**
	 * Name of the property that holds a descriptive status message.
	 *
	 * @param value the name of the property
	 */
	public void setStatusMsgProperty(String value)
	{
		this.page.putString("pyStatusMsgProperty", value);
	}

	/**
	 * Status of this instance.
	 *
	 * @return the status value
	 */
	public String getStatus()
	{
		return this.page.getString("pzStatus");
	}

	/**
	 * Status of this instance.
	 *
	 * @param value the status value
	 */
	public void setStatus(String value)
	{
		this.page.putString("pzStatus", value);
	}

	/**
	 * Timestamp the instance was created.
	 *
	 * @return the timestamp the instance was created
	 */
	public String getCreateDateTime()
	{
		return this.page.getString("pxCreateDateTime");
	}

	/**
	 * Timestamp the instance was created.
	 *
	 * @param value the timestamp the instance was created
	 */
	public void setCreateDateTime(String value)
	{
		this.page.putString("pxCreateDateTime", value);
	}

	/**
	 * Whether data is sent to the Report on COA page.
	 *
	 * @return the Report on COA data setting
	 */
	public String getMQReportCOAData()
	{
		return this.page.getString("pyMQReportCOAData");
	}

	/**
	 * Whether data is sent to the Report on COA page.
	 *
	 * @param value the Report on COA data setting
	 */
	public void setMQReportCOAData(String value)
	{
		this.page.putString("pyMQReportCOAData", value);
	}

	/**
	 * Name of the operator who last updated the instance.
	 *
	 * @return the name of the operator who last updated the instance
	 */
	public String getUpdateOpName()
	{
		return this.page.getString("pxUpdateOpName");
	}

	/**
	 * Name of the operator who last updated the instance.
	 *
	 * @param value the name of the operator who last updated the instance
	 */
	public void setUpdateOpName(String value)
	{
		this.page.putString("pxUpdateOpName", value);
	}

	/**
	 * Whether data is sent to the Report on Exception page.
	 *
	 * @return the Report on Exception data setting
	 */
	public String getMQReportExceptionData()
	{
		return this.page.getString("pyMQReportExceptionData");
	}

	/**
	 * Whether data is sent to the Report on Exception page.
	 *
	 * @param value the Report on Exception data setting
	 */
	public void setMQReportExceptionData(String value)
	{
		this.page.putString("pyMQReportExceptionData", value);
	}

	/**
	 * RuleSet of the instance that last locked this rule.
	 *
	 * @return the RuleSet of the instance that last locked this rule
	 */
	public String getInstanceLockedRuleSet()
	{
		return this.page.getString("pxInstanceLockedRuleSet");
	}

	/**
	 * RuleSet of the instance that last locked this rule.
	 *
	 * @param value the RuleSet of the instance that last locked this rule
	 */
	public void setInstanceLockedRuleSet(String value)
	{
		this.page.putString("pxInstanceLockedRuleSet", value);
	}

	/**
	 * Operator ID of instance updater.
	 *
	 * @return the operator ID of instance updater
	 */
	public String getUpdateOperator()
	{
		return this.page.getString("pxUpdateOperator");
	}

	/**
	 * Operator ID of instance updater.
	 *
	 * @param value the operator ID of instance updater
	 */
	public void setUpdateOperator(String value)
	{
		this.page.putString("pxUpdateOperator", value);
	}

	/**
	 * ID of operator that last locked this rule.
	 *
	 * @return the ID of operator that last locked this rule
	 */
	public String getInstanceLockedBy()
	{
		return this.page.getString("pxInstanceLockedBy");
	}

	/**
	 * ID of operator that last locked this rule.
	 *
	 * @param value the ID of operator that last locked this rule
	 */
	public void setInstanceLockedBy(String value)
	{
		this.page.putString("pxInstanceLockedBy", value);
	}

	/**
	 * pyLabel.
	 *
	 * @return the pyLabel
	 */
	public String getLabel()
	{
		return this.page.getString("pyLabel");
	}

	/**
	 * pyLabel.
	 *
	 * @param value the pyLabel
	 */
	public void setLabel(String value)
	{
		this.page.putString("pyLabel", value);
	}

	/**
	 * Name of the response queue manager.
	 *
	 * @return the name of the response queue manager
	 */
	public String getMQResponseQueueManager()
	{
		return this.page.getString("pyMQResponseQueueManager");
	}

	/**
	 * Name of the response queue manager.
	 *
	 * @param value the name of the response queue manager
	 */
	public void setMQResponseQueueManager(String value)
	{
		this.page.putString("pyMQResponseQueueManager", value);
	}

	/**
	 * Name of the page that holds Report on COA data.
	 *
	 * @return the name of the page
	 */
	public String getMQReportCOAPage()
	{
		return this.page.getString("pyMQReportCOAPage");
	}

	/**
	 * Name of the page that holds Report on COA data.
	 *
	 * @param value the name of the page
	 */
	public void setMQReportCOAPage(String value)
	{
		this.page.putString("pyMQReportCOAPage", value);
	}

	/**
	 * RuleSet version of the instance that last locked this rule.
	 *
	 * @return the RuleSet version of the instance that last locked this rule
	 */
	public String getInstanceLockedRuleSetVersion()
	{
		return this.page.getString("pxInstanceLockedRuleSetVersion");
	}

	/**
	 * RuleSet version of the instance that last locked this rule.
	 *
	 * @param value the RuleSet version of the instance that last locked this rule
	 */
	public void setInstanceLockedRuleSetVersion(String value)
	{
		this.page.putString("pxInstanceLockedRuleSetVersion", value);
	}

	/**
	 * Name of the page that holds Report on Exception data.
	 *
	 * @return the name of the page
	 */
	public String getMQReportExceptionPage()
	{
		return this.page.getString("pyMQReportExceptionPage");
	}

	/**
	 * Name of the page that holds Report on Exception data.
	 *
	 * @param value the name of the page
	 */
	public void setMQReportExceptionPage(String value)
	{
		this.page.putString("pyMQReportExceptionPage", value);
	}

	/**
	 * pyClassName.
	 *
	 * @return the pyClassName
	 */
	public String getClassName()
	{
		// This reads the pyClassName property, which is one of the two lookup keys used by
		// getInstance. It is a different value from page.getClassName(), which the constructor
		// checks.
		return this.page.getString("pyClassName");
	}

	/**
	 * pyClassName.
	 *
	 * @param value the pyClassName
	 */
	public void setClassName(String value)
	{
		// Changing this on an opened page changes one half of the key that getInstance uses for
		// lookup.
		this.page.putString("pyClassName", value);
	}

	/**
	 * Availability of this rule.
	 *
	 * @return the availability of this rule
	 */
	public String getRuleAvailable()
	{
		return this.page.getString("pyRuleAvailable");
	}

	/**
	 * Availability of this rule.
	 *
	 * @param value the availability of this rule
	 */
	public void setRuleAvailable(String value)
	{
		this.page.putString("pyRuleAvailable", value);
	}

	/**
	 * Timestamp the instance was last updated.
	 *
	 * @return the timestamp the instance was last updated
	 */
	public String getUpdateDateTime()
	{
		return this.page.getString("pxUpdateDateTime");
	}

	/**
	 * Timestamp the instance was last updated.
	 *
	 * @param value the timestamp the instance was last updated
	 */
	public void setUpdateDateTime(String value)
	{
		this.page.putString("pxUpdateDateTime", value);
	}

	/**
	 * Whether data is sent to the Report on COD page.
	 *
	 * @return the Report on COD data setting
	 */
	public String getMQReportCODData()
	{
		return this.page.getString("pyMQReportCODData");
	}

	/**
	 * Whether data is sent to the Report on COD page.
	 *
	 * @param value the Report on COD data setting
	 */
	public void setMQReportCODData(String value)
	{
		this.page.putString("pyMQReportCODData", value);
	}

	/**
	 * System ID of the server on which the instance was created.
	 *
	 * @return the system ID of the server on which the instance was created
	 */
	public String getCreateSystemID()
	{
		return this.page.getString("pxCreateSystemID");
	}

	/**
	 * System ID of the server on which the instance was created.
	 *
	 * @param value the system ID of the server on which the instance was created
	 */
	public void setCreateSystemID(String value)
	{
		this.page.putString("pxCreateSystemID", value);
	}

	/**
	 * Name of the request queue manager.
	 *
	 * @return the name of the request queue manager
	 */
	public String getMQRequestQueueManager()
	{
		return this.page.getString("pyMQRequestQueueManager");
	}

	/**
	 * Name of the request queue manager.
	 *
	 * @param value the name of the request queue manager
	 */
	public void setMQRequestQueueManager(String value)
	{
		this.page.putString("pyMQRequestQueueManager", value);
	}

	/**
	 * Server requestor URI of this instance.
	 *
	 * @return the server requestor URI of this instance
	 */
	public String getServerReqURI()
	{
		return this.page.getString("pxServerReqURI");
	}

	/**
	 * Server requestor URI of this instance.
	 *
	 * @param value the server requestor URI of this instance
	 */
	public void setServerReqURI(String value)
	{
		this.page.putString("pxServerReqURI", value);
	}

	/**
	 * Name of the property that holds a status value after the response is received.
	 *
	 * @return the name of the property
	 */
	public String getStatusValProperty()
	{
		return this.page.getString("pyStatusValProperty");
	}

	/**
	 * Name of the property that holds a status value after the response is received.
	 *
	 * @param value the name of the property
	 */
	public void setStatusValProperty(String value)
	{
		this.page.putString("pyStatusValProperty", value);
	}

	/**
	 * Name of the queue manager of the request's response queue.
	 *
	 * @return the name of the queue manager
	 */
	public String getMQRequestResQManager()
	{
		return this.page.getString("pyMQRequestResQManager");
	}

	/**
	 * Name of the queue manager of the request's response queue.
	 *
	 * @param value the name of the queue manager
	 */
	public void setMQRequestResQManager(String value)
	{
		this.page.putString("pyMQRequestResQManager", value);
	}

	/**
	 * Name of the request queue.
	 *
	 * @return the name of the request queue
	 */
	public String getMQRequestQueueName()
	{
		return this.page.getString("pyMQRequestQueueName");
	}

	/**
	 * Name of the request queue.
	 *
	 * @param value the name of the request queue
	 */
	public void setMQRequestQueueName(String value)
	{
		this.page.putString("pyMQRequestQueueName", value);
	}

	/**
	 * Name of the page that holds Report on COD data.
	 *
	 * @return the name of the page
	 */
	public String getMQReportCODPage()
	{
		return this.page.getString("pyMQReportCODPage");
	}

	/**
	 * Name of the page that holds Report on COD data.
	 *
	 * @param value the name of the page
	 */
	public void setMQReportCODPage(String value)
	{
		this.page.putString("pyMQReportCODPage", value);
	}

	/**
	 * The class of this instance.
	 *
	 * @return the class of this instance
	 */
	public String getObjClass()
	{
		// This reads the stored pxObjClass property, which is separate from the class that the
		// constructor validates on the page.
		return this.page.getString("pxObjClass");
	}

	/**
	 * The class of this instance.
	 *
	 * @param value the class of this instance
	 */
	public void setObjClass(String value)
	{
		this.page.putString("pxObjClass", value);
	}

	/**
	 * pyServiceName.
	 *
	 * @return the pyServiceName
	 */
	public String getServiceName()
	{
		return this.page.getString("pyServiceName");
	}

	/**
	 * pyServiceName.
	 *
	 * @param value the pyServiceName
	 */
	public void setServiceName(String value)
	{
		// Changing this on an opened page changes the other half of the key that getInstance uses
		// for lookup.
		this.page.putString("pyServiceName", value);
	}

	/**
	 * Name of the operator who created this instance.
	 *
	 * @return the name of the operator who created this instance
	 */
	public String getCreateOpName()
	{
		return this.page.getString("pxCreateOpName");
	}

	/**
	 * Name of the operator who created this instance.
	 *
	 * @param value the name of the operator who created this instance
	 */
	public void setCreateOpName(String value)
	{
		this.page.putString("pxCreateOpName", value);
	}

	/**
	 * PRSystemID of the server that last updated the instance.
	 *
	 * @return the PRSystemID of the server that last updated the instance
	 */
	public String getUpdateSystemID()
	{
		return this.page.getString("pxUpdateSystemID");
	}

	/**
	 * PRSystemID of the server that last updated the instance.
	 *
	 * @param value the PRSystemID of the server that last updated the instance
	 */
	public void setUpdateSystemID(String value)
	{
		this.page.putString("pxUpdateSystemID", value);
	}

	/**
	 * Name of the request's response queue.
	 *
	 * @return the name of the queue
	 */
	public String getMQRequestResQName()
	{
		return this.page.getString("pyMQRequestResQName");
	}

	/**
	 * Name of the request's response queue.
	 *
	 * @param value the name of the queue
	 */
	public void setMQRequestResQName(String value)
	{
		this.page.putString("pyMQRequestResQName", value);
	}

	/**
	 * Name of the response's response queue.
	 *
	 * @return the name of the queue
	 */
	public String getMQResponseResQName()
	{
		return this.page.getString("pyMQResponseResQName");
	}

	/**
	 * Name of the response's response queue.
	 *
	 * @param value the name of the queue
	 */
	public void setMQResponseResQName(String value)
	{
		this.page.putString("pyMQResponseResQName", value);
	}

	/**
	 * Whether data is sent to the Report on Expiration page.
	 *
	 * @return the Report on Expiration data setting
	 */
	public String getMQReportExpirationData()
	{
		return this.page.getString("pyMQReportExpirationData");
	}

	/**
	 * Whether data is sent to the Report on Expiration page.
	 *
	 * @param value the Report on Expiration data setting
	 */
	public void setMQReportExpirationData(String value)
	{
		this.page.putString("pyMQReportExpirationData", value);
	}

	/**
	 * Whether a Report on COD is requested.
	 *
	 * @return the Report on COD setting
	 */
	public String getMQReportCOD()
	{
		return this.page.getString("pyMQReportCOD");
	}

	/**
	 * Whether a Report on COD is requested.
	 *
	 * @param value the Report on COD setting
	 */
	public void setMQReportCOD(String value)
	{
		this.page.putString("pyMQReportCOD", value);
	}

	/**
	 * The internal name of the instance.
	 *
	 * @return the internal name of the instance
	 */
	public String getInsName()
	{
		return this.page.getString("pxInsName");
	}

	/**
	 * The internal name of the instance.
	 *
	 * @param value the internal name of the instance
	 */
	public void setInsName(String value)
	{
		this.page.putString("pxInsName", value);
	}

	/**
	 * Whether a Report on COA is requested.
	 *
	 * @return the Report on COA setting
	 */
	public String getMQReportCOA()
	{
		return this.page.getString("pyMQReportCOA");
	}

	/**
	 * Whether a Report on COA is requested.
	 *
	 * @param value the Report on COA setting
	 */
	public void setMQReportCOA(String value)
	{
		this.page.putString("pyMQReportCOA", value);
	}

	/**
	 * Whether a Report on Exception is requested.
	 *
	 * @return the Report on Exception setting
	 */
	public String getMQReportException()
	{
		return this.page.getString("pyMQReportException");
	}

	/**
	 * Whether a Report on Exception is requested.
	 *
	 * @param value the Report on Exception setting
	 */
	public void setMQReportException(String value)
	{
		this.page.putString("pyMQReportException", value);
	}

	/**
	 * Specifies how a rule is used.
	 *
	 * @return how this rule is used
	 */
	public String getUsage()
	{
		return this.page.getString("pyUsage");
	}

	/**
	 * Specifies how a rule is used.
	 *
	 * @param value how this rule is used
	 */
	public void setUsage(String value)
	{
		this.page.putString("pyUsage", value);
	}

	/**
	 * Whether the instance has been deleted.
	 *
	 * @return the deleted flag
	 */
	public String getDeletedObject()
	{
		return this.page.getString("pyDeletedObject");
	}

	/**
	 * Whether the instance has been deleted.
	 *
	 * @param value the deleted flag
	 */
	public void setDeletedObject(String value)
	{
		this.page.putString("pyDeletedObject", value);
	}

	/**
	 * Circumstance value that indicates state.
	 *
	 * @return the circumstance value
	 */
	public String getCircumstanceVal()
	{
		return this.page.getString("pyCircumstanceVal");
	}

	/**
	 * Circumstance value that indicates state.
	 *
	 * @param value the circumstance value
	 */
	public void setCircumstanceVal(String value)
	{
		this.page.putString("pyCircumstanceVal", value);
	}

	/**
	 * Name of the page that holds Report on Expiration data.
	 *
	 * @return the name of the page
	 */
	public String getMQReportExpirationPage()
	{
		return this.page.getString("pyMQReportExpirationPage");
	}

	/**
	 * Name of the page that holds Report on Expiration data.
	 *
	 * @param value the name of the page
	 */
	public void setMQReportExpirationPage(String value)
	{
		this.page.putString("pyMQReportExpirationPage", value);
	}

	/**
	 * Key of the MQ server.
	 *
	 * @return the MQ server key
	 */
	public String getMQServerKey()
	{
		return this.page.getString("pyMQServerKey");
	}

	/**
	 * Key of the MQ server.
	 *
	 * @param value the MQ server key
	 */
	public void setMQServerKey(String value)
	{
		this.page.putString("pyMQServerKey", value);
	}

	/**
	 * Timestamp the instance was last locked.
	 *
	 * @return the timestamp the instance was last locked
	 */
	public String getInstanceLockedDateTime()
	{
		return this.page.getString("pxInstanceLockedDateTime");
	}

	/**
	 * Timestamp the instance was last locked.
	 *
	 * @param value the timestamp the instance was last locked
	 */
	public void setInstanceLockedDateTime(String value)
	{
		this.page.putString("pxInstanceLockedDateTime", value);
	}

	/**
	 * Internal key of the history instance associated with this Rule-Connect-MQ.
	 *
	 * @return the internal key of the history instance associated with this Rule-Connect-MQ
	 */
	public String getHistoryObject()
	{
		return this.page.getString("pyHistoryObject");
	}

	/**
	 * Internal key of the history instance associated with this Rule-Connect-MQ.
	 *
	 * @param value the internal key of the history instance associated with this Rule-Connect-MQ
	 */
	public void setHistoryObject(String value)
	{
		this.page.putString("pyHistoryObject", value);
	}

	/**
	 * Key of instance that last locked this rule.
	 *
	 * @return the key of instance that last locked this rule
	 */
	public String getInstanceLockedKey()
	{
		return this.page.getString("pxInstanceLockedKey");
	}

	/**
	 * Key of instance that last locked this rule.
	 *
	 * @param value the key of instance that last locked this rule
	 */
	public void setInstanceLockedKey(String value)
	{
		this.page.putString("pxInstanceLockedKey", value);
	}

	/**
	 * RuleSet for this instance.
	 *
	 * @return the RuleSet for this instance
	 */
	public String getRuleSet()
	{
		return this.page.getString("pyRuleSet");
	}

	/**
	 * RuleSet for this instance.
	 *
	 * @param value the RuleSet for this instance
	 */
	public void setRuleSet(String value)
	{
		this.page.putString("pyRuleSet", value);
	}

	/**
	 * RuleSet version for this instance.
	 *
	 * @return the RuleSet version for this instance
	 */
	public String getRuleSetVersion()
	{
		return this.page.getString("pyRuleSetVersion");
	}

	/**
	 * RuleSet version for this instance.
	 *
	 * @param value the RuleSet version for this instance
	 */
	public void setRuleSetVersion(String value)
	{
		this.page.putString("pyRuleSetVersion", value);
	}

	/**
	 * Name of the response queue.
	 *
	 * @return the name of the response queue
	 */
	public String getMQResponseQueueName()
	{
		return this.page.getString("pyMQResponseQueueName");
	}

	/**
	 * Name of the response queue.
	 *
	 * @param value the name of the response queue
	 */
	public void setMQResponseQueueName(String value)
	{
		this.page.putString("pyMQResponseQueueName", value);
	}

	/**
	 * Internal key of this instance.
	 *
	 * @return the internal key of this instance
	 */
	public String getInsKey()
	{
		return this.page.getString("pzInsKey");
	}

	/**
	 * Internal key of this instance.
	 *
	 * @param value the internal key of this instance
	 */
	public void setInsKey(String value)
	{
		this.page.putString("pzInsKey", value);
	}

	/**
	 * Response timeout.
	 *
	 * @return the response timeout
	 */
	public String getMQResponseTimeout()
	{
		// The timeout is returned as text, with no parsing or unit conversion here. Any numeric
		// check or unit handling is up to the caller.
		return this.page.getString("pyMQResponseTimeout");
	}

	/**
	 * Response timeout.
	 *
	 * @param value the response timeout
	 */
	public void setMQResponseTimeout(String value)
	{
		this.page.putString("pyMQResponseTimeout", value);
	}

	/**
	 * Report on Expiration setting.
	 *
	 * @return the Report on Expiration setting
	 */
	public String getMQReportExpiration()
	{
		return this.page.getString("pyMQReportExpiration");
	}

	/**
	 * Report on Expiration setting.
	 *
	 * @param value the Report on Expiration setting
	 */
	public void setMQReportExpiration(String value)
	{
		this.page.putString("pyMQReportExpiration", value);
	}

	/**
	 * Response message ID.
	 *
	 * @return the response message ID
	 */
	public String getMQResponseMessageID()
	{
		return this.page.getString("pyMQResponseMessageID");
	}

	/**
	 * Response message ID.
	 *
	 * @param value the response message ID
	 */
	public void setMQResponseMessageID(String value)
	{
		this.page.putString("pyMQResponseMessageID", value);
	}

	/**
	 * Sibling count of this instance.
	 *
	 * @return the sibling count
	 */
	public String getSiblingCount()
	{
		// The sibling count is a string. Arithmetic on it needs parsing by the caller.
		return this.page.getString("pxSiblingCount");
	}

	/**
	 * Sibling count of this instance.
	 *
	 * @param value the sibling count
	 */
	public void setSiblingCount(String value)
	{
		this.page.putString("pxSiblingCount", value);
	}

	/**
	 * pyDescription.
	 *
	 * @return the pyDescription
	 */
	public String getDescription()
	{
		return this.page.getString("pyDescription");
	}

	/**
	 * pyDescription.
	 *
	 * @param value the pyDescription
	 */
	public void setDescription(String value)
	{
		this.page.putString("pyDescription", value);
	}

	/**
	 * Opens the Rule-Connect-MQ instance with the given class and service name.
	 *
	 * @param prThreadImpl the prThreadImpl
	 * @param className the class name of the rule
	 * @param serviceName the service name of the rule
	 *
	 * @return PropertiesMQConnect
	 */
	public static PropertiesMQConnect getInstance(PRThreadImpl prThreadImpl, String className, String serviceName) throws DatabaseException
	{
		// Builds a key-only page of class Rule-Connect-MQ so the database open has something to
		// look up. The second argument to createPage is passed as null here, so no page name is
		// given to the new page.
		ClipboardPage connectPage = prThreadImpl.createPage(CLASS_NAME, null);
		// The class name and the service name together form the lookup key for the open. Both must
		// be set before the open call, because the open reads the key from this page.
		connectPage.putString("pyClassName", className);
		connectPage.putString("pyServiceName", serviceName);
		// The page returned by open replaces the key-only page. The false argument is passed on to
		// open unchanged, and this method adds no locking or other handling of its own. A
		// DatabaseException raised by open is not caught here and reaches the caller.
		connectPage = prThreadImpl.getDatabase().open(connectPage, false);
		// A null result means no matching rule was found. It becomes an unchecked
		// PRRuntimeException whose message names the key, such as "MyClass.MyService instance of
		// Rule-Connect-MQ not found.", so callers never receive a wrapper around a null page.
		if (connectPage == null)
		{
			throw new PRRuntimeException(className + "." + serviceName + " instance of " + CLASS_NAME + " not found.");
		}
		
		// The constructor checks the class of the page again, so a page that open returned with a
		// different class still fails here rather than later in an accessor.
		return new PropertiesMQConnect(connectPage);
	}
}
