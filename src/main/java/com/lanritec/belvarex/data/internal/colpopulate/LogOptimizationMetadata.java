/*
 * Records in the change log each property that a completed column-population job optimized,
 * together with the class and page context it belongs to. log returns at once unless the job is
 * COMPLETE and metadata logging is not skipped. Otherwise it switches the thread's rule set list
 * or access group to the job's, runs processAndLogProperties, and switches back in finally.
 * processAndLogProperties splits each dotted property path into page context and leaf name,
 * resolving the context's class through the dictionary.
 */
package com.lanritec.belvarex.data.internal.colpopulate;

import com.lanritec.belvarex.data.external.access.ColPopulationConstants;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.ChangeLogImpl;
import com.lanritec.belvarex.data.internal.colpopulate.job.ColPopulationJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Log optimization metadata : 1.Entity information 2.Instance
 *         information 3. Property information
 */
public class LogOptimizationMetadata {

    private static final String VERSION = ModuleVersion
            .register("$Id: LogOptimizationMetadata.java 43852 2013-01-16 19:02:17Z DevFour $"); //$NON-NLS-1$

    private final static LogHelper oLog = new LogHelper(LogOptimizationMetadata.class);

    public static void log(final ColPopulationJob aJob, final PRThread aThread) throws ColumnPopulationException {
        if (aJob.getSkipMetadataLogging()) {
            return;
        }

        if (!ColPopulationConstants.JobStatus.COMPLETE.getValue().equals(aJob.getStatus())) {
            return;
        }

        // The originals are captured before any change so that finally can restore them; the job's
        // rule set list takes precedence over its access group, and with neither set the thread's
        // authorization is not touched.
        List origRSL = ((IAuthorization) aThread.getAuthorization()).getRuleSets().toListOfStrings();
        String userAccessGroup = aJob.getAccessGroup(); // save off the access group defined in the job

        String batchReqAcsGrp = ((IAuthorization) aThread.getAuthorization()).getCurrentAccessGroup();
        try {
            if (aJob.getRuleSetList() != null) {
                ((IAuthorization) aThread.getAuthorization()).alterRuleSetList(4,
                        aJob.getRuleSetList());
            }
            // or did the user pick an accessgroup
            else if (userAccessGroup != null) {
                ((IAuthorization) aThread.getAuthorization()).replaceAccessGroup(aThread, userAccessGroup);
            }

            processAndLogProperties(aJob, aThread);

        } catch (BadRulesetException | InvalidLocaleException | InvalidConfigurationException e) {
            throw new ColumnPopulationException(
                    "Exception while replacing AccessGroup information during Column Population MetaData logging.", e);

        } catch (DatabaseException e) {
            throw new ColumnPopulationException(
                    "DatabaseException while getting the list of exposed properties "
                            + "for the given class to log optimization details " + aJob.getClassName(), e);
        } catch (Exception e) {
            throw new ColumnPopulationException("Exception during Column Population MetaData logging.", e);
        } finally {
            // We want to ensure that the RSList is restored so that subsequent actions on the pthreadimpl
            // will still work!
            try {
                // Restores along the same branch taken above; errors while restoring are
                // discarded, so they cannot replace an exception already leaving the try.
                if (aJob.getRuleSetList() != null) {
                    ((IAuthorization) aThread.getAuthorization()).alterRuleSetList(4,
                            origRSL);
                } else if (userAccessGroup != null) {
                    ((IAuthorization) aThread.getAuthorization()).replaceAccessGroup(aThread, batchReqAcsGrp);
                }
            } catch (Exception e) {
            }
        }

    }

    private static void processAndLogProperties(final ColPopulationJob aJob, final PRThread aThread)
            throws DatabaseException {
        String strPageContext = null;
        String propertyClass = null;
        String optimizedContext = null;
        int ind = 0;
        List<String> exposedProperties = null;
        // The job's own property set takes precedence; without one, every exposed property of the
        // job class is logged.
        if (aJob.getProperties() != null) {
            exposedProperties = new ArrayList<String>(aJob.getProperties());
        } else {
            exposedProperties = ((EngineDatabase) aThread.getDatabase()).getAllExposedProperties(aJob.getClassName(),
                    true);
        }

        // log the optimization of each property
        for (String property : exposedProperties) {
            // A leading dot is dropped first, so ".Address.City" becomes "Address.City";
            // lastIndexOf then gives 7, making Address the page context, City the property and
            // "<job class>.Address" the optimized context.
            if (property.startsWith(".")) {
                property = property.substring(1);
            }

            if (property.indexOf(".") != -1) {
                ind = property.lastIndexOf(".");
                // When the only remaining dot is at index 0, this branch is skipped: propertyClass
                // and optimizedContext keep the previous entry's values (null on the first entry),
                // and property is logged unchanged.
                if (ind > 0) { // Some property may start with . it is Internal
                    // property.
                    strPageContext = property.substring(0, ind);
                    // Parentheses are removed before the dictionary lookup, so a context "Items()"
                    // is resolved as "Items".
                    propertyClass = aThread.getDictionary().getClassName(aJob.getClassName(),
                            strPageContext.replace("()", ""));
                    property = property.substring(ind + 1);
                    optimizedContext = aJob.getClassName() + "." + strPageContext;
                }
            } else {
                // A top-level property uses the job class as both its class and its optimized
                // context.
                propertyClass = aJob.getClassName();
                optimizedContext = aJob.getClassName();
            }

            // Writes one change-log entry per property, with OPTIMIZATION as the change source.
            ChangeLogImpl.getInstance().logPropertyOptimization(propertyClass, property, optimizedContext,
                    ChangeLogConstants.changeSource.OPTIMIZATION.getValue());
        }
    }

}
