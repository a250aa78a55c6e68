/*
 * Chooses an Executor for a DDL wrapper's statement on the given connection: the wrapper's
 * prepared-statement flag picks a ProcedureExecutor, which also gets the wrapper's inserts,
 * otherwise a GenericExecutor.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;

public class ExecutorFactory {
  private static final String VERSION = ModuleVersion.register("$Id: ExecutorFactory.java 191442 2016-05-06 13:18:56Z jdoe $");

  public static Executor getExecutor(IDDLExecutionWrapper aDDLWrapper, DatabaseConnectionImpl aDBConnection) {
    Executor executor = null;
    
    // When this flag is false, the wrapper's inserts are never read or passed on.
    if (aDDLWrapper.usePreparedStatement()) {
      executor = new ProcedureExecutor(aDDLWrapper.getStatement(), aDBConnection, aDDLWrapper.getInserts());
    } else {
      executor = new GenericExecutor(aDDLWrapper.getStatement(), aDBConnection);
    }
    
    return executor;
  }
}
