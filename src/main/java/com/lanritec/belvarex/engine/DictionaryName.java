package com.lanritec.belvarex.engine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * This is a static class. Just houses names for system objects.
 */
public final class DictionaryName
{

    /**
     * Not instantiable; the class only holds constants.
     */
    private DictionaryName()
    {
    }

    /**
     * Standard release information fields.
     */
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    /**
     * The registered revision string is what other modules read back as this class's version, so
     * its contents must stay in the format ModuleVersion.register expects.
     */
    public static final String VERSION = ModuleVersion
    .register("$Id: DictionaryName.java,v 1.81 2007/02/26 13:36:14 devuser Exp $");         

    /**
     * Single-character flag values for tri-state settings: yes, no, or not yet determined. Callers
     * compare against these constants, so the characters must not change.
     */
    public static final char YES = 'y';
    public static final char NO = 'n';
    public static final char UNKNOWN = 'u';

    // Class Name Strings
    // declared under the Dictionary Leaf Classes category
    public static final class ClassName
    {
        private ClassName()
        {
        }

        /** top class in the system */
        public static final String sUltimateBaseClass = "@baseclass";

        /* base classes for each category of leaf dictionary classes */
        /** base class for instances of the @baseAssignment category */
        public static final String sBaseAssignmentClass = "Assign-";
        /**
         * base class for various custom categories (any category that doesn't
         * fit in the other base classes)
         */
        public static final String sBaseCodeClass = "Code-";
        /** base class for instances of the @baseData category */
        public static final String sBaseDataClass = "Data-";
        /** base class for instances of the @baseEmbed category */
        public static final String sBaseEmbedClass = "Embed-";
        /** base class for instances of the @baseHistory category */
        public static final String sBaseHistoryClass = "History-";
        /** base class for instances of the @baseRule category */
        public static final String sBaseRuleClass = "Rule-";
        /** base class for instances of the @baseCriteria category */
        public static final String sListCriteria = "Code-Pega-List";

        /* leaf classes whose dictionaries are special cased */
        /** stores rules defined for the Application class */
        public static final String sApplicationDef = "Rule-Application";
        /** stores the users access group */
        public static final String sAccessGroupDef = "Data-Admin-Operator-AccessGroup";
        /** stores work requestors */
        public static final String sRequestorDef = "Data-Admin-Requestor";
        /** stores organizations */
        public static final String sOrganizationDef = "Data-Admin-Organization";
        /** stores divisions */
        public static final String sDivisionDef = "Data-Admin-OrgDivision";
        /**
         * stores operator ids, i.e. personalities such as "default" and
         * "recovery"
         */
        public static final String sOperatorIDDef = "Data-Admin-Operator-ID";
        /** stores property value lists */
        public static final String sListDef = "Rule-Obj-List";
        /** stores the definition of classes in the system */
        public static final String sClassDef = "Rule-Obj-Class";
        /** stores individual properties */
        public static final String sPropertyDef = "Rule-Obj-Property";
        /**
         * Class storing property aliases.
         */
        public static final String sPropertyAliasDef = "Rule-Obj-Property-Alias";
        /**
         * Class storing property qualifiers.
         */
        public static final String sPropertyQualifierDef = "Rule-Obj-Property-Qualifier";
        /** stores activities */
        public static final String sActivityDef = "Rule-Obj-Activity";
        /** stores the named when conditions for an application */
        public static final String sWhenDef = "Rule-Obj-When";
        /** stores rulesets */
        public static final String sRuleSetName = "Rule-RuleSet-Name";
        /** stores ruleset versions */
        public static final String sRuleSetVersion = "Rule-RuleSet-Version";
        /** stores the database name used for PEG_ImpDB */
        public static final String sDBName = "Data-Admin-DB-Name";
        /**
         * stores the class grouping (Rule tuned, for example) used in
         * PEG_ImpDB
         */
        public static final String sClassGroup = "Data-Admin-DB-ClassGroup";
        /**
         * stores the class grouping to table mapping (Rule-, for example) from
         * PEG_ImpDB
         */
        public static final String sClassToTableMapping = "Data-Admin-DB-Table";
        /**
         * base class for rules which contain code that must always be executed
         * (rather than being executed on demand)
         */
        public static final String sBaseDeclarativeClass = "Rule-Declare-";

        /** Rule-Declare-Index */
        public static final String sIndexDef = "Rule-Declare-Index";

        /** Rule-Declare-Expression */
        public static final String sDeclareExpression = "Rule-Declare-Expression";
        /** Rule-Declare-Expressions */
        public static final String sDeclareExpressions = "Rule-Declare-Expressions";
        /** Rule-Declare-OnChange */
        public static final String sDeclareOnChange = "Rule-Declare-OnChange";
        /** Rule-Declare-Trigger */
        public static final String sDeclareTrigger = "Rule-Declare-Trigger";
        /** Rule-Declare-DecisionTree */
        public static final String sDecisionTree = "Rule-Declare-DecisionTree";
        /** Rule-Declare-DecisionTable */
        public static final String sDecisionTable = "Rule-Declare-DecisionTable";
        /** Rule-Obj-MapValue */
        public static final String sMapValue = "Rule-Obj-MapValue";
        /** Rule-Obj-Model */
        public static final String sObjModel = "Rule-Obj-Model";
        /** System-Locks - Instance Lock */
        public static final String sLocks = "System-Locks";
        /** Rule-Declare-Constraint */
        public static final String sDeclareConstraint = "Rule-Declare-Constraint";
        /** Rule-Declare-Constraints */
        public static final String sDeclareConstraints = "Rule-Declare-Constraints";
        /**
         * Class of activities the system generates rather than ones users author.
         */
        public static final String sGeneratedActivity = "Rule-Generated-Activity";
        /**
         * Embedded reference classes: records of named pages, rules and Java API methods that a
         * rule refers to. They match the pxNamedPageReferences, pxRuleReferences and
         * pxAPIMethodReferences lists.
         */
        public static final String sNamedPageReference = "Embed-Reference-NamedPage";
        public static final String sRuleReference = "Embed-Reference-Rule";
        public static final String sAPIMethodReference = "Embed-Reference-APIMethod";

        /**
         * Class of SQL connector rules.
         */
        public static final String sRuleConnectSQL = "Rule-Connect-SQL";

        /** Rule-System-Generated-Access */
        public static final String sRuleSystemGeneratedAccess = "Rule-System-Generated-Access";
        /** Rule-Access-Role-Obj */
        public static final String sRuleAccessRoleObj = "Rule-Access-Role-Obj";
        /** Rule-Access-Deny-Obj */
        public static final String sRuleAccessDenyObj = "Rule-Access-Deny-Obj";
        /** System-Updates-Cache */
        public static final String sSystemUpdatesCache = "System-Updates-Cache";

        /** Data-DBTraceSettings */
        public static final String sDBTraceOptions = "Data-DBTraceSettings";

        /**
         * Class of flow rules.
         */
        public static final String sFlow = "Rule-Obj-Flow";

        /**
         * Connection report class; its messages are kept in instances of
         * sClassConnectionReportMessage.
         */
        public static final String sClassConnectionReport = "Code-Pega-ConnectionReport";

        public static final String sClassConnectionReportMessage = "Embed-ConnectionReportMessage";

        /** Rule-Obj-FieldValue */
        public static final String sFieldValue = "Rule-Obj-FieldValue";
        /** Rule-Obj-XML */
        public static final String sXML = "Rule-Obj-XML";
        /** Rule-Obj-JSP */
        public static final String sJSP = "Rule-Obj-JSP";

        /** Rule-Declare-Collection */
        public static final String sRuleCollection = "Rule-Declare-Collection";

        /** Rule-Obj-Corr */
        public static final String sCorr = "Rule-Obj-Corr";

        /**
         * Class of correspondence fragments, used within Rule-Obj-Corr.
         */
        public static final String sCorrFragment = "Rule-Corr-Fragment";

        /** Rule-Obj-ListView */
        public static final String sListView = "Rule-Obj-ListView";

        public static final String sDeclarePages = "Rule-Declare-Pages";

        /**
         * A System- class, not a Rule- class, despite sharing the Declare naming.
         */
        public static final String sDeclareChanges = "System-Declare-Changes";
    }

    /**
     * Properties as they appear on Java objects, and as the appear in JavaBean
     * property names. The names are the same names required to use the
     * getPropertyValue(String name) method, meaning where necessary the names
     * are as references inside property expressions.
     */
    public static final class PropertyName
    {
        private PropertyName()
        {
        }

        /**
         * The name of the property on the SQL class that contains an SQL query.
         */
        public static final String sSQLForDatabase = "pySQL";

        /**
         * The name of the property on a tenant's page that holds the tenant name.
         */
        public static final String sTenantName = "pzTenantName";

        /**
         * The name of the property that holds the content type of a stored item.
         */
        public static final String sContentType = "pyContentType";

        /**
         * The name of the property on a PublicPrimitivePage object that holds
         * the identity, a key comprised of the class, instance name, and
         * ruleset name.
         */
        public static final String sIdentity = "pxIdentity";

        /**
         * The name of the property on the stream object that contains an XML
         * stream.
         */
        public static final String sStream = "pzPVStream";

        /**
         * The name of the property that holds the internal handle (key) of an
         * instance.
         */
        public static final String sHandle = "pzInsKey";

        /**
         * The name of the label of a rule instance.
         */
        public static final String sLabel = "pyLabel";

        /**
         * The name of the property on a PublicPrimitivePage object that holds
         * the internal, database ID of the checked out rule instance on locked
         * by the requestor.
         */
        public static final String sCheckedOutHandle = "pxInstanceLockedKey";

        /**
         * The name of the property on a PublicPrimitivePage object that holds
         * the public handle for database access.
         */
        public static final String sPublicHandle = "pxInsHandle";

        /** The name of the property on a page that indicates if the instance was removed. */
        public static final String sInstanceDeleted = "pzDeleted";

        /**
         * The name of the property on a PublicPrimitivePage object that holds
         * the instance name (key part).
         */
        public static final String sInstanceName = "pxInsName";

        /**
         * The name of the property on a PublicPrimitivePage object that holds
         * the instance class (key part).
         */
        public static final String sInstanceClass = "pxObjClass";

        /**
         * The name of the property on the WorkBasicInfo object that holds the
         * name of the Work-... object that the WorkBasicInfo object represents.
         */
        public static final String sRuleName = "pyRuleName";

        /**
         * The name of the property on the WorkBasicInfo object that holds the
         * the class of the Work-... object that the WorkBasicInfo object
         * represents.
         */
        public static final String sObjectClass = "pyClassName";

        /**
         * The name of the property on the WorkBasicInfo object that holds the
         * name of the Work-... object's ruleset.
         */
        public static final String sRuleSetDefName = "pyRuleSetName";

        /**
         * The name of the property on the WorkBasicInfo object that holds the
         * version of the Work-... object's ruleset.
         */
        public static final String sRuleSetDefVersion = "pyRuleSetVersionID";

        /**
         * The name of the property on applicable instances (ruleset instances
         * or access group instances) that holds the name of the ruleset.
         */
        public static final String sRuleSetName = "pyRuleSet";

        /**
         * The name of the property on applicable instances (ruleset instances
         * or access group instances) that holds the version of the ruleset.
         */
        public static final String sRuleSetVersion = "pyRuleSetVersion";

        /**
         * The name of the property on the datastore instance that holds the
         * ruleset version that a new instance will be put into by default.
         */
        public static final String sClassInitialRuleSetVersion = "pyInitialVersion";

        /**
         * The name of the property on locked instances which contains the name
         * of the instance's ruleset.
         */
        public static final String sLockedRuleSetName = "pxInstanceLockedRuleSet";

        /**
         * The name of the property on locked instances which contains the
         * version of the instance's ruleset.
         */
        public static final String sLockedRuleSetVersion = "pxInstanceLockedRuleSetVersion";

        /**
         * The name of the ruleset prerequisite list property on an access group
         * instance.
         */
        public static final String sPrerequisiteRuleSetList = "pyRequiresRuleSetVersion";

        /** The name of the property indicating the availability of a rule */
        public static final String sRuleAvailability = "pyRuleAvailable";

        /**
         * Start of a rule's availability window; paired with pyRuleEnds.
         */
        public static final String sRuleStarts = "pyRuleStarts";

        public static final String sRuleEnds = "pyRuleEnds";

        /**
         * Holds the class type; sConcreteClass is one of its values.
         */
        public static final String sClassType = "pyClassType";

        /** The name of the property indicating if instances are marked deleted. */
        public static final String sClassMarkInstancesDeleted = "pyMarkedAsDeleted";

        /**
         * The name of the property indicating if the class uses pattern
         * inheritance.
         */
        public static final String sClassUsesPatternInheritance = "pyPatternInheritance";

        /** The name of the property containing the value of the Java Generation option. */
        public static final String sJavaGenerationClass = "pyJavaGenerator";

        /**
         * Property holding a class's aspect.
         */
        public static final String sAspect = "pyAspect";

        /**
         * The name of the property containing the value of the Other Java
         * Generation options.
         */
        public static final String sOtherJavaGenerators = "pyOtherJavaGenerators";

        /**
         * The name of the property containing the name of a java class used in
         * the Other Java Generation options.
         */
        public static final String sOtherJavaGeneratorClass = "pyJavaClass";

        /**
         * The name of the property containing the date/time of this instance's
         * creation.
         */
        public static final String sCreateDateTime = "pxCreateDateTime";

        /**
         * The name of the property containing the error list of this instance.
         */
        public static final String sErrorList = "pxErrorList";

        /**
         * The name of the property containing the resulting property values
         * (aggregated) from a list fetch.
         */
        public static final String sListResults = "pxResults";

        /**
         * Lightweight counterpart of pxResults.
         */
        public static final String sLightweightListResults = "pxLightweightResults";

        /**
         * The name of the property containing the number of resulting property
         * values (aggregated) from a list fetch.
         */
        public static final String sListResultCount = "pxResultCount";

        /**
         * The name of the property containing the name of the list definition
         * that is run.
         */
        public static final String sListDefName = "pyListName";

        /**
         * The name of the property containing the name of the class containing
         * a list's definition.
         */
        public static final String sListClass = "pyObjClass";

        /**
         * The name of the property containing the list definition (the
         * Rule-Obj-List's name as a String).
         */
        public static final String sListDefinition = "pyListDef";

        /**
         * The name of the property containing the names of the properties whose
         * JOC traces are returned as a result of a list fetch.
         */
        public static final String sListPropertiesToReturn = "pyLines";

        /**
         * The name of the property containing the name of the property whose
         * JOC traces are returned as a result of a list fetch.
         */
        public static final String sListPropertyToReturn = "pyLinesFieldName";

        /**
         * The name of the property containing the maximum number of results
         * (number of JOC traces) to return as a result of a list fetch.
         */
        public static final String sListMaxResultCount = "pyMaxRecords";

        /**
         * The name of the property containing the boolean value indicating
         * whether more list results exist beyond the requested number of
         * results.
         */
        public static final String sListHasMoreResults = "pxMore";

        /**
         * The name of the property containing the properties to sort a list on.
         */
        public static final String sListSortProperties = "pyOrderBy";

        /**
         * The name of the property containing a property to sort a list on.
         */
        public static final String sListSortProperty = "pyColumnName";

        /**
         * The name of the property containing a list's sort direction
         * ("Ascending" or "Descending").
         */
        public static final String sListSortDirection = "pyDirection";

        /**
         * The name of the property containing a list's duration (how long the
         * list took to run).
         */
        public static final String sListDuration = "pxElapsedTime";

        /**
         * The name of the property containing a list's type (standard,
         * predetermined, non, unknown).
         */
        public static final String sListType = "pxBrowseType";

        /**
         * The name of the property containing the query (SQL statement)
         * representing the list fetch.
         */
        public static final String sListQuery = "pxSelectStatement";

        /**
         * The name of the property containing the number of conditions in a
         * list that can be turned into part of an instance name.
         */
        public static final String sListConditionsInInstanceNameCount = "pxCostKeyParts";

        /**
         * The name of the property containing the number of conditions in a
         * list that can be applied to pre-selected columns.
         */
        public static final String sListConditionsExposedColumnCount = "pxCostColumns";

        /**
         * The name of the property containing the number of conditions in a
         * list that can be applied after fetching data from the database.
         */
        public static final String sListPostQueryConditionCount = "pxCostOfFilter";

        /**
         * Requests that the total count be computed, filling pxTotalResultCount.
         */
        public static final String sReturnTotalResultCount = "pyReturnTotalResultCount";

        /**
         * Page index and page size together select the slice of a paged list. For example, index 2
         * with size 50 selects the second group of 50 results.
         */
        public static final String sListPageIdx = "pyPageIndex";

        public static final String sListPageSize = "pyPageSize";

        /**
         * Total count across all pages, unlike pxResultCount, which covers the results returned.
         */
        public static final String sTotalResultCount = "pxTotalResultCount";

        public static final String sPageCount = "pxPageCount";

        public static final String sTableEditOption = "pyTableOption";

        public static final String sTableEditList = "pyTableList";

        public static final String sPromptTableEditList = "pyPromptTableList";

        public static final String sTableEditClass = "pyTableClass";

        public static final String sFieldClass = "pyFieldClass";

        public static final String sFieldName = "pyFieldName";

        public static final String sTableEditSelector = "pyTableSelector";

        public static final String sTableEditKeys = "pyTableKeys";

        public static final String sTableEditAggregate = "pyTableAggregate";

        public static final String sTableEditProperty = "pyTableProperty";

        public static final String sListClassGroupIfHead = "pyGetClassGroupIfHead";

        /**
         * Holds the key from which the next page of list results continues.
         */
        public static final String sListNextResult = "pxNextKey";

        public static final String sListUseInheritance = "pyInheritedList";

        public static final String sListSummaries = "pxSummaries";
        
        /**
         * Same value as sInstanceName, pxInsName, reused on summary entries. Changing one without
         * the other would split names that currently match.
         */
        public static final String sListSummaryInstanceName = "pxInsName";

        public static final String sListSummaryInstanceCount = "pxCount";

        public static final String sListSummaryInstances = "pxInstances";

        public static final String sLightweightListSummaryInstances = "pxLightweightInstances";

        public static final String sListGroupRules = "pyGroupRules";

        /**
         * Parent class that this class directly derives from.
         */
        public static final String sClassDirectedParent = "pyDerivesFrom";

        public static final String sClassGroup = "pyClassGroup";

        public static final String sClassGroupMembership = "pyClassGroupIndicator";

        public static final String sClassUsesInheritance = "pyClassInheritance";

        public static final String sClassUsesRuleResolution = "pyRuleResolution";

        /**
         * List of the class's key properties; each entry holds pyKeyName.
         */
        public static final String sClassKeyPropertyList = "pyKeyDefList";

        public static final String sClassAllowsLocking = "pyAllowLocking";

        public static final String sClassUsesCache = "pyUseCache";

        public static final String sClassLockPropertyList = "pyLockDefList";

        public static final String sClassKeyProperty = "pyKeyName";

        public static final String sTableKeyProperty = "pyKeyCaption";

        public static final String sClassKeyValue = "pyKeyValue";

        public static final String sPropertyEntryCode = "pzEntryCode";

        public static final String sPropertyName = "pyPropertyName";

        public static final String sListConditions = "pyCondition";

        public static final String sListConditionProperty = "pyConditionFieldName";

        public static final String sListConditionOperation = "pyConditionOperation";

        public static final String sListConditionValue1 = "pyConditionValue1";

        public static final String sListConditionValueList = "pyConditionValueList";

        /**
         * SQL statements run before and after a database operation.
         */
        public static final String sRDBPreSQL = "pxSQLStatementPre";

        public static final String sRDBPostSQL = "pxSQLStatementPost";

        /**
         * Fields recording database errors: an error flag, the SQL code, and two vendor error
         * codes and messages.
         */
        public static final String sRDBError = "pxRDBError";

        public static final String sRDBErrorCode = "pxRDBSQLCode";

        public static final String sRDBVendorError1 = "pxRDBSQLVendorError1";

        public static final String sRDBVendorError2 = "pxRDBSQLVendorError2";

        public static final String sRDBVendorMsg1 = "pxRDBSQLVendorMessage1";

        public static final String sRDBVendorMsg2 = "pxRDBSQLVendorMessage2";

        /**
         * Database access settings: the package, the request type, and the SQL used for open,
         * delete, save and browse.
         */
        public static final String sRDBPackage = "pyRWAccess";

        public static final String sRDBRequestType = "pyRequestType";

        public static final String sRDBOpenSQL = "pyOpenSQL";

        public static final String sRDBDeleteSQL = "pyDeleteSQL";

        public static final String sRDBSaveSQL = "pySaveSQL";

        public static final String sRDBListSQL = "pyBrowseSQL";

        public static final String sDBName = "pyRWDatabase";

        /**
         * property in System-Admin-EnterpriseDBList that stores the connect
         * method, i.e. JNDI versus JDBC
         */
        public static final String sDBConnectMethod = "pyConnectMethod";

        /**
         * Connection details for a JDBC URL or a JNDI data source, chosen by pyConnectMethod.
         */
        public static final String sDatabaseURL = "pyDatabaseURL";

        public static final String sDatabaseJNDIName = "pyDataSourceJNDIName";

        /*
         * property for the JNDI XADataSource name in the database list.
         */
        public static final String sXADatabaseJNDIName = "pyXADataSourceJNDIName";

        /**
         * Credentials for the connection itself, kept separate from the XA user and password
         * below.
         */
        public static final String sDBUserName = "pyDBUser";

        public static final String sDBPassword = "pyDBPassword";


        /*
         * property for the user name in the XADataSource.
         */
        public static final String sXAUserName = "pyXAUser";
        
        /*
         * property for the password in the XADataSource.
         */
        public static final String sXAPassword = "pyXAPassword";

        /**
         * Fields of Rule-Declare-Index: purpose, target class, source property, destination
         * property and property maps.
         */
        public static final String sIndexRulePurpose = "pxIndexPurpose";

        public static final String sIndexClassToWrite = "pyClassToWrite";

        public static final String sIndexSourceProperty = "pySourcePageProperty";

        public static final String sIndexDestinationProperty = "pyIndexClassProperty";

        public static final String sIndexPropertyMaps = "pyPropertyMaps";
        
        public static final String sDeclarativePageContextClass = "pyPageContextClass";

        public static final String sDeclarativePageContext = "pyPageContext";

        public static final String sDeclarativePurpose = "pyPurpose";

        /**
         * Lock fields: owning requestor, lock handle and expiry time.
         */
        public static final String sLockOwnerRequestorID = "pxOwnerId";

        public static final String sLockHandle = "pxLockHandle";

        public static final String sLastUpdateOperatorID = "pxUpdateOperator";

        public static final String sLastUpdateOperatorName = "pxUpdateOpName";

        public static final String sUpdateDateTime = "pxUpdateDateTime";

        public static final String sLockExpireTime = "pxExpireDateTime";

        public static final String sCreateOperatorName = "pxCreateOpName";

        public static final String sCreateOperatorID = "pxCreateOperator";

        public static final String sCreateSystemID = "pxCreateSystemID";

        public static final String sAgentError = "pyFatalMessage";

        public static final String sAgentQueue = "pyFutureQueues";

        /**
         * Index bookkeeping fields on pages and indexed instances.
         */
        public static final String sIndexCountsForPage = "pzIndexes";

        public static final String sIndexCountForTopLevelPage = "pzIndexCount";

        public static final String sIndexIdx = "pxIndexCount";

        public static final String sHandleOfIndexed = "pxInsIndexedKey";

        public static final String sClassOfIndexed = "pxInsIndexedClass";

        public static final String sIndexEvenIfBlankProperties = "pyCanIndexWithSomePropBlank";

        /**
         * Table location fields: database, catalog, schema, table and partitions.
         */
        public static final String sTableDBName = "pyDatabaseName";

        public static final String sTableCatalogName = "pyCatalogName";

        public static final String sTableSchemaName = "pySchemaName";

        public static final String sTableName = "pyTableName";

        public static final String sTablePartitions = "pyPartitions";

        public static final String sRuleReferences = "pxRuleReferences";
        
        public static final String sNamedPageReferences = "pxNamedPageReferences";
        
        public static final String sAPIMethodReferences = "pxAPIMethodReferences";

        public static final String sRuleReferenceInstanceClass = "pxRuleObjClass";

        public static final String sRuleReferenceObjectClass = "pxRuleClassName";

        public static final String sRuleReferenceFamilyName = "pxRuleFamilyName";

        public static final String sPageReferenceName = "pxPageName";

        /**
         * The value keeps its mixed capitalisation, "CLass". Property names are matched exactly,
         * so it cannot be corrected here alone.
         */
        public static final String sAPIMethodReferenceClass = "pxJavaCLass";

        public static final String sAPIMethodReferenceName = "pxJavaMethodName";

        public static final String sAPIMethodReferenceParameters = "pxJavaMethodParameters";

        /**
         * Circumstance fields: property and value, and date property and date.
         */
        public static final String sRuleCircumstanceProperty = "pyCircumstanceProp";

        public static final String sRuleCircumstanceVal = "pyCircumstanceVal";

        public static final String sRuleCircumstanceDateProperty = "pyCircumstanceDateProp";

        public static final String sRuleCircumstanceDate = "pyCircumstanceDate";

        public static final String sListIterator = "pxResultIterator";

        public static final String sUserIdentifier = "pyUserIdentifier";
        /**
         * Flag requesting that an instance be reindexed.
         */
        public static final String sForceReindex = "pzReindex";

        /**
         * Instance ID and host ID.
         */
        public static final String sInstanceId = "pxInsId";
        public static final String sHostName = "pxHostId";

        /**
         * Database trace settings for the requestor, with event and stack trace options.
         */
        public static final String sRequestorTraceSettings = "pyDBTraceSettings";
        public static final String sDBTraceShowEvents = "pyShowEvents";
        public static final String sDBTraceStackTraceForEvents = "pyStackTraceForEvents";
        public static final String sDBTraceEventLabel = "pyDBTraceEventLabel";

        /**
         * Application name and version are stored under product property names.
         */
        public static final String sApplicationName = "pyProductName";

        public static final String sApplicationVersion = "pyProductVersion";

        public static final String sUseApplications = "pyUseApplications";
        
        public static final String sDefaultAccessGroup = "pyDefaultAccessGroup";

        public static final String sApplyDeclarativesForRDB = "pyApplyDeclarativesForRDB";

        public static final String sClassConnectionReportMessages = "pyMessages";

        public static final String sClassConnectionReportMessage = "pyMessage";
        
        public static final String sStreamVersion = "pyJavaGenerateAPIVersion";

        public static final String sStreamName = "pyStreamName";
        
        public static final String sCorrType = "pyCorrType";
        
        public static final String sRuleMethodStatus = "pyMethodStatus";
        
        public static final String sXMLType = "pyXMLType";
        
        public static final String sCollectionSpecs = "pyRuleSpecs";
        
        public static final String sHidesCircumstancedRules = "pyHidesCircumstancedRules";
        
        /**
         * Unlike the neighbouring constants this is a display label containing a space, not a
         * property name, so it must not be used as a property reference.
         */
        public static final String sReferenceProperties = "Reference Properties";
        
        public static final String sDeclareAppPage = "pyPageName";
        public static final String sDeclareLoadActivity = "pyLoadActivity";
        public static final String sDeclareScope = "pyScope";
        public static final String sDeclareRefreshStrategy = "pyRefreshStrategy";
        public static final String sDeclareUseTimeout = "pyUseTimeout";
        /**
         * The timeout is split into days, hours, minutes and seconds fields. For example, 0, 1,
         * 30, 0 means one and a half hours.
         */
        public static final String sDeclareTimeoutDD = "pyTimeoutDD";
        public static final String sDeclareTimeoutHH = "pyTimeoutHH";
        public static final String sDeclareTimeoutMM = "pyTimeoutMM";
        public static final String sDeclareTimeoutSS = "pyTimeoutSS";
        public static final String sDeclareUseWhen = "pyUseWhen";
        public static final String sDeclareWhen = "pyWhen";
        public static final String sDeclarePageStructure = "pyStructure";
        public static final String sDeclareAllowExternalExpiration ="pyAllowExternalExpiration";
        
        /**
         * A label, not a property name. It contains a space, like sReferenceProperties.
         */
        public static final String sDeclareTrace = "Declare Pages";

        public static final String sBlockName = "pyBlockName";

        public static final String sRDBSQLSource = "pySQLSourcePropertyName";

        public static final String sClassSQL = "pxClassSQL";

        /**
         * Column map entries pair a property name with a database column.
         */
        public static final String sEmbedClassSQLColumnMap = "pxColumnMap";
        public static final String sEmbedColumnMapPropertyName = "pxPropertyName";
        public static final String sEmbedColumnMapColumnName = "pxColumnName";
        public static final String sQueryTimeStamp = "pxQueryTimeStamp";
    }

    /**
     * Fixed property values compared as strings, such as "true" and "false", not booleans.
     */
    public static final class PropertyValue
    {
        private PropertyValue()
        {
        }

        /** contains the String "true" */
        public static final String sTrue = "true";

        /** contains the String "false" */
        public static final String sFalse = "false";

        /** contains the String "Concrete" which specifies the class type, OOTB */
        public static final String sConcreteClass = "Concrete";

    }

    /**
     * Options used by the validation routines.
     */
    public static final class ValidationOption
    {
        private ValidationOption()
        {
        }

        /**
         * Validation mode 0 removes leading and trailing blanks from the value.
         */
        public static final int VALIDATE_OPTION_TRIM = 0; // Leading and
        // trailing blanks
        // are removed.
        public static final int VALIDATE_OPTION_CHECK = 1; // Checked for
        // validity, don't
        // adjust result.
        public static final int VALIDATE_OPTION_USABLE = 2; // In addition
        // to
        // trimming,
        // also
        // padded
        // with
        // blanks
        // on
        // the
        // right.
    }

    /**
     * Special characters that indicate a string is a handle, an instruction, or
     * a delimiter.
     */
    public static final class SpecialSymbols
    {
        /**
         * Not instantiable; holds only constants.
         */
        private SpecialSymbols()
        {
        }

        /**
         * Special introducer character to indicate that text following is a
         * special case. Because this character is used as machine text and not
         * something users would see as part of a word, they shouldn't be
         * typing it causing errors.
         */
        public static final char cEntryHandleIntroducerChar = '$';

        /**
         * Character that indicates the left hand entry is a page or embedded
         * page.
         */
        public static final char cEntryHandlePageChar = 'P';

        /** Character that indicates the left hand entry is a property. */
        public static final char cEntryHandlePropertyChar = 'p';

        /**
         * Character that indicates the left hand entry is a PropertySet
         * (Property Group).
         */
        public static final char cEntryHandleGroupChar = 'g';

        /**
         * Character that indicates the left hand entry is a PropertySet List
         * (Property Group List).
         */
        public static final char cEntryHandleListChar = 'l';

        /**
         * Character string that indicates the left hand entry is a page or
         * embedded page.
         */
        public static final String cEntryHandlePageSep =
            "" + cEntryHandleIntroducerChar
                + cEntryHandlePageChar;

        /** Character string that indicates the left hand entry is a property. */
        public static final String cEntryHandlePropertySep =
            "" + cEntryHandleIntroducerChar
                + cEntryHandlePropertyChar;

        /**
         * Character string that indicates the left hand entry is a PropertySet
         * (Property Group).
         */
        public static final String cEntryHandleGroupSep =
            "" + cEntryHandleIntroducerChar + cEntryHandleGroupChar;

        /**
         * Character string that indicates the left hand entry is a PropertySet
         * List (Property Group List).
         */
        public static final String cEntryHandleListSep =
            "" + cEntryHandleIntroducerChar + cEntryHandleListChar;
    }

    /**
     * Setting values compared against configuration strings. The comparisons are exact, so
     * spelling and case matter.
     */
    public static final class SettingValues
    {
        private SettingValues()
        {
        }

        public static final String sUseHttpSession = "UseHttpSession";

        public static final String sAtInteractionEnd = "AtInteractionEnd";

        /**
         * Both of the modes above combined.
         */
        public static final String sAtInteractionEndAndHttpSession =
            "AtInteractionEndAndHttpSession";

        /**
         * A settings path, separated by '/', rather than a plain value.
         */
        public static final String sDisableReferenceProperties = "Compatibility/DisableReferenceProperties";

    }

    /**
     * A map with the class name as a key, and the key property name as the
     * value.
     */
    public static final StringMap oDeclarativeKeyNames = new HashStringMap();
    
    /**
     * Runs once when DictionaryName is first loaded. oDeclarativeKeyNames is public and mutable,
     * so entries added elsewhere after this block are visible to every reader.
     */
    static
    {
        // Decision trees are keyed by their own name property rather than by one of the
        // PropertyName constants.
        oDeclarativeKeyNames.put(ClassName.sDecisionTree,
                "pyDecisionTreeName");
        // Decision tables are keyed by their purpose property, the same one declarative rules use
        // for pyPurpose.
        oDeclarativeKeyNames.put(ClassName.sDecisionTable,
                PropertyName.sDeclarativePurpose);
        // Map values are keyed by their map name, which is a literal here and not a PropertyName
        // constant.
        oDeclarativeKeyNames.put(ClassName.sMapValue,
                "pyMapName");
        // When conditions are keyed by pyBlockName, so renaming PropertyName.sBlockName changes
        // this key as well.
        oDeclarativeKeyNames.put(ClassName.sWhenDef,
                PropertyName.sBlockName);
        // Property definitions are keyed by pyPropertyName. A class missing from this map has no
        // entry, and lookups for it find no key name.
        oDeclarativeKeyNames.put(ClassName.sPropertyDef,
                PropertyName.sPropertyName);
    }
    
}
