package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents data page access details.
 * 
 *
 */
public final class DataPageAccessDetail {
	/** Constant: COPYRIGHT */
	public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: DataPageAccessDetail.java 0 2019-10-10 14:59:48Z - $");

	private static final LogHelper oLog = new LogHelper(DataPageAccessDetail.class);

	private static final String DATAPAGENAME_KEY = "DATAPAGENAME";
	private static final String PARAMETERPAGE_KEY = "PARAMETERPAGE";

	private final String mDataPageName;
	private final ParameterPage mParameterPage;
	private final boolean mIsParameterizedDataPage;
	private int mHashCode;

	/**
	 * Constructs an object with data page name specified.
	 * 
	 * @param aDataPageName
	 */
	public DataPageAccessDetail(String aDataPageName) {
		this(aDataPageName, null);
	}

	/**
	 * Constructs an object with data page name and parameter page specified.
	 * 
	 * @param aDataPageName
	 * @param aParameterPage
	 */
	public DataPageAccessDetail(String aDataPageName, ParameterPage aParameterPage) {
		mDataPageName = aDataPageName;

		// The page is copied so later changes to the caller's page cannot alter this key's
		// equality or cached hash.
		mParameterPage = aParameterPage != null ? aParameterPage.copyValues() : null;
		if (mParameterPage != null) {
			mIsParameterizedDataPage = true;
		} else {
			mIsParameterizedDataPage = false;
		}
	}

	@Override
	public int hashCode() {
		// The hash is computed once and cached; zero means not yet computed, so a real hash of
		// zero is recomputed each call. This is only sound because both fields are final and the
		// page is a private copy.
		if (mHashCode == 0) {
			final int prime = 31;
			int result = 1;
			result = prime * result + (mDataPageName == null ? 0 : mDataPageName.hashCode());
			// Relies on ParameterPage.hashCode and equals being value-based, so two details with
			// equal parameters match as map keys.
			result = prime * result + (mParameterPage == null ? 0 : mParameterPage.hashCode());
			mHashCode = result;
		}
		return mHashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, not instanceof; the class is final, so this only rejects other types.
		if (getClass() != obj.getClass()) {
			return false;
		}

		DataPageAccessDetail other = (DataPageAccessDetail) obj;
		if (mDataPageName == null) {
			if (other.mDataPageName != null) {
				return false;
			}
		} else if (!mDataPageName.equals(other.mDataPageName)) {
			return false;
		}

		if (mParameterPage == null) {
			if (other.mParameterPage != null) {
				return false;
			}
		} else if (!mParameterPage.equals(other.mParameterPage)) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return "DataPageAccessDetail [dataPageName=" + mDataPageName + ", parameterPage=" + mParameterPage + "]";
	}

	/**
	 * Returns the data page name.
	 * 
	 * @return mDataPageName
	 */
	public String getDataPageName() {
		return mDataPageName;
	}

	/**
	 * Returns a copy of parameter page.
	 * 
	 * @return
	 */
	public ParameterPage getParameterPage() {
		if (mParameterPage == null) {
			return null;
		}
		// A fresh copy each call keeps callers from mutating the stored page and breaking the
		// cached hash.
		return mParameterPage.copyValues();
	}

	/**
	 * Returns true if this data page is parameterized.
	 * 
	 * @return mIsParameterizedDataPage
	 */
	public boolean isParameterizedDataPage() {
		return mIsParameterizedDataPage;
	}

	/**
	 * Passivates a data page access details.
	 * 
	 * @param aDataPageAccessDetail
	 * @return
	 */
	public static Map passivate(DataPageAccessDetail aDataPageAccessDetail) {
		if (aDataPageAccessDetail == null) {
			return null;
		}

		// Produces a plain map with a name entry and an optional parameter entry, which activate
		// reads back.
		Map passivatedData = new HashMap();

		passivatedData.put(DATAPAGENAME_KEY, aDataPageAccessDetail.getDataPageName());

		ParameterPage dataPageParams = aDataPageAccessDetail.getParameterPage();
		if (dataPageParams != null) {
			// The parameter page is stored as a plain HashMap; activate casts to HashMap, so this
			// type must match.
			passivatedData.put(PARAMETERPAGE_KEY,
					new HashMap(aDataPageAccessDetail.getParameterPage()));
		}

		return passivatedData;
	}

	/**
	 * Activates a data page access detail if the map value is not NULL and
	 * contains the key(DATAPAGENAME).
	 * 
	 * @param aPassivatedData
	 * @return
	 * 
	 */
	public static DataPageAccessDetail activate(Map aPassivatedData) {
		// A map without the name key yields null even if it holds parameters.
		if (aPassivatedData == null || !aPassivatedData.containsKey(DATAPAGENAME_KEY)) {
			return null;
		}

		Map parameterPageData = null;
		ParameterPage parameterPageOfDP = null;

		parameterPageData = (HashMap) aPassivatedData.get(PARAMETERPAGE_KEY);
		if (parameterPageData != null) {
			// Rebuilt as a plain ParameterPage, so a ComplexParameterPage does not survive a
			// passivate and activate round trip.
			parameterPageOfDP = new ParameterPage();
			parameterPageOfDP.putAll(parameterPageData);
		}

		return new DataPageAccessDetail((String) aPassivatedData.get(DATAPAGENAME_KEY),
				parameterPageOfDP);
	}
}
