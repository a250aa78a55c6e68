package com.lanritec.belvarex.data.internal.colpopulate.utils;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.colpopulate.job.ColPopulationJob;
import com.lanritec.belvarex.data.internal.colpopulate.sqlgen.IColPopulationSQL;
import com.lanritec.belvarex.data.internal.colpopulate.sqlgen.SQLColPopulationFactory;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.database.NotSupportedException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers for column population jobs: instance counts, index-resave checks, application
 * rulesets, named locks and the per-database SQL generator.
 */
public class ColPopulationUtils {
	private static final String VERSION = ModuleVersion.register("$Id: ColPopulationUtils.java 100135 2014-08-04 07:04:12Z DevUserA $");
	
	private static final LogHelper oLog = new LogHelper(ColPopulationUtils.class);
	
	
	/**
	 * Returns total Instances Count in a class
	 * 
	 * @param aClassName
	 * @param gThread
	 * @return
	 * @throws DatabaseException
	 */
	
	public static int getTotalInstanceCount(String aClassName, PRThread gThread) throws DatabaseException {
		return ((PegaAPI) gThread.getPublicAPI()).getColumnPopulationAPI().getInstancesCount(aClassName);
	}
	
	
	/**
	 * Determines whether the indexes need to be resaved for a job. This is the
	 * case when any of the job's properties lies inside a page group or page
	 * list. The job's ruleset list or access group is applied while checking
	 * and the original one is restored afterwards.
	 * 
	 * @param aJob
	 *            the column population job
	 * @param aThread
	 *            the requestor thread
	 * 
	 * @return true if the indexes have to be resaved
	 * 
	 * @exception ColumnPopulationException
	 */
	public static boolean resaveIndex(ColPopulationJob aJob, PRThread aThread) throws ColumnPopulationException {
		// The property set is read once here; an empty or null set short-circuits before the
		// requestor's authorization is touched.
		Set<String> properties;
		properties = aJob.getProperties();
		if (properties == null || properties.size() == 0) {
			return false;
		} else {
			// The current ruleset list and access group are captured before any change so the
			// finally block can put them back.
			List origRSL = ((IAuthorization) aThread.getAuthorization()).getRuleSets().toListOfStrings();
			int ind = 0;
			String strPageContext;
			String userAccessGroup = aJob.getAccessGroup();
			String batchReqAcsGrp = ((IAuthorization) aThread
					.getAuthorization()).getCurrentAccessGroup();
			try {
				// A job ruleset list takes precedence over the job access group; when both are
				// null the requestor's own context is used unchanged.
				if (aJob.getRuleSetList() != null) {
					((IAuthorization) aThread.getAuthorization())
							.alterRuleSetList(4, aJob.getRuleSetList());
				} else if (userAccessGroup != null) {
					((IAuthorization) aThread.getAuthorization())
							.replaceAccessGroup(aThread, userAccessGroup);
				}
				for (Iterator i = properties.iterator(); i.hasNext();) {
					String property = (String) i.next();

					// A leading dot is dropped so ".A.B" and "A.B" give the same page context "A".
					if (property.startsWith(".")) {
						property = property.substring(1);
					}
					// Only embedded properties are checked; for "Page.Sub.Prop" the context looked
					// up is "Page.Sub", the part before the last dot.
					if (property.indexOf(".") != -1) {
						ind = property.lastIndexOf(".");
						strPageContext = property.substring(0, ind);
						ImmutablePropertyInfo propertyInfo = aThread
								.getDictionary().getImmutablePropertyInfo(
										aJob.getClassName(), strPageContext);
						if (propertyInfo != null) {
							// Mode 'G' or 'L' on the enclosing property makes the method return
							// true at once; the finally block still restores the context.
							if ((propertyInfo.getMode() == 'G') || (propertyInfo.getMode() == 'L')) {
								return true;
							}
						}
					}
				}
			} catch (Exception e) {
				throw new ColumnPopulationException(
						"Exception while replacing the accessgroup to check if resaving indexes is required for column population job",
						e);
			} finally {
				// Restoration follows the same branch that was taken on entry; failures here are
				// swallowed so they never hide the result or the earlier exception.
				try {
					if (aJob.getRuleSetList() != null) {
						((IAuthorization) aThread.getAuthorization())
								.alterRuleSetList(4, origRSL);
					} else if (userAccessGroup != null) {
						((IAuthorization) aThread.getAuthorization())
								.replaceAccessGroup(aThread, batchReqAcsGrp);
					}
				} catch (Exception e) {
				}
			}
			return false;
		}
	}
	
	/**
	 * Returns the rulesets of the application identified by the given instance key.
	 * 
	 * @param appInsKey
	 * @param aThread
	 * @return
	 * @throws ColumnPopulationException
	 */
	public static List<String> getApplicationRuleSets(String appInsKey, PRThread aThread) throws ColumnPopulationException {
        // A null key or a missing application instance both give null rather than an empty list.
        if(appInsKey == null) {
        	return null;
        }
        List<String> ruleSetList = null;
        try {
            Database db = aThread.getDatabase();

            ClipboardPage appPage = db.open(appInsKey, false);
            if (appPage == null) {
            	return null;
            }
            List<String> appList = new ArrayList<String>();
            // The application is named as "productName:productVersion" from the opened page.
            String fullApp = appPage.getString("pyProductName") + ":" + appPage.getString("pyProductVersion");
            appList.add(fullApp);
            ruleSetList = db.getRulesetsFromApplication(appList, true, false);
        } catch (Exception e) {
        	throw new ColumnPopulationException("Failed to find Applicaiton for given Appplication Ins Handle: "+appInsKey,e);
        }
        return ruleSetList;
    }
	
	/**
	 * Tries to acquire the named lock, waiting between attempts.
	 * 
	 * @param aThread
	 * @param aLockName
	 * @return
	 */
	public static boolean acquireLock(PRThread aThread, String aLockName) {
		boolean gotLock = false;
		LockManager lm = (aThread.getDatabase()).getLockManager();
		// 360 attempts with a 5000 ms pause between failures comes to about 30 minutes of waiting
		// at most.
		int maxAttempts = 360;
		try {
			for (int i = 0; i < maxAttempts; ++i) {

				gotLock = lm.lock(aLockName, false);

				if (gotLock) {
					break;
				}

				Thread.sleep(5000);

			}
			// Both exhaustion and interruption end up logged rather than thrown, so callers must
			// check the returned flag.
			if (!gotLock)
				throw new DatabaseException("Failed to acquire Lock in "
						+ maxAttempts + " attempts");
		} catch (InterruptedException | DatabaseException e) {
			oLog.error("Failed to acquire Lock during Column Population for Lock Name :" + aLockName, e);
		}

		return gotLock;
	}
	
	/**
	 * Releases the named lock.
	 * 
	 * @param gThread
	 * @param aLockName
	 * @return
	 */
	public static boolean releaseLock(PRThread gThread, String aLockName) {
		LockManager lm = (gThread.getDatabase()).getLockManager();
		try {
			return lm.unlock(aLockName, false);
		}catch (DatabaseException e) {
			oLog.error("Failed to release Lock during Column Population for Lock Name :"+ aLockName, e);
			return false;
		}
	}
	
	/**
	 * Returns Database specific SQL Generator used for column population
	 * 
	 * @param aClassName
	 * @param aDatabase
	 * @return
	 * @throws ConfigurationException
	 * @throws DatabaseException
	 * @throws NotSupportedException
	 */
	public static IColPopulationSQL getSQLGenerator(String aClassName, EngineDatabase aDatabase) throws ConfigurationException, DatabaseException, NotSupportedException {
		
		// The SQL dialect follows the database that holds the class's base table, not the database
		// object passed in.
		DatabaseTable baseTable = PREngineProvider.getData().getClassMap().getTableName(aClassName, aDatabase);
		DatabaseInformationImpl dbInfo = (DatabaseInformationImpl)aDatabase.getDBInfo(baseTable.getDBName());
		DatabaseInformationImpl.DBType aDatabaseType = dbInfo.getDatabaseTypeAsEnum();
		return SQLColPopulationFactory.getSQLColPopulation(aDatabaseType);
	}

}
