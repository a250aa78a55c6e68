/*
 * Builds one Queue for each list property on the generation page that names records to create or
 * add, such as rulesets, classes, case types, organizations, access groups and users, and returns
 * them through getters. These queues are built once, in the constructor, so every queue getter
 * except getFrameworkAssets returns the same Queue object on each call. The generation page is
 * also kept so the framework asset queue can be built on demand and the pending and committed
 * handle lists can be read.
 */
package com.lanritec.platform.newappapi.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class Queues {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final Queue rulesets;
    /**
     * Built from .pyRuleSetVersionsToCreate and returned by getRulesetVersions, so the field name,
     * the getter name and the path do not match word for word.
     */
    private final Queue versions;
    private final Queue classes;
    private final Queue classGroups;
    private final Queue workTypeClasses;
    private final Queue flows;
    /**
     * Built from .pyDatabaseTablesToCreate and returned by getDatabaseTables.
     */
    private final Queue tables;
    private final Queue caseTypes;
    private final Queue dataObjects;
    private final Queue otherObjects;
    private final Queue relevantRecords;

    private final Queue organizations;
    private final Queue divisions;
    private final Queue units;
    private final Queue skins;
    private final Queue applications;
    private final Queue products;

    private final Queue workGroups;
    private final Queue workBaskets;
    private final Queue accessRoleNames;
    private final Queue accessRoleObjs;
    private final Queue accessGroups;
    private final Queue personas;
    private final Queue channelLinks;
    private final Queue users;
    private final Queue routingTables;

    /**
     * Kept after construction because getFrameworkAssets and the four handle-list methods read it
     * at call time, not in the constructor.
     */
    private final ClipboardPage generationPage;

    /**
     * Each of the 26 queue fields is final and is set here from one getProperty call on its fixed
     * path, so a different set of queues needs a new Queues object.
     */
    public Queues(ClipboardPage generationPage) {
        this.generationPage = generationPage;

        rulesets = getNewQueue(generationPage.getProperty(".pyRulesetsToCreate"));
        versions = getNewQueue(generationPage.getProperty(".pyRuleSetVersionsToCreate"));
        classes = getNewQueue(generationPage.getProperty(".pyClassesToCreate"));
        classGroups = getNewQueue(generationPage.getProperty(".pyClassGroupsToCreate"));
        workTypeClasses = getNewQueue(generationPage.getProperty(".pyWorkTypeClassesToCreate"));
        flows = getNewQueue(generationPage.getProperty(".pyFlowsToCreate"));
        tables = getNewQueue(generationPage.getProperty(".pyDatabaseTablesToCreate"));
        caseTypes = getNewQueue(generationPage.getProperty(".pyCaseTypesToCreate"));
        dataObjects = getNewQueue(generationPage.getProperty(".pyDataObjectsToCreate"));
        otherObjects = getNewQueue(generationPage.getProperty(".pyOtherObjectsToCreate"));

        relevantRecords = getNewQueue(generationPage.getProperty(".pyRelevantRecordsToAdd"));

        organizations = getNewQueue(generationPage.getProperty(".pyOrganizationsToCreate"));
        divisions = getNewQueue(generationPage.getProperty(".pyDivisionsToCreate"));
        units = getNewQueue(generationPage.getProperty(".pyUnitsToCreate"));
        skins = getNewQueue(generationPage.getProperty(".pySkinsToCreate"));
        applications = getNewQueue(generationPage.getProperty(".pyApplicationsToCreate"));
        products = getNewQueue(generationPage.getProperty(".pyProductsToCreate"));

        workGroups = getNewQueue(generationPage.getProperty(".pyWorkGroupsToCreate"));
        workBaskets = getNewQueue(generationPage.getProperty(".pyWorkbasketsToCreate"));
        accessRoleNames = getNewQueue(generationPage.getProperty(".pyAccessRoleNamesToCreate"));
        accessRoleObjs = getNewQueue(generationPage.getProperty(".pyAccessRoleObjsToCreate"));
        // This path is spelled with a lowercase "g" in "Accessgroups", and the getter
        // getAccessgroups keeps that spelling too, so a rename has to change both consistently.
        accessGroups = getNewQueue(generationPage.getProperty(".pyAccessgroupsToCreate"));
        personas = getNewQueue(generationPage.getProperty(".pyPersonasToCreate"));
        channelLinks = getNewQueue(generationPage.getProperty(".pyChannelLinksToCreate"));
        users = getNewQueue(generationPage.getProperty(".pyUsersToCreate"));
        routingTables = getNewQueue(generationPage.getProperty(".pyRoutingTablesToCreate"));
    }

    /**
     * The only place where a Queue is constructed, used by the constructor for every field and by
     * getFrameworkAssets for each call.
     */
    private Queue getNewQueue(ClipboardProperty propertySource) {
        return new Queue(propertySource);
    }

    public Queue getRulesets() {
        return rulesets;
    }

    public Queue getRulesetVersions() {
        return versions;
    }

    public Queue getClasses() {
        return classes;
    }

    public Queue getClassGroups() {
        return classGroups;
    }

    public Queue getWorkTypeClasses() {
        return workTypeClasses;
    }

    public Queue getFlows() {
        return flows;
    }

    public Queue getDatabaseTables() {
        return tables;
    }

    public Queue getDataObjects() {
        return dataObjects;
    }

    public Queue getCaseTypes() {
        return caseTypes;
    }

    public Queue getOtherObjects() {
        return otherObjects;
    }

    /**
     * Nothing is cached here: each call looks up pyFrameworkAssetQueuePage again, takes its
     * pxResults property and wraps it in a new Queue, so two calls return two distinct Queue
     * objects. Neither path has the leading dot that the constructor's paths use.
     */
    public Queue getFrameworkAssets() {
        return getNewQueue(generationPage.getPage("pyFrameworkAssetQueuePage").
                getProperty("pxResults"));
    }

    public Queue getRelevantRecords() {
        return relevantRecords;
    }

    public Queue getOrganizations() {
        return organizations;
    }

    public Queue getDivisions() {
        return divisions;
    }

    public Queue getUnits() {
        return units;
    }

    public Queue getSkins() {
        return skins;
    }

    public Queue getApplications() {
        return applications;
    }

    public Queue getProducts() {
        return products;
    }

    public Queue getWorkGroups() {
        return workGroups;
    }

    public Queue getWorkbaskets() {
        return workBaskets;
    }

    public Queue getAccessRoleNames() {
        return accessRoleNames;
    }

    public Queue getAccessRoleObjs() {
        return accessRoleObjs;
    }

    public Queue getAccessgroups() {
        return accessGroups;
    }

    public Queue getPersonas() {
        return personas;
    }

    public Queue getChannelLinks() {
        return channelLinks;
    }

    public Queue getUsers() {
        return users;
    }

    public Queue getRoutingTables() {
        return routingTables;
    }

    /**
     * Check if pyHandlesOfItemsPending exists.
     *
     * @return pyHandlesOfItemsPending.
     */
    public ClipboardProperty checkQueuedItems() {
        // Uses getIfPresent on the same path that getQueuedItems reads with getProperty, so
        // callers pick this method when the pending list may not exist yet.
        return generationPage.getIfPresent(".pyHandlesOfItemsPending");
    }

    /**
     * Get pyHandlesOfItemsPending.
     *
     * @return pyHandlesOfItemsPending.
     */
    public ClipboardProperty getQueuedItems() {
        // Reads the pending handle list with getProperty, unlike checkQueuedItems, which uses
        // getIfPresent.
        return generationPage.getProperty(".pyHandlesOfItemsPending");
    }

    /**
     * Check if pyHandlesOfItemsCommitted exists.
     *
     * @return pyHandlesOfItemsCommitted.
     */
    public ClipboardProperty checkCommittedItems() {
        // Same pattern as checkQueuedItems, but for the committed handle list: it uses
        // getIfPresent where getCommittedItems uses getProperty.
        return generationPage.getIfPresent(".pyHandlesOfItemsCommitted");
    }

    /**
     * Get pyHandlesOfItemsCommitted.
     *
     * @return pyHandlesOfItemsCommitted.
     */
    public ClipboardProperty getCommittedItems() {
        // Reads the committed handle list with getProperty, the counterpart of
        // checkCommittedItems.
        return generationPage.getProperty(".pyHandlesOfItemsCommitted");
    }

}
