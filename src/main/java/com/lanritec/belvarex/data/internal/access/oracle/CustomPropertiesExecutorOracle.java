package com.lanritec.belvarex.data.internal.access.oracle;

import com.lanritec.belvarex.data.internal.store.DatabaseCallableStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Oracle specific implementation of calling stored procedures to apply or clear the custom properties
 * 
 */
public class CustomPropertiesExecutorOracle
{
  // The version string for this module
  private static final String VERSION = ModuleVersion.register("$Id: CustomPropertiesExecutorOracle.java 194123 2016-05-24 05:26:49Z DevTwo $");

  private static final LogHelper oLog = new LogHelper(CustomPropertiesExecutorOracle.class);
  
  public static final String PROCEDURE_NAME = "sppr_update_custom_properties";
  private static final String CONTEXT_PROCEDURE = PROCEDURE_NAME + "(?,?,?)";
  private static final String DATA_TYPE = "VPD_PROPERTIES";
  /**
   * Passed as the procedure's third argument to select setting or clearing; the same procedure
   * serves both.
   */
  private static final int SET_CONTEXT = 0;
  private static final int CLEAR_CONTEXT = 1;

  /**
   * This function applies the custom properties by calling given procedure name with arguments.
   * 
   * @param aConnection - DatabaseConnectionImpl
   * @param aKeys - String[]
   * @param aValues - String[]
   * @param aDBInfo - DatabaseInformationImpl
   * @throws DatabaseException if the Procedure call fails.
   */
  public void applyCustomProperties( DatabaseConnectionImpl aConnection, String[] aKeys, String[] aValues,
      DatabaseInformationImpl aDBInfo ) throws DatabaseException
  {
    // The procedure is called in the default schema, so it must exist there.
    String applyQuery = generateProcedureWithSchemaQualifier(aDBInfo);
    try {
      executeProcedure(aConnection, applyQuery, aKeys, aValues, SET_CONTEXT, aDBInfo);
    } catch (SQLException e) {
      throw new DatabaseException(e, "Unable apply custom properties");
    }
  }

  /**
   * This function clears the custom properties by calling given procedure name with arguments.
   * 
   * @param aConnection - DatabaseConnectionImpl
   * @param aKeys - String[]
   * @param aValues - String[]
   * @param aDBInfo - DatabaseInformationImpl
   * @throws DatabaseException if the Procedure call fails.
   */
  public void clearCustomProperties( DatabaseConnectionImpl aConnection, String[] aKeys, String[] aValues,
      DatabaseInformationImpl aDBInfo ) throws DatabaseException
  {
    String clearQuery = generateProcedureWithSchemaQualifier(aDBInfo);
    try {
      executeProcedure(aConnection, clearQuery, aKeys, aValues, CLEAR_CONTEXT, aDBInfo);
    } catch (SQLException e) {
      throw new DatabaseException(e, "Unable clear custom properties");
    }
  }

  // This method executes the procedure. If procedure execution fails , it is upto invoking method to decide
  private void executeProcedure( DatabaseConnectionImpl aConnection, String aQuery, String[] aKeys, String[] aValues,
      int isCleanup, DatabaseInformationImpl aDBInfo ) throws SQLException
  {
    // The statement is closed in finally whatever happens below.
    DatabaseCallableStatement callbleStatement = aConnection.prepareCall(aQuery, null, null);
    try {
      // Oracle driver classes are reached by reflection so this class loads without the driver on
      // the compile path; a missing driver surfaces as a runtime exception, not a SQLException.
      Class<?> arrayDescriptorClass = Class.forName("oracle.sql.ArrayDescriptor");
      Method createDescriptorMethod = arrayDescriptorClass.getDeclaredMethod("createDescriptor", new Class<?>[]{
        String.class,
        Connection.class
      });
      Connection rawConnection = aConnection.getRawConnection();
      Class<?> arrayConnection = Class.forName("oracle.jdbc.OracleConnection");
      // The array descriptor needs the driver's own connection type, so a pooled or wrapped
      // connection must be unwrappable to it.
      if(!rawConnection.isWrapperFor(arrayConnection)){
        throw new PRRuntimeException("Unbale to prepare oracle.sql.ARRAY for passing custom properties. DataBaseConnection is not derived from  oracle.jdbc.OracleConnection");
      }
      Object unwrap = rawConnection.unwrap(arrayConnection);
      // The collection type is looked up as schema.VPD_PROPERTIES, in the same schema as the
      // procedure.
      Object arrayDescriptor = createDescriptorMethod.invoke(null, aDBInfo.getDefaultSchema() + "." + DATA_TYPE, unwrap);
      Class<?> arrayClass = Class.forName("oracle.sql.ARRAY");
      Constructor<?> declaredConstructor = arrayClass.getDeclaredConstructor(new Class<?>[]{
        arrayDescriptorClass,
        Connection.class,
        Object.class
      });
      // Keys and values go as two parallel arrays of the same type; the procedure pairs them by
      // position, so both arrays should have equal length.
      Object keys = declaredConstructor.newInstance(arrayDescriptor, unwrap, aKeys);
      Object values = declaredConstructor.newInstance(arrayDescriptor, unwrap, aValues);

      callbleStatement.setArray(1, (Array) keys);
      callbleStatement.setArray(2, (Array) values);
      callbleStatement.setInt(3, isCleanup);
      callbleStatement.execute();
    } catch (ClassNotFoundException e) {
      throw new PRRuntimeException(e);
    } catch (NoSuchMethodException e) {
      throw new PRRuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new PRRuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new PRRuntimeException(e);
    } catch (InstantiationException e) {
      throw new PRRuntimeException(e);
    }
    finally{
      try {
        if ( callbleStatement != null ) {
          callbleStatement.close();
        }
      } catch (SQLException e) {
        // A close failure is only logged so it cannot hide an exception from the call itself.
        oLog.error("Unable to close statement while applying or clearing Custom Properties  " + e.getMessage(), e);
      }
    }
  }

  // Generates the procedure to call with Schema qualifier
  private String generateProcedureWithSchemaQualifier( DatabaseInformationImpl aDBInfo )
  {
    // Produces JDBC call escape syntax, for example "{ CALL
    // app.sppr_update_custom_properties(?,?,?) }".
    return "{ CALL " + aDBInfo.getDefaultSchema() + "." + CONTEXT_PROCEDURE + " }";
  } 
}
