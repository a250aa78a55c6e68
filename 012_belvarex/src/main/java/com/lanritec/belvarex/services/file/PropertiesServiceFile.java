/*
 * Wraps a clipboard page of class Rule-Service-File and exposes the settings of a file service
 * rule through typed getters. The page is either passed in directly or looked up through
 * ServiceAPI by package, class and method, and the page constructor rejects any other class before
 * building the parse-segment list from pyParseSegments. Most getters read a property once, trim it
 * and cache it in a field, so later edits to the page are not seen by this object. Parse segments
 * can be fetched by record type or by index.
 */
package com.lanritec.belvarex.services.file;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.services.ServiceAPI;

import java.util.ArrayList;
import java.util.List;

public class PropertiesServiceFile {
	public static final String COPYRIGHT =
		"Copyright (c) 2003  Example Corp.";
	public static final String VERSION =
		ModuleVersion.register(
			"$Id: PropertiesServiceFile.java,v 1.15 2006/05/09 19:09:16 devuser Exp $");
	/**
	 * Required page class, compared ignoring case by the page constructor and also quoted in its
	 * error messages.
	 */
	private static final String CLASS_NAME = "Rule-Service-File";
	/**
	 * Property names on the rule page; each getter below passes one of these to page.getString,
	 * getProperty or getPage.
	 */
	public static final String TAG_OBJ_CLASS = "pxObjClass";
	public static final String TAG_CUS_PACKAGE = "pyCusPackage";
	public static final String TAG_CUS_CLASS = "pyCusClass";
	public static final String TAG_CUS_METHOD = "pyCusMethod";
	public static final String TAG_LABEL = "pyLabel";
	public static final String TAG_PRIMARY_PAGE_CLASS = "pyPrimaryPageClass";
	public static final String TAG_PRIMARY_PAGE_MODEL = "pyPrimaryPageModel";
	public static final String TAG_PRIMARY_PAGE_NAME = "pyPrimaryPageName";
	public static final String TAG_ACCESS_GROUP = "pyAccessGroup";
	public static final String TAG_ACCESS_GROUP_LIST = "pyAccessGroups";
	public static final String TAG_REQUIRES_AUTHENTICATION = "pyRequiresAuthentication";
	public static final String TAG_PROCESSING_METHOD = "pyProcessingMethod";
	public static final String TAG_RECORD_TERMINATOR = "pyRecordTerminator";
	public static final String TAG_RECORD_LENGTH = "pyRecordLength";
	public static final String TAG_RECORD_TYPE_OFFSET = "pyRecordTypeOffset";
	public static final String TAG_RECORD_TYPE_LENGTH = "pyRecordTypeLength";
	public static final String TAG_ACTIVITY_INITIAL = "pyActivityInitial";
	public static final String TAG_ACTIVITY_FINAL = "pyActivityFinal";
	public static final String TAG_ACTIVITY_INITIAL_PARAMS = "pyActivityInitialParams";
	public static final String TAG_ACTIVITY_FINAL_PARAMS = "pyActivityFinalParams";
	public static final String TAG_REQUESTOR_OPTIONS = "pyRequestorOptions";
	public static final String TAG_CHARACTER_ENCODING = "pyCharacterEncoding";
	public static final String TAG_DATA_MODE = "pyDataMode";
	public static final String TAG_COMMIT_FREQUENCY = "pyCommitFrequency";
	public static final String TAG_SUCCESS_CRITERIA = "pySuccessCriteria";
	/**
	 * Only the three data-mode values are compared inside this class, by the isMode methods; the
	 * requestor-option and processing-method values are not referenced here.
	 */
	public static final String REQUESTOR_OPT_NEW = "new";
	public static final String REQUESTOR_OPT_OPT = "opt";
	public static final String PM_FILE_AT_TIME = "0";
	public static final String PM_RECORD_AT_TIME = "1";
	public static final String PM_BY_RECORD_TYPE = "2";
	public static final String DM_TEXT_ONLY = "text_only";
	public static final String DM_TEXT_BINARY = "text_binary";
	public static final String DM_BINARY_ONLY = "binary_only";
	/**
	 * Lazy caches: null means not read yet, and once a field is set it is returned unchanged on
	 * every later call.
	 */
	private String instanceKey = null;
	private String requestorOptions = null;
	private String activityFinal = null;
	private String activityInitial = null;
	private String recordTerminator = null;
	private String processingMethod = null;
	private List mAccessGroups = null;
	private String mDefaultAccessGroup = null;
	private String primaryPageName = null;
	private String primaryPageModel = null;
	private String primaryPageClass = null;
	private String label = null;
	private String cusMethod = null;
	private String cusClass = null;
	private String cusPackage = null;
	private String objClass = null;
	private String characterEncoding = null;
	private String dataMode = null;
	private String successCriteria = null;
	/**
	 * Integer caches stay null while the page value is blank, so those getters return null and
	 * reread the page on each such call.
	 */
	private Integer recordLength = null;
	private Integer recordTypeOffset = null;
	private Integer recordTypeLength = null;
	private Integer commitFrequency = null;
	/**
	 * Built once in the page constructor, unlike the lazily read values above.
	 */
	private PropertiesParseSegmentList parseSegments = null;
	private ClipboardPage page;
	public PropertiesServiceFile(ClipboardPage page) throws PRException {
		// Checked before the class test, which would otherwise call getClassName on null.
		if (page == null)
			throw new PRException(
				"Must supply a clipboard page of class " + CLASS_NAME + ".");
		// Match ignores case, so a page of class "rule-service-file" is accepted.
		if (!page.getClassName().equalsIgnoreCase(CLASS_NAME))
			throw new PRException(
				"Expecting page of class "
					+ CLASS_NAME
					+ " found "
					+ page.getClassName()
					+ ".");
		this.page = page;
		parseSegments =
			new PropertiesParseSegmentList(page.getProperty("pyParseSegments"));
	}
	/**
	 * Looks the rule up under the service type "File" and hands the result to the page
	 * constructor, so a lookup giving no page or a page of another class fails there with
	 * PRException.
	 */
	public PropertiesServiceFile(
		String cusPackage,
		String cusClass,
		String cusMethod)
		throws PRException {
		this(ServiceAPI.getServiceMethod("File", cusPackage, cusClass, cusMethod));
	}
	/**
	 * Copies no fields and not the page: it reads the three keys from copy and does a fresh
	 * lookup, so the new object holds whatever page ServiceAPI returns for them, with empty
	 * caches.
	 */
	public PropertiesServiceFile(PropertiesServiceFile copy) throws PRException {
		this(copy.getCusPackage(), copy.getCusClass(), copy.getCusMethod());
	}
	public int getParseSegmentCount() {
		return parseSegments.size();
	}
	/**
	 * Lookup by record type is delegated entirely to the segment list.
	 */
	public PropertiesParseSegment getParseSegment(String recordType) {
		return parseSegments.getSegment(recordType);
	}
	public PropertiesParseSegment getParseSegment(int indx) {
		return parseSegments.getSegment(indx);
	}
	public String getObjClass() {
		if (objClass == null)
			objClass = page.getString(TAG_OBJ_CLASS).trim();
		return objClass;
	}
	/**
	 * Read from the page on every call, not cached.
	 */
	public String getInsKey() {
		return page.getString("pzInsKey");
	}
	/**
	 * Joins the trimmed cached keys with slashes, e.g. package "acme", class "Orders", method
	 * "load" give "acme/Orders/load".
	 */
	public String getLoggingKey() {
		if (instanceKey == null)
			instanceKey =
				getCusPackage() + "/" + getCusClass() + "/" + getCusMethod();
		return instanceKey;
	}
	public String getCusPackage() {
		if (cusPackage == null)
			cusPackage = page.getString(TAG_CUS_PACKAGE).trim();
		return cusPackage;
	}
	public String getCusClass() {
		if (cusClass == null)
			cusClass = page.getString(TAG_CUS_CLASS).trim();
		return cusClass;
	}
	public String getCusMethod() {
		if (cusMethod == null)
			cusMethod = page.getString(TAG_CUS_METHOD).trim();
		return cusMethod;
	}
	public String getLabel() {
		if (label == null)
			label = page.getString(TAG_LABEL).trim();
		return label;
	}
	public String getPrimaryPageClass() {
		if (primaryPageClass == null)
			primaryPageClass = page.getString(TAG_PRIMARY_PAGE_CLASS).trim();
		return primaryPageClass;
	}
	public String getPrimaryPageModel() {
		if (primaryPageModel == null)
			primaryPageModel = page.getString(TAG_PRIMARY_PAGE_MODEL).trim();
		return primaryPageModel;
	}
	public String getPrimaryPageName() {
		if (primaryPageName == null)
			primaryPageName = page.getString(TAG_PRIMARY_PAGE_NAME).trim();
		return primaryPageName;
	}
	/**
	 * Property values are indexed from 1 to size, hence the loop bounds; the list is cached and
	 * the same instance is returned each time, so a caller that changes it changes what later
	 * calls see.
	 */
	public List getAccessGroupList() {
		if (mAccessGroups == null) {
			ClipboardProperty propAGList = page.getProperty(TAG_ACCESS_GROUP_LIST);
			mAccessGroups = new ArrayList();
			for (int i = 1; i <= propAGList.size(); i++)
				mAccessGroups.add(propAGList.getStringValue(i));
		}
		return mAccessGroups;
	}
	/**
	 * Unlike the other string getters this value is not trimmed.
	 */
	public String getDefaultAccessGroup() {
		if (mDefaultAccessGroup == null)
			mDefaultAccessGroup = page.getString(TAG_ACCESS_GROUP);
		return mDefaultAccessGroup;
	}
	public String getProcessingMethod() {
		if (processingMethod == null)
			processingMethod = page.getString(TAG_PROCESSING_METHOD).trim();
		return processingMethod;
	}
	public String getRecordTerminator() {
		if (recordTerminator == null)
			recordTerminator = page.getString(TAG_RECORD_TERMINATOR).trim();
		return recordTerminator;
	}
	public String getActivityInitial() {
		if (activityInitial == null)
			activityInitial = page.getString(TAG_ACTIVITY_INITIAL).trim();
		return activityInitial;
	}
	public String getActivityFinal() {
		if (activityFinal == null)
			activityFinal = page.getString(TAG_ACTIVITY_FINAL).trim();
		return activityFinal;
	}
	/**
	 * Parameter pages are fetched from the page on each call rather than cached.
	 */
	public ClipboardPage getActivityInitialParams() {
		return page.getPage(TAG_ACTIVITY_INITIAL_PARAMS);
	}
	public ClipboardPage getActivityFinalParams() {
		return page.getPage(TAG_ACTIVITY_FINAL_PARAMS);
	}
	public String getRequestorOptions() {
		if (requestorOptions == null)
			requestorOptions = page.getString(TAG_REQUESTOR_OPTIONS).trim();
		return requestorOptions;
	}
	public String getCharacterEncoding() {
		if (characterEncoding == null)
			characterEncoding = page.getString(TAG_CHARACTER_ENCODING).trim();
		return characterEncoding;
	}
	public String getDataMode() {
		if (dataMode == null)
			dataMode = page.getString(TAG_DATA_MODE).trim();
		return dataMode;
	}
	/**
	 * The three isMode methods share the dataMode cache with getDataMode and do an exact,
	 * case-sensitive match on the trimmed value.
	 */
	public boolean isModeTextOnly() {
		if (dataMode == null)
			dataMode = page.getString(TAG_DATA_MODE).trim();
		return DM_TEXT_ONLY.equals(dataMode);
	}
	public boolean isModeBinaryOnly() {
		if (dataMode == null)
			dataMode = page.getString(TAG_DATA_MODE).trim();
		return DM_BINARY_ONLY.equals(dataMode);
	}
	public boolean isModeMixed() {
		if (dataMode == null)
			dataMode = page.getString(TAG_DATA_MODE).trim();
		return DM_TEXT_BINARY.equals(dataMode);
	}
	/**
	 * Read on every call; only "true" in any letter case counts, every other value gives false.
	 */
	public boolean getRequiresAuthentication() {
		String value = page.getString(TAG_REQUIRES_AUTHENTICATION);
		return "true".equalsIgnoreCase(value);
	}
	/**
	 * Nonblank text is converted by IntegerPool.get; a blank value leaves the result null.
	 */
	public Integer getRecordLength() {
		if (recordLength == null) {
			String strRecordLength = page.getString(TAG_RECORD_LENGTH).trim();
			if (strRecordLength.length() > 0)
				recordLength = IntegerPool.get(strRecordLength);
		}
		return recordLength;
	}
	public Integer getRecordTypeOffset() {
		if (recordTypeOffset == null) {
			String strRecordTypeOffset =
				page.getString(TAG_RECORD_TYPE_OFFSET).trim();
			if (strRecordTypeOffset.length() > 0)
				recordTypeOffset = IntegerPool.get(strRecordTypeOffset);
		}
		return recordTypeOffset;
	}
	public Integer getRecordTypeLength() {
		if (recordTypeLength == null) {
			String strRecordTypeLength =
				page.getString(TAG_RECORD_TYPE_LENGTH).trim();
			if (strRecordTypeLength.length() > 0)
				recordTypeLength = IntegerPool.get(strRecordTypeLength);
		}
		return recordTypeLength;
	}
	/**
	 * Unlike the other Integer getters this one always ends with a value, so after the first call
	 * the page is never read again for it.
	 */
	public Integer getCommitFrequency() {
		if (commitFrequency == null) {
			ClipboardProperty prop = page.getProperty(TAG_COMMIT_FREQUENCY);
			// unset: commit each record when success criteria exist, otherwise -1
			if (prop.isEmpty()) {
				if (getSuccessCriteria().length() > 0)
					commitFrequency = IntegerPool.get(1);
				else
					commitFrequency = IntegerPool.get(-1);
			} else {
				// A set value is taken as is, e.g. 50 stays 50, whether or not success criteria
				// exist.
				commitFrequency = IntegerPool.get(prop.toInteger());
			}
		}
		return commitFrequency;
	}
	public String getSuccessCriteria() {
		if (successCriteria == null)
			successCriteria = page.getString(TAG_SUCCESS_CRITERIA).trim();
		return successCriteria;
	}
	/**
	 * True exactly when the trimmed success criteria are nonblank, the same test that makes an
	 * unset commit frequency default to 1.
	 */
	public boolean isCheckpointEnabled() {
		return getSuccessCriteria().length() > 0;
	}
	/**
	 * Returns the page object stored by the constructor, so changes made through it reach the rule
	 * data but not values already cached here.
	 */
	public ClipboardPage getPage() {
		return page;
	}
}
