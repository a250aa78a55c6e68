/*
 * Base for virtual table queries: it holds the result collector, configuration, table locator and
 * cross-tenant flag shared with subclasses. process walks a row accessor, passing each row to the
 * listeners in the order they were added and then to the collector. In cross-tenant mode, each
 * row's tenant hash is resolved, and the tenant name is set on the requestor while that row is
 * handled, then reset to "shared". A row that fails is logged and skipped, and the loop goes on
 * with the next row.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDatabaseRowAccessor;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractVirtualTableQueryProcessor<I extends VirtualTableDatabaseRowAccessor, T> {

	private static final String VERSION = ModuleVersion.register("$Id: AbstractVirtualTableQueryProcessor.java 116106 2014-12-10 15:31:57Z RobinSample $");
	static final LogHelper oLog = new LogHelper(AbstractVirtualTableQueryProcessor.class);

	private List<CacheQueryListener<I>> mListeners;
	
	protected ResultCollector<I, T> mCollector;
	protected final VirtualTableDbTableLocator mTableLocator;
	protected final VirtualTableConfig mConfig;

	protected final boolean mCrossTenant;

	protected AbstractVirtualTableQueryProcessor(boolean aCrossTenant, ResultCollector aCollector, VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator) {
		// Cross-tenant mode needs both the request and multi-tenancy: aCrossTenant true with
		// multi-tenancy disabled gives false, so process never changes the requestor's tenant.
		mCrossTenant = aCrossTenant && aConfig.isMultiTenantEnabled();
		mCollector = aCollector;
		mConfig = aConfig;
		mTableLocator = aTableLocator;
	}
	
	/**
	 * Adds a listener to this query that will check 
	 * each row from the virtual table.
	 */
	public void addListener(CacheQueryListener<I> aListener) {
		// The list is created on first use; a null list means no listeners, and process checks for
		// that.
		if (mListeners == null) {
			mListeners = new ArrayList<>();
		}
		mListeners.add(aListener);
	}
	
	/**
	 * Subclasses must implement this method
	 * @return a collected value of type T from the row accessor.
	 */
	abstract public T query(IPRThread aThread);
	
	protected final void process(IPRThread aThread, I aAccessor, String aRuleTableName) throws SQLException {
		IPRRequestor requestor = aThread.getRequestor();
		while (aAccessor.next()) {
			try {
				// If we're doing a cross-tenant search, set the row's tenant on the requestor
				if (mCrossTenant) {
					String tenantId = aAccessor.getTenantId();
					ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(tenantId);
					if (tenantInfo == null) {
						oLog.info("Skipping row from " + aRuleTableName + " because the tenant id '" + tenantId + "' is not recognized", new Throwable());
						// continue still runs the finally block, so a skipped row also resets the
						// tenant to "shared".
						continue;
					} else {
						String tenantName = tenantInfo.getTenantName();
						// With a null name, the requestor keeps its current tenant name for this
						// row.
						if (tenantName != null) {
							requestor.setTenantName(tenantName);
						}
					}
				}
				
				if (mListeners != null) {
					for (int i = 0; i < mListeners.size(); i++) {
						mListeners.get(i).notify(aAccessor, aRuleTableName);
					}
				}
				// The collector receives the row only after every listener has been notified
				// without throwing.
				mCollector.add(aAccessor);

			} catch (Exception e) {
				// A failure in getTenantId, a listener or the collector drops only this row; later
				// listeners are not notified for it.
				oLog.warnForced("Unable to process row from " + aRuleTableName + ". Rules stored in this table may not be executable.", e);
			} finally {
				// Make sure to clean up the tenant on the requestor
				if (mCrossTenant) {
					// Runs after every row in cross-tenant mode, so no row's tenant stays set on
					// the requestor for the next row.
					requestor.setTenantName("shared");
				}
			}
		}
	}
}
