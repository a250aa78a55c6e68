/*
 * Job input for a virtual table management operation. The constructor fixes the operation value,
 * taken from the VTableMgmt type of IVirtualTableManagementAPI. Object class, instance id and node
 * id are optional, filled through setters after construction, and stay null when not set.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IVirtualTableManagementAPI;

public class VirtualTableJobInput extends SystemOperationsJobInput {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final long serialVersionUID = 3543056938583552676L;

	private IVirtualTableManagementAPI.VTableMgmt operationName;
	private String pxObjClass;
	private String pxInsId;
	private String nodeId;

	public VirtualTableJobInput(
			IVirtualTableManagementAPI.VTableMgmt operationName) {
		this.operationName = operationName;
	}

	/**
	 * @return the operation
	 */
	public IVirtualTableManagementAPI.VTableMgmt getRuleCacheOperation() {
		// Returns the operation value given to the constructor.
		return operationName;
	}

	/**
	 * @return the Obj Class Name
	 */

	public String getObjClass() {
		return pxObjClass;
	}

	public String getInsId() {
		return pxInsId;
	}

	public String getNodeId() {
		return nodeId;
	}

	/**
	 * @param aObjClass the Obj Class Name
	 */

	public void setObjClass(String aObjClass) {
		pxObjClass = aObjClass;
	}

	public void setInsId(String aInsId) {
		pxInsId = aInsId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

}
