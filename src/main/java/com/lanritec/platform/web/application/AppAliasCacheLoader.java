/*
 * Queries Rule-Application instances for name, alias, constellation flag and DX API flag, and
 * returns each result row as a clipboard page. Both public fetches share one builder for the list
 * specification and one executor, which runs it on the current thread's database and reads every
 * row into a list before closing the result packager. Database failures surface as
 * RuntimeException, so callers get either a complete list or an exception.
 */
package com.lanritec.platform.web.application;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.inject.Inject;

public class AppAliasCacheLoader
{
    /** Version of the module **/
    private static final String VERSION               = ModuleVersion.register("$Id:$");
    private final LogHelper oLog = new LogHelper(AppAliasCacheLoader.class);
    private static final String APPLICATION = "APPLICATION";

    private final PRDataProviderForModules dataProvider;
    private final Supplier<PRThread> threadSupplier;
    /**
     * Read once from the data provider at construction; it decides whether queries request tenant
     * ids.
     */
    private final boolean isMultiTenant;
    private final ProjectionField[] selectFields;

    @Inject
    public AppAliasCacheLoader(PRDataProviderForModules dataprovider, Supplier<PRThread> threadSupplier)
    {
        this.threadSupplier = threadSupplier;
        this.dataProvider = dataprovider;
        this.isMultiTenant = dataprovider.isMultiTenantEnvironment();
        this.selectFields = new ProjectionField[]{NativeSQL.field(APPLICATION, "pyProductName", "pyProductName"),
                                                  NativeSQL.field(APPLICATION, "pyProductAlias", "pyProductAlias"),
                                                  isMultiTenant ? NativeSQL.field(APPLICATION, "pzTenantId", "pzTenantId") :
                                                  NativeSQL.literalField(APPLICATION, TenantIdentifier.oDefaultShared.getTenantName(), "pzTenantId", ColumnType.TEXT)
        };
    }

    public List<ClipboardPageAPI> fetchAppsWithAliases()
    {
        BasicListSpecification basicListSpecification = getBasicListSpecification();
        // In a multi-tenant environment the tenant qualifier is disabled and tenant ids are
        // fetched, so each page carries the tenant id the cache uses to file it; the cache files
        // any row with a blank tenant id under the shared tenant.
        if(isMultiTenant)
        {
            basicListSpecification.disableTenantQualifier();
            basicListSpecification.fetchTenantId();
        }
        return executeListSpecification(basicListSpecification);
    }

    private List<ClipboardPageAPI> executeListSpecification(BasicListSpecification basicListSpecification)
    {

        ResultIteratorResultPackager resultIteratorPackager = basicListSpecification.getResultIteratorPackager();
        try
        {
            ((EngineDatabase) this.threadSupplier.get().getDatabase()).list(basicListSpecification, resultIteratorPackager);
            // Reads all rows while the packager is still open; the finally block then closes it on
            // success and failure alike.
            return convertToClipboardPages(resultIteratorPackager.getResultIter());
        }
        catch (DatabaseException e)
        {
            throw new RuntimeException("Exception in fetching list of applications", e);
        } finally {
            try
            {
                // A failure while closing is only logged at debug level, so it cannot replace the
                // result or an exception already thrown.
                resultIteratorPackager.close();
            }
            catch (DatabaseException e)
            {
                oLog.debug("Exception in closing result packager", e);
            }
        }
    }

    private BasicListSpecification getBasicListSpecification()
    {
        BasicListSpecification basicListSpecification = null;
        try
        {
            basicListSpecification = dataProvider.ctorBasicListSpecification("Rule-Application", null, false, false, this.threadSupplier.get().getDatabase());
        }
        catch (BadClassDefinitionException e)
        {
            throw new RuntimeException("wrong class used", e);
        }
        // Besides the tenant id, these four properties are the only ones the cache reads from each
        // page.
        basicListSpecification.setOutputProperties(new String[]{"pyProductName", "pyProductAlias", "pyIsConstellationApp", "pxUseDXAPI"});
        basicListSpecification.setMaxResultCount(0);
        return basicListSpecification;
    }

    private List<ClipboardPageAPI> convertToClipboardPages(ResultPageIterator resultPageItr)
    {
        List<ClipboardPageAPI> records = new ArrayList<>();

        while (resultPageItr.hasNext()) {

            try
            {
                // An error on any row aborts the whole fetch, and no partial list is returned.
                records.add((ClipboardPageAPI)resultPageItr.next());
            }
            catch (DatabaseException e)
            {
                throw new RuntimeException("Exception while iterating over resultset", e);
            }
        }
        return records;
    }

    public List<ClipboardPageAPI> fetchAppAliasWithAppName(String appName)
    {
        // For 'MyApp' the pattern is 'RULE-APPLICATION MyApp %', which matches the instance key of
        // every version of that application.
        String appNameWithLikeQuery = "RULE-APPLICATION "+appName+" %";
        BasicListSpecification basicListSpecification = getBasicListSpecification();
        // Unlike the full load, tenant ids are requested here but the tenant qualifier is left as
        // built.
        if(isMultiTenant)
        {
            basicListSpecification.fetchTenantId();
        }
        basicListSpecification.addLikeCondition("pzInsKey", appNameWithLikeQuery);
        return executeListSpecification(basicListSpecification);
    }
}
