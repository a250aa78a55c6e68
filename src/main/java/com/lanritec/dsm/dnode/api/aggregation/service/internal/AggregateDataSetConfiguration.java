/*
 * Immutable description of one aggregate data set, identified by purpose and class, read from a
 * clipboard page and written back to one. Status defaults to INACTIVE when the page leaves it
 * blank. Ordering and isSameDataSet look only at purpose and class, while equals and hashCode also
 * take the name and status into account.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;

public class AggregateDataSetConfiguration implements Comparable<AggregateDataSetConfiguration>, Serializable {
	
	private static final long serialVersionUID = -2251847182664886555L;
	public static final String AGG_DATA_SET_CONFIG_PAGE = "Embed-Data-Admin-DataSetEntry-Aggregation";
	private static final String DATA_SET_NAME = "pyLabel";
	private static final String DATA_SET_PURPOSE = "pyPurpose";
	private static final String DATA_SET_CLASS = "pyClassName";
	private static final String DATA_SET_STATUS = "pyStatus";
	
	
	private final String dataSetName;
	private final String dataSetPurpose;
	private final String dataSetClass;
	private final AggregateDataSetStatus status;
	
	
	public AggregateDataSetConfiguration(ClipboardPage page) {
		dataSetName = page.getString(DATA_SET_NAME);
		dataSetPurpose = page.getString(DATA_SET_PURPOSE);
		dataSetClass = page.getString(DATA_SET_CLASS);
		// A blank or missing status means INACTIVE. Other text is matched case-insensitively, so
		// "active" gives ACTIVE, and any value that is neither name makes valueOf throw
		// IllegalArgumentException.
		String statusString = page.getString(DATA_SET_STATUS);
		if (StringUtils.isNotBlank(statusString)) {
			status = AggregateDataSetStatus.valueOf(statusString.toUpperCase());
		} else {
			status = AggregateDataSetStatus.INACTIVE;
		}
	}

	public String getDataSetName() {
		return dataSetName;
	}

	public String getDataSetPurpose() {
		return dataSetPurpose;
	}

	public String getDataSetClass() {
		return dataSetClass;
	}
	
	/**
	 * Name and status are ignored; a null argument gives false.
	 */
	public boolean isSameDataSet(AggregateDataSetConfiguration dataSetConfiguration) {
		if (dataSetConfiguration == null) {
			return false;
		} else {
			return dataSetPurpose.equals(dataSetConfiguration.dataSetPurpose) && dataSetClass
					.equals(dataSetConfiguration.dataSetClass);
		}
	}
	
	/**
	 * The first argument is compared with this object's purpose and the second with its class;
	 * either being null gives false.
	 */
	public boolean isSameDataSet(String otherDataSetName, String otherDataSetClass) {
		if (otherDataSetName == null || otherDataSetClass == null) {
			return false;
		} else {
			return dataSetPurpose.equals(otherDataSetName) && dataSetClass
					.equals(otherDataSetClass);
		}
	}

	public AggregateDataSetStatus getStatus() {
		return status;
	}
	
	public boolean isActive() {
		return status == AggregateDataSetStatus.ACTIVE;
	}

	public ClipboardPage toClipboardPage(PublicAPI tools) {
		ClipboardPage page = tools.createPage(AGG_DATA_SET_CONFIG_PAGE, "");
		page.putString(DATA_SET_NAME, dataSetName);
		page.putString(DATA_SET_PURPOSE, dataSetPurpose);
		page.putString(DATA_SET_CLASS, dataSetClass);
		// Written as ACTIVE or INACTIVE, which the constructor reads back to the same status.
		page.putString(DATA_SET_STATUS, status.toString());
		return page;
	}
	
	/**
	 * Orders by purpose, then class, ignoring name and status, so in a sorted set two entries that
	 * differ only in those count as one.
	 */
	@Override
	public int compareTo(AggregateDataSetConfiguration o) {
		int result = this.dataSetPurpose.compareTo(o.dataSetPurpose);
		if (result != 0) {
			return result;
		} else {
			return this.dataSetClass.compareTo(o.dataSetClass);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dataSetClass == null) ? 0 : dataSetClass.hashCode());
		result = prime * result + ((dataSetName == null) ? 0 : dataSetName.hashCode());
		result = prime * result + ((dataSetPurpose == null) ? 0 : dataSetPurpose.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

	/**
	 * Null-safe field-by-field comparison over the same four fields that hashCode mixes in.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof AggregateDataSetConfiguration)) {
			return false;
		}
		AggregateDataSetConfiguration other = (AggregateDataSetConfiguration) obj;
		if (dataSetClass == null) {
			if (other.dataSetClass != null) {
				return false;
			}
		} else if (!dataSetClass.equals(other.dataSetClass)) {
			return false;
		}
		if (dataSetName == null) {
			if (other.dataSetName != null) {
				return false;
			}
		} else if (!dataSetName.equals(other.dataSetName)) {
			return false;
		}
		if (dataSetPurpose == null) {
			if (other.dataSetPurpose != null) {
				return false;
			}
		} else if (!dataSetPurpose.equals(other.dataSetPurpose)) {
			return false;
		}
		if (status != other.status) {
			return false;
		}
		return true;
	}

	/**
	 * Only these two values are accepted from the status property.
	 */
	public enum AggregateDataSetStatus {
		ACTIVE,
		INACTIVE
	}
}
