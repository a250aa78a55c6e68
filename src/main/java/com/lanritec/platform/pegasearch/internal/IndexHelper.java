/*
 * Answers questions about the search index for the platform: which index type a class belongs to,
 * its index name, how conflicting property definitions are described, the JWT auth header, the
 * index prefix, and the size of a queue processor's backlog. Most methods hand off to injected
 * collaborators: IndexAdminHelper, IndexExecutorDBHelper, SearchContentResolver, JWTAccess,
 * IndexNamePrefixProvider and a queue-operations provider. getIndexType borrows a session thread
 * when the current thread has none and always returns it in a finally block. getIndexDetails
 * builds on getIndexType, and lookups that need a thread take it from ThreadContainer through
 * getPRThread.
 */
package com.lanritec.platform.pegasearch.internal;

import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.ConflictingPropertyInfo;
import com.lanritec.belvarex.priv.search.nextgen.ConflictingPropertyType;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManagementOperations;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.indexer.internal.IndexExecutorDBHelper;
import com.lanritec.platform.pegasearch.internal.dao.DataAdminProductDAO;
import com.lanritec.platform.pegasearch.searcher.internal.resolve.SearchContentResolver;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchInitlizationUtils;
import com.lanritec.platform.search.index.name.prefix.IndexNamePrefixProvider;
import com.lanritec.platform.securitycore.JWTAccess;
import com.lanritec.platform.securitycore.JWTAccessException;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Provider;

public class IndexHelper implements IndexHelperAPI {
    /**
     * Registers the file's id string with ModuleVersion when the class loads. Nothing else in this
     * class reads the value.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private PRSessionProviderForModules sessionProvider;
    private IndexAdminHelper indexAdminHelper;
    private IndexExecutorDBHelper dbHelper;
    private SearchContentResolver searchContentResolver;
    private final JWTAccess jwtAccess;
    /**
     * A Provider is held instead of the operations object itself, so the object is fetched again
     * on each queue call rather than once at construction.
     */
    private Provider<QueueProcessorManagementOperations> qOperations;
    private IndexNamePrefixProvider indexNamePrefixProvider;

    @Inject
    public IndexHelper(PRSessionProviderForModules sessionProvider, IndexAdminHelper indexAdminHelper, IndexExecutorDBHelper dbHelper,
                       JWTAccess jwtAccess, SearchContentResolver searchContentResolver, Provider<QueueProcessorManagementOperations> qOperations,
                       IndexNamePrefixProvider indexNamePrefixProvider) {
        this.sessionProvider = sessionProvider;
        this.indexAdminHelper = indexAdminHelper;
        this.dbHelper = dbHelper;
        this.jwtAccess = jwtAccess;
        this.searchContentResolver=searchContentResolver;
        this.qOperations = qOperations;
        this.indexNamePrefixProvider = indexNamePrefixProvider;
    }

    @Override
    public IndexType getIndexType(String instanceClass) {
        PRThread thread = getPRThread();
        PRThread borrowedThread = null;

        if (thread == null) {
            borrowedThread = sessionProvider.borrowThread(null);
            thread = borrowedThread;
        }

        IndexType indexType = null;

        try {
            Dictionary dictionary = thread.getDictionary();

            // The checks run in order and the first ancestor match wins. A class under none of
            // Rule-, Work- or Data- leaves indexType null, and null is returned.
            if (dictionary.getClassInfo("Rule-").isAncestorOf(instanceClass)) {
                indexType = IndexType.RULE;
            } else if (dictionary.getClassInfo("Work-").isAncestorOf(instanceClass)) {
                indexType = IndexType.WORK;
            } else if (dictionary.getClassInfo("Data-").isAncestorOf(instanceClass)) {
                indexType = IndexType.DATA;
            }
        } finally {
            // Return only a thread this method borrowed; returning the caller's own thread would take
            // it away from the caller. This runs even when the dictionary lookup throws.
            if (borrowedThread != null) {
                sessionProvider.returnThread(borrowedThread);
            }
        }

        return indexType;
    }

    @Override
    public boolean isUpgrade(PRThread thread) {
        // Both upgrade checks pass the given thread and the DAO from getDataAdminProductDAO to
        // SearchInitlizationUtils, which makes the decision.
        return SearchInitlizationUtils.isUpgradeFrom716AndBelow(thread, getDataAdminProductDAO());
    }

    @Override
    public boolean isUpgradeFrom717OrHigher(PRThread thread) {
        return SearchInitlizationUtils.isUpgradeFrom717OrHigher(thread, getDataAdminProductDAO());
    }

    /**
     * This method and getPRThread are package-private and non-final, so a subclass in this package
     * can replace the static DAO and thread lookups.
     */
    DataAdminProductDAO getDataAdminProductDAO() {
        return DataAdminProductDAO.get();
    }

    PRThread getPRThread() {
        return ThreadContainer.get();
    }

    @Override
    public String getConflictingPropertiesInfo(String className) {
        Multimap<String, ConflictingPropertyInfo> conflictsMap = indexAdminHelper.getListOfConflictingPropertiesInSystem(className);

        if (conflictsMap.isEmpty()) {
            return null;
        }

        StringBuilder message = new StringBuilder("Conflicting type definitions found for one or more properties: \n");

        for (String propertyName : conflictsMap.keySet()) {
            message.append(String.format("Property name %s has one or more conflicting type definitions in : ", propertyName));

            // Computed once per property, before its entries are appended, because the format of
            // every non-scalar entry depends on the mix across all of that property's definitions.
            boolean isCompositeConflict = isCompositeConflict(conflictsMap.get(propertyName));

            for (ConflictingPropertyInfo pro : conflictsMap.get(propertyName)) {
                if (IndexAdminUtils.getConflictingPropertyType(pro.getPropertyMode()) == ConflictingPropertyType.SCALAR) {
                    message.append(pro.getAppliesToClass() + " (" + pro.getPropertyType() + "), ");
                } else {
                    if (isCompositeConflict) {
                        message.append(pro.getAppliesToClass() + " (" + pro.getPropertyMode() + "), ");
                    } else if (!StringUtils.isBlank(pro.getPropertyPath())) {
                        message.append(pro.getAppliesToClass() + " (" + pro.getPropertyPath() + "), ");
                    } else {
                        message.append(pro.getAppliesToClass() + " (" + pro.getPageClass() + "), ");
                    }
                }
            }

            message.append("\n");
        }

        // Finds the last comma anywhere in the message. That is the separator after the final
        // entry of the last property, so only that one separator is removed, while earlier
        // property lines keep their trailing ", ".
        int rightMostIndex = message.lastIndexOf(",");

        if (rightMostIndex != -1) {
            message.replace(rightMostIndex, rightMostIndex + 1, "");
        }

        return message.toString();
    }

    /**
     * Returns true only when the collection holds at least one scalar definition and at least one
     * non-scalar definition. An empty collection returns false.
     */
    private boolean isCompositeConflict(Collection<ConflictingPropertyInfo> collection) {
        boolean hasScalarType = false;
        boolean hasEmbeddedType = false;

        for (ConflictingPropertyInfo prop : collection) {
            if (IndexAdminUtils.getConflictingPropertyType(prop.getPropertyMode()) == ConflictingPropertyType.SCALAR) {
                hasScalarType = true;
            } else {
                hasEmbeddedType = true;
            }
        }

        if (hasScalarType && hasEmbeddedType) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public ClipboardPage getClassesMappedToIndex(String indexName,String pageName){
        return dbHelper.getClassesMappedToIndex(indexName,null,pageName,getPRThread());
    }

    @Override
    public boolean isClassMappedToIndex(String className, String indexName) {
        return dbHelper.isClassMappedToIndex(className, indexName, getPRThread());
    }

    @Override
    public IndexDetails getIndexDetails(String instanceClass) {
        IndexType type = getIndexType(instanceClass);

        if (type == null) {
            return null;
        }

        String extractedIndexName = indexAdminHelper.getIndexName(instanceClass);
        String dedicatedIndexName = (StringUtils.isBlank(extractedIndexName)) ? type.asLowerString() : extractedIndexName;

        return new IndexDetails(type, dedicatedIndexName, !StringUtils.isBlank(extractedIndexName));
    }

    @Override
    public String getBaseClassNameForIndex(String aIndexName){
        return dbHelper.getBaseClassNameForIndex(aIndexName);
    }

    @Override
    public String getSearchAuthHeader() throws PRException {
        try {
            return jwtAccess.isJWTAuthEnabled()?jwtAccess.getTokenForServiceAccess():"";
        } catch (JWTAccessException e) {
            throw new PRException(e);
        }
    }

    @Override
    public String getSearchPrefix() throws PRException {
        // Any exception from the prefix provider, checked or unchecked, is rethrown wrapped in
        // PRException.
        try {
            return indexNamePrefixProvider.get();
        } catch (Exception e) {
            throw new PRException(e);
        }
    }

    @Override
    public boolean doesDataCustomPropertiesSearchExistOnClass(String className, PRThread thread){
        return indexAdminHelper.doesDataCustomPropertiesSearchExistOnClass(className,thread);
    }

    @Override
    public String getABACFilterInfo(String className, PRThread thread){
        return searchContentResolver.policyFilterResolver(thread, className);
    }

    public long getQueueSize(PublicAPI tools, String queueName) throws QueueProcessorManagementOperationsException{
        // Reports the lag of the named queue processor, as returned by the queue-operations
        // service.
        return qOperations.get().getLag(tools, queueName);
    }

    public boolean clearMessages(PublicAPI tools, String qpName) throws QueueProcessorManagementOperationsException{
        // Resolves the operations service and asks it to clear the messages of the named queue
        // processor, returning its result unchanged.
        return qOperations.get().clearMessages(tools, qpName);
    }
}
