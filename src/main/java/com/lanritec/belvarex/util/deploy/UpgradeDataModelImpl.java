package com.lanritec.belvarex.util.deploy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Looks up the installed product and release using the given connection and schema names. Errors
 * are logged or swallowed and reported as null, never thrown.
 */
public class UpgradeDataModelImpl implements UpgradeDataModel {

  public static final String VERSION = "$Id: UpgradeDataModelImpl.java 186372 2016-04-07 18:31:10Z JordanBlake $";
  
  /** java.util.logging logger writing INFO records to standard output */
  public static final Logger oLog = initializeLogger();
  // Constants
  private static final String PRODUCT_TABLE = "pr_data_admin_product";
  private static final String ADMIN_TABLE = "pr_data_admin";

  private final Connection mConn;

  private final String mRulesSchema;

  private final String mDataSchema;

  public UpgradeDataModelImpl(Connection conn, String rulesSchema,
      String dataSchema) {
    mConn = conn;
    mRulesSchema = rulesSchema;
    mDataSchema = dataSchema;
  }

  /**
   * @see com.lanritec.belvarex.util.deploy.UpgradeDataModel#getLatestProduct()
   */
  @Override
  public DataAdminProduct getLatestProduct() {
    return getLatestProduct(null);
  }

  /**
   * @param buildToFind
   *            if not null then presence in product table is sufficient
   * @see com.lanritec.belvarex.util.deploy.UpgradeDataModel#getLatestProduct(java.lang.String)
   * @return DataAdminProduct null if can't find product object
   */
  @Override
  public DataAdminProduct getLatestProduct(String buildToFind) {
    // First check the product table
    DataAdminProduct prod = queryTableForProduct(PRODUCT_TABLE, mRulesSchema,
        buildToFind);

    if (prod == null) {
      /*
       * Not found in the product table... look in the data schema table
       */
      prod = queryTableForProduct(ADMIN_TABLE, mDataSchema, buildToFind);
    }

    return prod;
  }

  private DataAdminProduct queryTableForProduct(String tableName,
      String schema, String buildName) {

    String query = buildQueryForProduct(tableName, schema, buildName);
    // The parameter is bound only when buildQueryForProduct added "pyName = ?"; both checks must
    // use the same non-null, non-empty test, or the placeholder count will not match.
    try (PreparedStatement stmt = mConn.prepareStatement(query);) {
      if (buildName != null && !"".equals(buildName)) {
        stmt.setString(1, buildName);
      }
      try (ResultSet rs = stmt.executeQuery();) {
        // Rows are ordered newest first, so the first row is the current product. The remaining
        // rows are only logged.
        if (rs.next()) {
          // Found the current build name.
          DataAdminProduct prod = new DataAdminProductImpl(rs.getString(1),
              rs.getString(2), rs.getString(3));
          oLog.info("Installed Product Versions: ");
          oLog.info(prod + " (current version)");
          // Collect and report all previous versions from this product table
          while (rs.next()) {
            DataAdminProduct prev = new DataAdminProductImpl(rs.getString(1),
                rs.getString(2), rs.getString(3));
            oLog.info(prev.toString());
          }
          return prod;
        }
      }
    } catch (SQLException ex) {
      return null;
    }

    return null;
  }

  /**
   * NOTE: product code is hardcoded for BelvaRex Process Commander. This
   * implementation may not successfully find the upgrade versions on other
   * products using this PR Platform code line.
   * 
   * @param tableName
   * @param schema
   * @param buildName
   * @return See DataAdminProduct impl for column descriptions
   */
  private String buildQueryForProduct(String tableName, String schema,
      String buildName) {
    StringBuilder sb = new StringBuilder();
    // Column order must match the getString(1..3) reads in queryTableForProduct. The quoted
    // aliases keep the column names' mixed case.
    sb.append("SELECT pxInsName AS \"pxInsName\", pySetting AS \"pySetting\", pyName \"pyName\"")
        .append(" FROM ").append(schema).append(".").append(tableName)
        .append(" WHERE pxObjClass = 'Data-Admin-Product'")
        .append(" AND pxProductName = 'BelvaRex Process Commander'");
    if (buildName != null && !"".equals(buildName)) {
      sb.append(" AND pyName = ?");
    }
    sb.append(" ORDER BY pxCreateDateTime DESC");
    return sb.toString();
  }

	@Override
	public String getReleaseStringFromRuleSet() {
		//first see if the ruleset table is accessible and has accessible ruleset version rules
		String result = getHighestVersionFromRulesetTable();
		if (result == null)
		{
			//now try pr4_rules, if that doesn't work then give up
			result = getHighestVersionFromRuleTable();
		}
		return result;
	}

	/**
	 * The versions are sorted as strings, so this is correct only for fixed-width IDs like
	 * "05-04-90". Returns null when there are no rows or the query fails.
	 */
	private String getHighestVersionFromRulesetTable() {
		String sqlQuery = new StringBuilder("SELECT PYRULESETVERSIONID FROM ")
		.append(mRulesSchema).append(".PR4_RULE_RULESET ")
		.append("WHERE PXOBJCLASS='Rule-RuleSet-Version' AND PYRULESETNAME='Pega-RULES' ")
		.append("ORDER BY PYRULESETVERSIONID DESC").toString();
		Statement stmt = null;
		ResultSet rs = null;
		String version = null;
		try
		{
			stmt = mConn.createStatement();
			rs = stmt.executeQuery(sqlQuery);
			if (rs.next())
			{
				version = rs.getString(1);
			}
			else
			{
				version = null;
			}
		}
		catch (SQLException e) {
			//ruleset table not usable; the caller falls back to the rule table
			version = null;
		}
		finally {
			JDBCUtils.close(rs);
			JDBCUtils.close(stmt);
		}
		return version;
	}

	private String getHighestVersionFromRuleTable() {
		String sqlQuery = new StringBuilder("SELECT PXINSNAME FROM ")
		.append(mRulesSchema).append(".PR4_RULE ")
		.append("WHERE PXOBJCLASS='Rule-RuleSet-Version' AND PYRULESETNAME='Pega-RULES' ")
		.append("ORDER BY PXINSNAME DESC").toString();
		String version = null;
		try (Statement stmt = mConn.createStatement();) {
			try (ResultSet rs = stmt.executeQuery(sqlQuery);){
				while (rs.next())
				{
					String insName = rs.getString(1);
					// Keeps the text after the first '!'. With no '!', indexOf returns -1 and the
					// whole name is kept.
					version = insName.substring(insName.indexOf('!') + 1, insName.length());
					// Rows come in descending order, so the first version other than these two is
					// the highest one left. If every row is one of them, the result is null.
					if (! ("05-04-90".equals(version) || "05-04-06".equals(version)))
					{
						//these versions are skipped
						return version;
					}
				}
				return null;
			}
		} catch (SQLException e) {
			//rule table not usable either; give up
			return null;
		}
	}

	private static Logger initializeLogger() {
	    Logger thisLogger = Logger.getLogger(UpgradeDataModelImpl.class.getSimpleName());
	    
	    // Create a Handler (StreamHandler) that will write to system output stream: 
	    Formatter frmt = new SimpleFormatter();
        // The handler is attached to System.out, so it adds no close of its own.
        StreamHandler sh = new StreamHandler(System.out, frmt);
        
        // Specify a Filter for the Handler that returns
        // true for a LogRecord only if its level is INFO
        sh.setFilter(new Filter() {  
            @Override  
            public boolean isLoggable(LogRecord record) {  
                // Only records at exactly INFO pass. Higher levels such as WARNING and SEVERE are
                // dropped by this handler.
                if(record.getLevel().intValue() == Level.INFO.intValue())
                {
                    return true;  
                }
              return false; 
            }  
        });  
        
        // Add the new Handler. Remove the parent Handler.
        thisLogger.addHandler(sh);
        // Parent handlers are turned off so INFO lines are not also printed by the root console
        // handler.
        thisLogger.setUseParentHandlers(false);
	    return thisLogger;
	}
}
