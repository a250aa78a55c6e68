/*
 * Maps a HotfixOperations value to its IHotfixOperation implementation and passes the same
 * parameter map to each. Every call builds a new instance.
 */
package com.lanritec.belvarex.serviceclient.operation.custom.hotfix;

import java.util.Map;

/**
 *  Custom Hot-Fix Operation Factory
 *
 */
public class HotfixOperationFactory {
	
	private static final String VERSION = "$Id: HotfixOperationFactory.java 173494 2016-02-01 05:17:53Z DevUserB $";	

    public static IHotfixOperation getOperation(HotfixOperations operation, Map<String, String> hotfixParameters) {
    	
    	// Identity comparison is reliable for enum constants; a null operation matches none of
    	// these branches.
    	if (operation == HotfixOperations.INSTALL) {
    		return new HotfixInstallOperation(hotfixParameters);
    		
    	} else if (operation == HotfixOperations.GENERATEDDL) {
    		return new HotfixGenerateDDLOperation(hotfixParameters);

       	} else if (operation == HotfixOperations.SCAN) {
       		return new HotfixScanOperation(hotfixParameters);

       	} else if (operation == HotfixOperations.COMMIT) {
       		return new HotfixCommitOperation(hotfixParameters);

       	} else if (operation == HotfixOperations.ROLLBACK) {
       		return new HotfixRollbackOperation(hotfixParameters);
    		
       	} else {
    		// All five enum constants are handled above, so only a null operation reaches this
    		// throw, and its message then begins with null.
    		throw new UnsupportedOperationException(operation + " Not Supported");
    	}
    }
}
