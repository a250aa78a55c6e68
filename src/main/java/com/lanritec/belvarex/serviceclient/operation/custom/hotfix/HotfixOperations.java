package com.lanritec.belvarex.serviceclient.operation.custom.hotfix;

/**
 * Hotfix Operations.
 * List of Hotfix Operations can be maintained here
 */
public enum HotfixOperations {
	
	INSTALL("install"),
	
	/**
	 * The name is matched ignoring case, so "generateddl" also selects this value.
	 */
	GENERATEDDL("generateDDL"),
	
	SCAN("scan"),
		
	COMMIT("commit"),
	
	ROLLBACK("rollback");
	
	private static final String VERSION = "$Id: HotfixOperations.java 173494 2016-02-01 05:17:53Z DevUserB $";
	
	private final String opName;

	/**
	 * Create the operation with its name
	 * 
	 * @param opName
	 */
	HotfixOperations(String opName) 
	{
		this.opName = opName;
	}
	
	public String getOpName() {
		return opName;
	}

	/**
	 * Get Custom Hotfix Operation
	 * 
	 * @param opName
	 * @return the operation whose name matches <code>opName</code>, ignoring case
	 */
	public static HotfixOperations getHotFixOperation(String opName) {
		for (HotfixOperations operation : HotfixOperations.values()) {
			// Matching ignores case; a null opName matches nothing and leads to the exception
			// below.
			if (operation.getOpName().equalsIgnoreCase(opName)) {
				return operation;
			}
		}
		// Unknown names fail immediately instead of returning null.
		throw new IllegalArgumentException("Invalid operation name: " + opName);
	}
}
