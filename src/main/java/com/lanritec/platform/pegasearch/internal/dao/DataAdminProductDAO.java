/*
 * Looks up the platform product record of class Data-Admin-Product through a single shared
 * instance. getSetting queries one named column of that record with native SQL and returns the
 * newest row's value, or an empty string if no row matches. getProductPage opens the whole record
 * as a clipboard page, keyed by class, product name and the running build's version, and returns
 * null when the open fails.
 */
package com.lanritec.platform.pegasearch.internal.dao;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

public class DataAdminProductDAO
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Created eagerly when the class loads, and the private constructor blocks other copies, so
   * get() always returns this one object.
   */
  private static final DataAdminProductDAO INSTANCE = new DataAdminProductDAO();
  private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.DataAdminProductDAO");

  private DataAdminProductDAO() {
  }

  public static DataAdminProductDAO get() {
    return INSTANCE;
  }

  public String getSetting(PRThread thread, String setting, PRDataProviderForModules dataProviderForModules) {
    String version = "";
    // Security checks are turned off for this query, and "A AND B" joins the two filters by their
    // labels. The orderBy index 2 points at the second selected field, pxUpdateDateTime, so DESC
    // puts the most recently updated record first.
    INativeSQLBuilder queryBuilder = ((NativeSQLBuilder)dataProviderForModules.getNativeSQLBuilder())
                                          .setSecurityEnabled(false)
                                          .select(NativeSQL.field("QP", setting, setting), NativeSQL.field("QP", "pxUpdateDateTime", "pxUpdateDateTime"))
                                          .from("Data-Admin-Product", "QP")
                                          .where(NativeSQL.filter("A", "QP.pxObjClass", OperatorType.EQ, "Data-Admin-Product", true), NativeSQL.filter("B", "QP.pxProductName", OperatorType.EQ, "BelvaRex Process Commander",true)).filterLogic ("A AND B")
                                        .orderBy(new SortType[]{ SortType.DESC }, 2);
    List<StringMap> results = dataProviderForModules.executeNativeSQL(queryBuilder, thread);
      // With no rows the method keeps and returns the empty string, never null from this path.
      if (!results.isEmpty()) {
        version = results.get(0).getString(setting);
      }
      return version;
  }

	public ClipboardPage getProductPage(PRThread aThread)
	{
		// piece together full product version string
		String displayVersion = BuildInfo.getDisplayVersion();
		String buildLabel = BuildInfo.getLabel();
		// The label is only trimmed for the check. Display version "8.1" with label "b12" gives
		// "8.1 b12", while a blank label gives "8.1" with no trailing space.
		String label = buildLabel.trim().length() > 0 ? " " + buildLabel : "";
		String sVersion = displayVersion + label;

		StringMap hsmKeys = HashStringMapFactory.acquire();
		hsmKeys.putString("pxObjClass", "Data-Admin-Product");
		hsmKeys.putString("pxProductName", "BelvaRex Process Commander");
		hsmKeys.putString("pxProductVersion", sVersion);

    ClipboardPage results = null;
		try
		{
			results = aThread.getDatabase().open(hsmKeys, false);
		}
		catch (DatabaseException dbEx)
		{
			// On this path results stays null, so callers must handle a null page.
			oLog.error("Error opening instances of class Data-Admin-Product " + dbEx);
		}
		finally
		{
			// The map goes back to the factory whether open succeeds or throws, so hsmKeys must
			// not be used after this point.
			HashStringMapFactory.release(hsmKeys);
		}

		return results;
	}
}
