/*
 * Deletes database records of one class that match given lookup keys and reports only completion
 * through a DataObservable. Single-key and step-driven deletes both go through
 * deleteByMultipleKeys. There, DatabaseOperationsUtil chooses between two paths. One reads each
 * matching record with a browse operation and deletes it individually. The other issues a single
 * native DELETE whose WHERE clause is built from the keys and the class's property-to-column map.
 */
package com.lanritec.dsm.dnode.impl.dataset.database;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.data.LookupKeysDefinition;
import com.lanritec.dsm.dnode.api.dataset.operation.DeleteByKeysOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataset.database.features.NativeSQLFeature;
import com.lanritec.dsm.dnode.util.DatabaseAPIUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseDeleteByKeysOperation extends DeleteByKeysOperation {

	private static final Logger log = LoggerFactory
			.getLogger(DatabaseDeleteByKeysOperation.class);

	private final String className;

	/**
	 * A null className fails at once with a NullPointerException carrying the given message.
	 */
	public DatabaseDeleteByKeysOperation(final String className, final List<String> keyProperties) {
        super(keyProperties);
		Preconditions.checkNotNull(className,
				"ClassName must be specified");

		this.className = className;

	}

	@Override
	public DataObservable<Void> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage parameters) {
		// Any parameters page of another class is rejected with IllegalArgumentException; the keys
		// then come from its pyKeys property.
		Preconditions.checkArgument("Embed-DataSet-Operation-DeleteByKeys".equals(parameters.getClassName()));
		LookupKeys keys = LookupKeysDefinition.extractKeys(parameters.getProperty("pyKeys"),
				false);
		return deleteByKeys(keys);
	}

	@Override
	public DataObservable<Void> deleteByKeys(LookupKeys lookupKeys) {
		// A single key set is wrapped as a one-element list, so both entry points share the same
		// delete logic.
		return deleteByMultipleKeys(Collections.singletonList(lookupKeys));
	}

	@Override
	public DataObservable<Void> deleteByMultipleKeys(final Collection<LookupKeys> lookupKeys) {
		if (log.isDebugEnabled()) {
			log.debug("Will perform delete by keys operation for [{}]", lookupKeys);
		}
		Optional<NativeSQLFeature> feature = feature(NativeSQLFeature.class);
		// Without a NativeSQLFeature this is false, and the path then depends only on whether the
		// class is mapped to an external table.
		boolean forceBlob = feature.isPresent() && feature.get().forceExposedLogic();
		return DatabaseOperationsUtil.observableForDatabaseOperation(new DatabaseOperationsUtil.DatabaseOperationLogic<Void>() {
			@Override
			public void executeBlobLogic(PublicAPI tools, final DataSubscriber<Void> subscriber) {
				// Matching records stream in from a browse over the same class and key properties,
				// and each is deleted as it arrives; a DatabaseException becomes a DNodeException
				// naming the class.
				PublicAPI pegaTools = ThreadContainer.get().getPublicAPI();
				DatabaseBrowseByKeysOperation browse = new DatabaseBrowseByKeysOperation(className,
						getKeyProperties());
				browse.readByMultipleKeys(lookupKeys).subscribe(pegaTools, new DataSubscriber<ClipboardPage>(subscriber) {
					@Override
					public void onNext(PublicAPI tools, ClipboardPage element) {
						try {
							tools.getDatabase().delete(element, false);
						} catch (DatabaseException e) {
							throw new DNodeException(e, "Could not delete record of class [%s]", className);
						}
					}

					@Override
					public void onCompleted(PublicAPI tools) {
						// Completion is forwarded to the wrapped downstream subscriber before the
						// log line.
						super.onCompleted(tools);
						log.debug("Finished database delete by keys operation");
					}
				});
			}

			@Override
			public void executeExposedLogic(PublicAPI tools, DataSubscriber<Void> subscriber) {
				// One DELETE statement covers all lookup keys, so no record is read or emitted; a
				// builder failure is wrapped in a DNodeException naming the class.
				NativeSQLBuilder deleteQuery;
				try {
					deleteQuery = (NativeSQLBuilder) PREngineProvider.getData().getNativeSQLBuilder()
							.deleteFromClass(className);
				} catch (RuleSaveNotSupportedException e) {
					throw new DNodeException(e, "Could not create delete query for class %s", className);
				}
				deleteQuery = DatabaseAPIUtils.setWhereConditions(deleteQuery,
						lookupKeys, DatabaseAPIUtils.getPropertyToColumnMap(tools, className));
				PREngineProvider.getData().executeNativeSQL(deleteQuery, tools.getThread());
			}
		}, className, forceBlob);
	}

}
