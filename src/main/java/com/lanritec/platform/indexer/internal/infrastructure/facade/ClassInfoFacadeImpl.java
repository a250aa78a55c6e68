/*
 * Answers indexer questions about classes and their properties by building queries against the
 * property rule table and the class-ancestor table. Each property reader picks a query builder and
 * hands it a supplier for a where clause. Every such clause starts from a shared base filter
 * (property rule, available Yes or Final), and class and property restrictions are then appended
 * by name to its filter logic. executeQuery runs the result into a fresh clipboard page.
 * Descendant lookups take a separate native SQL path that joins class rules with the ancestor
 * table and can exclude rulesets, while class metadata checks go to the thread's database, the
 * dictionary or the low-level database access.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClause;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.sqlgeneration.ISQLSelectQuery;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;
import com.lanritec.platform.indexer.infrastructure.facade.ClassWithRuleset;
import com.lanritec.platform.indexer.internal.engine.IndexerConstants;
import com.lanritec.platform.indexer.publication.error.ModelBuildingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Implementation of the {@link ClassInfoFacade} interface
 */
public class ClassInfoFacadeImpl implements ClassInfoFacade {

	/**
	 * Registers the identifier string with the module version registry when the class is loaded.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final LogHelper oLog = new LogHelper(ClassInfoFacadeImpl.class);

	/**
	 * Rule class holding property definitions, and the alias used for it; the same alias goes to
	 * addClass and to every qualified field and filter so they all refer to one table.
	 */
	private static final String PROPERTY_SOURCE = "Rule-Obj-Property";
	private static final String PROPERTY_SOURCE_ALIAS = "property";

	/**
	 * Class-ancestor table and its alias, used both as a joined table in the inherited property
	 * query and as the only table in the ancestor query.
	 */
	private static final String ANCESTORS_SOURCE = "Data-Rule-ClassAncestor";
	private static final String ANCESTORS_SOURCE_ALIAS = "ca";

	private final PRDataProviderForModules dataProvider;
	private final Provider<LowLevelDatabaseAccess> lowLevelDatabaseProvider;
	private final Provider<Dictionary> dictionaryProvider;

	private final Supplier<PRThreadFacadeImpl> threadFacadeSupplier;
	/**
	 * Source of the page each query fills; executeQuery takes one per call and returns it filled.
	 */
	private final Supplier<ClipboardPage> pageAcquisitor;

	@Inject
	public ClassInfoFacadeImpl(
			PRDataProviderForModules dataProvider,
			Provider<LowLevelDatabaseAccess> lowLevelDatabaseProvider,
			Provider<Dictionary> dictionaryProvider) {

		// The injected form builds a new thread facade around ThreadContainer.get() on each
		// supplier call, so every operation uses the thread current at that moment rather than one
		// captured at construction.
		this(dataProvider,
				lowLevelDatabaseProvider,
				dictionaryProvider,
				() -> new PRThreadFacadeImpl(ThreadContainer.get()),
				ClipboardPageFactory::acquire);
	}

	/**
	 * Takes the thread-facade and page sources explicitly, so they can be replaced instead of
	 * reading the thread container and clipboard factory.
	 */
	public ClassInfoFacadeImpl(
			PRDataProviderForModules dataProvider,
			Provider<LowLevelDatabaseAccess> lowLevelDatabaseProvider,
			Provider<Dictionary> dictionaryProvider,
			Supplier<PRThreadFacadeImpl> threadFacadeSupplier,
			Supplier<ClipboardPage> pageAcquisitor) {
		this.dataProvider = dataProvider;
		this.lowLevelDatabaseProvider = lowLevelDatabaseProvider;
		this.dictionaryProvider = dictionaryProvider;
		this.threadFacadeSupplier = threadFacadeSupplier;
		this.pageAcquisitor = pageAcquisitor;
	}

	@Override
	public ClassInfoSession newSession() {
		// Each session receives this facade, a dictionary fetched from the provider now, and its
		// own thread facade.
		return new ClassInfoSessionImpl(this, dictionaryProvider.get(), threadFacadeSupplier.get());
	}

	@Override
	public EngineClassDefinition.I readClassDefinition(String className) {
		return dataProvider.getClass(className);
	}

	@Override
	public ClipboardPage readClassProperties(String className) {
		// Returns only definitions declared directly on the class; the nested suppliers defer
		// building the where clause and query until executeQuery asks for them.
		return executeQuery(threadFacadeSupplier.get(), className,
				() -> buildPropertyDefinitionQueryWithoutAncestors(
						() -> buildWhereClauseForPropertyDefClass(className)));
	}

	@Override
	public ClipboardPage readClassProperties(String className, Collection<String> propertyNames) {
		// restrictProperties appends to existing filter logic, so the class clause must be built
		// first, which the nested call guarantees.
		return executeQuery(threadFacadeSupplier.get(), className,
				() -> buildPropertyDefinitionQueryWithoutAncestors(
						() -> restrictProperties(buildWhereClauseForPropertyDefClass(className), propertyNames)));
	}

	@Override
	public ClipboardPage readClassPropertiesInherited(String className, Collection<String> propertyNames) {
		// The where clause filters on the ancestor table's leaf class and the join links each
		// property's class to an ancestor, so properties of any class in className's ancestor rows
		// come back, sorted by pxHeight descending before ruleset and version.
		return executeQuery(threadFacadeSupplier.get(), className,
				() -> buildPropertyDefinitionQueryWithAncestors(
						() -> restrictProperties(buildWhereClauseForPropertyDefClassAnc(className), propertyNames)));
	}

	@Override
	public ClipboardPage readClassPropertyRecordsInherited(String className, Collection<String> propertyInsIds) {
		// Same inherited query, narrowed by property record ids (pxInsId) instead of property
		// names.
		return executeQuery(threadFacadeSupplier.get(), className,
				() -> buildPropertyDefinitionQueryWithAncestors(
						() -> restrictPropertyRecords(buildWhereClauseForPropertyDefClassAnc(className), propertyInsIds)));
	}

	@Override
	public ClipboardPage findAllPropertyClasses(Collection<String> classNames, Collection<String> propertyNames) {
		// The joined names only label the error message, e.g. [A, B] gives 'A, B'; the query
		// itself uses an IN filter over every name.
		return executeQuery(threadFacadeSupplier.get(), String.join(", ", classNames),
				() -> buildSqlSelectQueryCreatorForPropertyDefClass(
						() -> restrictProperties(buildWhereClauseForPropertyDefClass(classNames), propertyNames)));
	}

	@Override
	public Collection<String> isDescendantOf(String className, Set<String> possibleBaseClasses) {
		// Keeps, in the set's iteration order, only the candidates whose class definition reports
		// itself as an ancestor of className; the result can be empty but is a new list, not null.
		PRThread thread = threadFacadeSupplier.get().getThread();
		Collection<String> trueBaseClasses = new ArrayList<>(possibleBaseClasses.size());
		for (String testedClass : possibleBaseClasses) {
			ClassDefinition baseDefinition = thread.getDatabase().getClassDef(testedClass);
			if (baseDefinition.isAncestorOf(className)) {
				trueBaseClasses.add(testedClass);
			}
		}
		return trueBaseClasses;
	}

	@Override
	public List<String> getKeyProperties(String className) {
		final PRThread thread = threadFacadeSupplier.get().getThread();
		final ClassDefinition classDefinition = thread.getDatabase().getClassDef(className);

		// Get the keys list.
		return classDefinition.getKeyPropertyList();
	}

	@Override
	public List<String> findAllAncestorsInclusive(String sourceClassName) {
		// Rows are filtered on the leaf class and sorted by pxHeight ascending, so the returned
		// list keeps that order; each row's class name is read through
		// IndexerConstants.CLASS_ANCESTORS_CLASS_NAME.
		final ClipboardPage page = executeQuery(threadFacadeSupplier.get(), sourceClassName,
				() -> buildSqlSelectQueryForClassAncestorsClass(
						() -> buildWhereClauseForAncestorsClass(sourceClassName)));

		List<String> results = new ArrayList<>();

		for (ClipboardPage item : ClipboardPropertyListIterable.of(page, "pxResults")) {
			results.add(item.getString(IndexerConstants.CLASS_ANCESTORS_CLASS_NAME));
		}

		return results;
	}

	@Override
	public Iterable<String> findAllDescendants(String baseClass) {
		// Delegates with a one-element base list and an empty exclusion set, so
		// appendExcludedRulesets leaves the query unchanged.
		return findAllDescendants(ImmutableList.of(baseClass), ImmutableSet.of());
	}

	@Override
	public Iterable<String> findAllDescendants(Collection<String> baseClasses, Collection<String> excludedRulesets) {
		ClipboardPage resultsPage = fetchClassDescendants(baseClasses, excludedRulesets);
		// Iterables.transform returns a lazy view: the pxResults rows are mapped to class names
		// each time the result is iterated, not copied up front.
		return Iterables.transform(
				ClipboardPropertyListIterable.of(resultsPage, "pxResults"),
				row -> row.getString("pyClassName"));
	}

	@Override
	public Iterable<ClassWithRuleset> findAllDescendantsWithRulesets(
			Collection<String> baseClasses,
			Collection<String> excludedRulesets) {

		ClipboardPage resultsPage = fetchClassDescendants(baseClasses, excludedRulesets);
		// Each row becomes a class/ruleset pair; as above, the mapping runs lazily on iteration
		// over the same results page.
		return Iterables.transform(
				ClipboardPropertyListIterable.of(resultsPage, "pxResults"),
				row -> new ClassWithRuleset(row.getString("pyClassName"), row.getString("pyRuleSet")));
	}

	@Override
	public boolean shouldIndex(String className) {
		PRThread prThread = threadFacadeSupplier.get().getThread();
		// Without a thread neither the dictionary nor the database is reachable, so the method
		// only warns and falls through to false.
		if (null != prThread) {
			Dictionary dictionary = prThread.getDictionary();

			// A class qualifies when it is the one named data class or the dictionary returns a
			// non-empty applet or applet harness for it; Strings.isNullOrEmpty treats null and
			// empty alike.
			boolean shouldIndex = "Data-Social-Tag".equals(className)
					|| !Strings.isNullOrEmpty(dictionary.getApplet(className))
					|| !Strings.isNullOrEmpty(dictionary.getAppletHarness(className));

			if (shouldIndex) {
				// A qualifying class is still rejected when its definition is excluded from the
				// full-text index.
				return !prThread.getDatabase().getClassDef(className).isExcludedFromFTIndex();
			}

		} else if (oLog.isWarnEnabled()) {
			oLog.warn("[Indexer] Change for class '%s' rejected: PRThread not available in the current context, unable to perform checks",
					className);
		}

		// Reached when the class does not qualify or no thread is available.
		return false;
	}

	@Override
	public boolean isExternal(String className) {

		final LowLevelDatabaseAccess lowLevelDatabaseAccess = lowLevelDatabaseProvider.get();
		final EngineClassDefinition.I classDef = lowLevelDatabaseAccess.getClassDef(className);
		// A missing definition is raised as an indexing error with a BadClassDefinitionException
		// cause instead of returning false.
		if (null == classDef) {
			throw new DatabaseIndexingException(
					"Class definition of '" + className
							+ "' is NULL: unable to check whether class is external or not",
					new BadClassDefinitionException(className, "No such class definition"));
		}

		try {
			return lowLevelDatabaseAccess.isExternalClass(classDef);

		} catch (DatabaseException e) {
			throw new DatabaseIndexingException(
					"[Indexer] Unable to perform 'isExternal' check for class '" + className + "' due to DB exception : ",
					e);
		}
	}

	@Override
	public String fetchClassGroup(String className) {

		final LowLevelDatabaseAccess lowLevelDatabaseAccess = lowLevelDatabaseProvider.get();
		final EngineClassDefinition.I classDef = lowLevelDatabaseAccess.getClassDef(className);

		// Same missing-definition handling as isExternal, so an unknown class never yields a group
		// name.
		if (null == classDef) {
			throw new DatabaseIndexingException(
					"Class definition of '" + className + "' is NULL while trying to check '" + "pyClassGroup"
							+ "'",
					new BadClassDefinitionException(className, "No such class definition"));
		}

		ClassDefinition classGroupDef = classDef.getClassGroup();
		// A class without a group yields an empty string, not null.
		if (null == classGroupDef) {
			return "";
		}

		return classGroupDef.getName();
	}

	/**
	 * Executes the supplied query, against the supplied class.
	 *
	 * @param threadFacade                   The thread used to run the query.
	 * @param className                      The name of the class being interrogated.
	 *                                       Used only in the error message.
	 * @param sqlSelectQueryCreatorGenerator The source of the query.
	 * @return The data that was found.
	 */
	final ClipboardPage executeQuery(PRThreadFacadeImpl threadFacade, String className, Supplier<ISQLSelectQuery> sqlSelectQueryCreatorGenerator) {
		try {
			// A page is taken from pageAcquisitor on every call and returned after being filled,
			// so the caller owns it.
			ClipboardPage outputPage = pageAcquisitor.get();

			// Indicate unlimited.
			outputPage.putString("pyMaxRecords", "0");
			// The page class is set to the property rule class for every query run here, including
			// the class-ancestor query from findAllAncestorsInclusive.
			outputPage.putString("pyObjClass", PROPERTY_SOURCE);

			// The supplier is invoked only now, after the page is prepared, so building the where
			// clause and query happens inside this try.
			ISQLSelectQuery sql = sqlSelectQueryCreatorGenerator.get();
			threadFacade.executeQuery(sql, outputPage);

			return outputPage;

		} catch (DatabaseException exception) {
			// Only DatabaseException is translated; the class name, or the joined list of names,
			// appears in the message, and other runtime exceptions pass through unchanged.
			throw new ModelBuildingException("Unable to read properties of class '" + className + "'", exception);
		}
	}

	/**
	 * Constructs and returns a query that will interrogate the properties defined
	 * in a class. This method <em>does</em> <strong>not</strong> include ancestor
	 * properties in its result.
	 *
	 * @param whereClauseGenerator The source of the where clause selecting the properties
	 * @return The constructed query ready to execute.
	 */
	final ISQLSelectQuery buildPropertyDefinitionQueryWithoutAncestors(Supplier<WhereClause> whereClauseGenerator) {
		// The factory result is cast to the creator type to reach addField, addClass and
		// setWhereClause; fields given a table alias are tied to that table, null leaves them
		// unqualified.
		SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
		sql.addField("pyPropertyName", "pyPropertyName", null);
		sql.addField("pyStringType", "pyStringType", null);
		sql.addField("pyPropertyMode", "pyPropertyMode", null);
		sql.addField("pyLabel", "pyLabel", null);
		sql.addField("pyDataRetrievalType", "pyDataRetrievalType", null);
		sql.addField("pyPageClass", "pyPageClass", null);
		sql.addField("pyClassName", "pyClassName", null);
		// Sort keys: ruleset first (key 0), then major, minor and patch version (keys 1 to 3), all
		// ascending, so rows of one ruleset come out grouped in version order.
		sql.addField("pyRuleSet", "pyRuleSet", null, 0, SQLConstants.SORT_TYPE.ASC);
		sql.addField("pzRuleSetVersionMajor", "pzRuleSetVersionMajor", null, 1, SQLConstants.SORT_TYPE.ASC);
		sql.addField("pzRuleSetVersionMinor", "pzRuleSetVersionMinor", null, 2, SQLConstants.SORT_TYPE.ASC);
		sql.addField("pzRuleSetVersionPatch", "pzRuleSetVersionPatch", null, 3, SQLConstants.SORT_TYPE.ASC);
		sql.addClass(PROPERTY_SOURCE, PROPERTY_SOURCE_ALIAS);
		sql.setWhereClause(whereClauseGenerator.get());
		return sql;
	}

	/**
	 * Like the query without ancestors, but joined with the ancestor table so that rows for every
	 * ancestor class of the filtered leaf class are included.
	 */
	private ISQLSelectQuery buildPropertyDefinitionQueryWithAncestors(Supplier<WhereClause> whereClauseGenerator) {
		SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
		sql.addField("pyPropertyName", "pyPropertyName", null);
		sql.addField("pyStringType", "pyStringType", null);
		sql.addField("pyPropertyMode", "pyPropertyMode", null);
		sql.addField("pyLabel", "pyLabel", PROPERTY_SOURCE_ALIAS);
		sql.addField("pyDataRetrievalType", "pyDataRetrievalType", null);
		sql.addField("pyPageClass", "pyPageClass", null);
		// The ancestor's class name and pxHeight come from the joined table; pxHeight is sort key
		// 0 descending, which shifts the ruleset and version keys to 1 to 4.
		sql.addField("pxClassName", "pxClassName", ANCESTORS_SOURCE_ALIAS);
		sql.addField("pxHeight", "pxHeight", ANCESTORS_SOURCE_ALIAS, 0, SQLConstants.SORT_TYPE.DESC);
		sql.addField("pyRuleSet", "pyRuleSet", null, 1, SQLConstants.SORT_TYPE.ASC);
		sql.addField("pzRuleSetVersionMajor", "pzRuleSetVersionMajor", null, 2, SQLConstants.SORT_TYPE.ASC);
		sql.addField("pzRuleSetVersionMinor", "pzRuleSetVersionMinor", null, 3, SQLConstants.SORT_TYPE.ASC);
		sql.addField("pzRuleSetVersionPatch", "pzRuleSetVersionPatch", null, 4, SQLConstants.SORT_TYPE.ASC);
		sql.addClass(PROPERTY_SOURCE, PROPERTY_SOURCE_ALIAS);
		sql.setWhereClause(whereClauseGenerator.get());

		// Each property row pairs with ancestor rows whose pxClassName equals the property's
		// pyClassName; the where clause then keeps only the ancestor rows whose leaf is the
		// requested class.
		JoinInfo joinInfo = new JoinInfoImpl(
				ANCESTORS_SOURCE, ANCESTORS_SOURCE_ALIAS,
				"JOIN");

		joinInfo.addJoinCondition(
				new FilterImpl("JoinCondition",
						new FieldInfoImpl("pyClassName", null, PROPERTY_SOURCE_ALIAS),
						new FieldInfoImpl("pxClassName", null, ANCESTORS_SOURCE_ALIAS),
						SQLConstants.FILTEROPERATORS.EQUAL));

		// The join's own filter logic must name its single condition, matching the filter name
		// JoinCondition.
		joinInfo.setFilterLogic("JoinCondition");
		sql.addJoin(joinInfo);
		return sql;
	}

	/**
	 * Selects only the property name (sort key 0, ascending) and its class, the pair
	 * findAllPropertyClasses returns for the requested classes and properties.
	 */
	private ISQLSelectQuery buildSqlSelectQueryCreatorForPropertyDefClass(Supplier<WhereClause> whereClauseGenerator) {
		SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();

		sql.addField("pyPropertyName", null, PROPERTY_SOURCE_ALIAS, 0, SQLConstants.SORT_TYPE.ASC);
		sql.addField("pyClassName", null, PROPERTY_SOURCE_ALIAS);

		sql.addClass(PROPERTY_SOURCE, PROPERTY_SOURCE_ALIAS);

		sql.setWhereClause(whereClauseGenerator.get());

		return sql;
	}

	/**
	 * Queries the ancestor table alone: class name plus pxHeight, sorted by pxHeight ascending.
	 */
	private ISQLSelectQuery buildSqlSelectQueryForClassAncestorsClass(Supplier<WhereClause> whereClauseGenerator) {
		SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();

		sql.addField("pxClassName", null, ANCESTORS_SOURCE_ALIAS);
		sql.addField("pxHeight", null, ANCESTORS_SOURCE_ALIAS, 0, SQLConstants.SORT_TYPE.ASC);

		sql.addClass(ANCESTORS_SOURCE, ANCESTORS_SOURCE_ALIAS);

		sql.setWhereClause(whereClauseGenerator.get());

		return sql;
	}

	/**
	 * Adds an equality filter named ClassName on the property's own class and ANDs it onto the
	 * base logic; the class name is quoted through quoteLiteral.
	 */
	private WhereClause buildWhereClauseForPropertyDefClass(String className) {
		final WhereClause whereClause = buildWhereClauseForPropertyDefClass();
		whereClause.addFilter(new FilterImpl("ClassName",
				new FieldInfoImpl("pyClassName", null, PROPERTY_SOURCE_ALIAS),
				new FieldInfoImpl(quoteLiteral(className), true),
				SQLConstants.FILTEROPERATORS.EQUAL));
		whereClause.setFilterLogic(whereClause.getFilterLogic() + "AND ClassName");
		return whereClause;
	}

	/**
	 * Filters on the ancestor table's leaf class instead of the property's class, so the clause
	 * only resolves in a query that joins the ancestor alias, as
	 * buildPropertyDefinitionQueryWithAncestors does.
	 */
	private WhereClause buildWhereClauseForPropertyDefClassAnc(String className) {
		final WhereClause whereClause = buildWhereClauseForPropertyDefClass();
		whereClause.addFilter(new FilterImpl("ClassName",
				new FieldInfoImpl("pxLeafClassName", null, ANCESTORS_SOURCE_ALIAS),
				new FieldInfoImpl(quoteLiteral(className), true),
				SQLConstants.FILTEROPERATORS.EQUAL));
		whereClause.setFilterLogic(whereClause.getFilterLogic() + "AND ClassName");
		return whereClause;
	}

	/**
	 * An IN filter over every quoted class name; it is also named ClassName, so only one of the
	 * class filters may be added to a clause.
	 */
	private WhereClause buildWhereClauseForPropertyDefClass(Collection<String> allClassNames) {
		final WhereClause whereClause = buildWhereClauseForPropertyDefClass();
		whereClause.addFilter(new FilterImpl(
				"ClassName",
				new FieldInfoImpl("pyClassName", null, PROPERTY_SOURCE_ALIAS),
				allClassNames.stream()
						.map(it -> new FieldInfoImpl(quoteLiteral(it), true))
						.collect(Collectors.toList()),
				SQLConstants.FILTEROPERATORS.IN
				));
		whereClause.setFilterLogic(whereClause.getFilterLogic() + "AND ClassName");
		return whereClause;
	}

	/**
	 * @return a base where clause that all other where clauses should start from.
	 */
	private WhereClause buildWhereClauseForPropertyDefClass() {
		// Base clause: property rule rows whose availability is Yes or Final; the OR pair is
		// parenthesised so the conditions ANDed on later apply to both.
		final WhereClause whereClause = WhereClauseImpl.getInstance();

		whereClause.addFilter(
				new FilterImpl("ObjClassIsProperty",
						new FieldInfoImpl("pxObjClass", null, PROPERTY_SOURCE_ALIAS),
						new FieldInfoImpl(StringUtils.concat(0, "'", PROPERTY_SOURCE, "'"), true),
						SQLConstants.FILTEROPERATORS.EQUAL));

		whereClause.addFilter(
				new FilterImpl("AvailabilityYes",
						new FieldInfoImpl("pyRuleAvailable", null, PROPERTY_SOURCE_ALIAS),
						new FieldInfoImpl("'Yes'", true),
						SQLConstants.FILTEROPERATORS.EQUAL));

		whereClause.addFilter(
				new FilterImpl("AvailabilityFinal",
						new FieldInfoImpl("pyRuleAvailable", null, PROPERTY_SOURCE_ALIAS),
						new FieldInfoImpl("'Final'", true),
						SQLConstants.FILTEROPERATORS.EQUAL));

		whereClause.setFilterLogic("ObjClassIsProperty AND (AvailabilityYes OR AvailabilityFinal)");
		return whereClause;
	}

	/**
	 * Starts from an empty clause with no availability filters, because those reference the
	 * property alias, which the ancestor-only query does not include.
	 */
	private WhereClause buildWhereClauseForAncestorsClass(String className) {
		final WhereClause whereClause = WhereClauseImpl.getInstance();
		whereClause.addFilter(new FilterImpl("ClassName",
				new FieldInfoImpl("pxLeafClassName", null, ANCESTORS_SOURCE_ALIAS),
				new FieldInfoImpl(quoteLiteral(className), true),
				SQLConstants.FILTEROPERATORS.EQUAL));
		whereClause.setFilterLogic("ClassName");
		return whereClause;
	}

	/**
	 * Appends an IN filter over the quoted property names, e.g. pyLabel becomes 'pyLabel'; the '
	 * AND ' prefix requires existing filter logic, so a class clause must come first.
	 */
	final WhereClause restrictProperties(final WhereClause whereClause, Collection<String> propertyNames) {
		whereClause.addFilter(new FilterImpl("SpecificProperties",
				new FieldInfoImpl("pyPropertyName", null, PROPERTY_SOURCE_ALIAS),
				propertyNames.stream()
						.map(name -> new FieldInfoImpl(quoteLiteral(name), true))
						.collect(Collectors.toList()),
				SQLConstants.FILTEROPERATORS.IN));
		whereClause.setFilterLogic(whereClause.getFilterLogic() + " AND SpecificProperties");
		return whereClause;
	}

	/**
	 * Same as restrictProperties but matches pxInsId and reuses the name SpecificProperties, so
	 * the two restrictions cannot both be applied to one clause.
	 */
	private WhereClause restrictPropertyRecords(final WhereClause whereClause, Collection<String> propertyInsIds) {
		whereClause.addFilter(new FilterImpl("SpecificProperties",
				new FieldInfoImpl("pxInsId", null, PROPERTY_SOURCE_ALIAS),
				propertyInsIds.stream()
						.map(name -> new FieldInfoImpl(quoteLiteral(name), true))
						.collect(Collectors.toList()),
				SQLConstants.FILTEROPERATORS.IN));
		whereClause.setFilterLogic(whereClause.getFilterLogic() + " AND SpecificProperties");
		return whereClause;
	}

	/**
	 * @return the value as a quoted SQL string literal, with embedded quotes doubled.
	 */
	private static String quoteLiteral(String value) {
		// Example: it's becomes 'it''s'; a null value becomes the literal 'null' through
		// String.valueOf.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private ClipboardPage fetchClassDescendants(Collection<String> baseClasses, Collection<String> excludedRulesets) {
		// An empty base list fails fast with IllegalArgumentException before any SQL is built.
		Preconditions.checkArgument(!baseClasses.isEmpty(), "List of base classes must be greater than 0");
		LowLevelDatabaseAccess lowLevel = lowLevelDatabaseProvider.get();

		// Order matters: the finder sets the logic A AND B AND C, and the ruleset exclusions then
		// append to that logic.
		INativeSQLBuilder builder = createDescendantFinder(baseClasses, lowLevel);

		appendExcludedRulesets(builder, excludedRulesets);

		// The tenant id is only added as an extra selected column in multi-tenant environments;
		// tenant qualification itself is switched off in the builder.
		if (lowLevel.isMultiTenantEnvironment()) {
			builder.select(NativeSQL.field("PC1", "pzTenantId", "pzTenantId"));
		}

		// Rows land on a page named IndexClassesResultsPage, whose pxResults list the callers
		// iterate.
		return lowLevel.executeNativeSQL("IndexClassesResultsPage", builder);
	}

	private INativeSQLBuilder createDescendantFinder(Collection<String> baseClasses, LowLevelDatabaseAccess lowLevel) {
		// Security and tenant qualification are disabled, so neither access rules nor tenant
		// scoping narrow the rows.
		return ((NativeSQLBuilder) lowLevel.getNativeSQLBuilder())
				.setSecurityEnabled(false)
				.setTenantQualification(false)
				.select(NativeSQL.field("PC1", "pyClassName", "pyClassName"))
				.from("Rule-Obj-Class", "PC1")
				.join("CA", "Data-Rule-ClassAncestor",
						JoinType.INNER,
						"A AND B AND C",
						NativeSQL.filter("A", "PC1.pyClassName", OperatorType.EQ, "CA.pxLeafClassName", false),
						NativeSQL.filter("B", "PC1.pxObjClass", OperatorType.EQ, "Rule-Obj-Class", true),
						NativeSQL.filter("C", "CA.pxObjClass", OperatorType.EQ, "Data-Rule-ClassAncestor", true))
				.where(NativeSQL.filter("A", "PC1.pyClassName", OperatorType.NOTLIKE, "History-%", true),
						NativeSQL.filter("B", "PC1.pyClassType", OperatorType.EQ, "Concrete", true),
						createBaseClassFilter(baseClasses))
				.filterLogic("A AND B AND C")
				.setMaxRecords(0L);
	}

	/**
	 * One base class becomes an equality, several an IN over all of them; both are named C to fit
	 * the fixed A AND B AND C logic, and the precondition repeats the caller's check.
	 */
	private Filter createBaseClassFilter(Collection<String> baseClasses) {
		Preconditions.checkArgument(!baseClasses.isEmpty());

		if (baseClasses.size() == 1) {
			return NativeSQL.filter("C", "CA.pxClassName", OperatorType.EQ, baseClasses.iterator().next(), true);
		} else {
			return NativeSQL.filter("C", "CA.pxClassName", OperatorType.IN, baseClasses.toArray(new String[0]));
		}
	}

	private void appendExcludedRulesets(INativeSQLBuilder builder, Collection<String> excludedRulesets) {
		// No exclusions means no filter and no change to the logic.
		if (excludedRulesets.isEmpty()) {
			return;
		}

		// NOT IN compares whole values, so a pattern entry in the list only excludes a ruleset
		// with exactly that name.
		builder.where(NativeSQL.filter("ExcludedRulesets", "PC1.pyRuleSet",
				OperatorType.NOTIN, excludedRulesets.toArray(new String[0])));
		builder.filterLogic(builder.getFilterLogic() + " AND ExcludedRulesets");

		// When the list holds this exact pattern string, a NOT LIKE filter is added as well, so
		// every ruleset starting with that prefix is excluded, whatever follows it.
		if (excludedRulesets.contains("Pega-%")) {
			builder.where(NativeSQL.filter("NotPegaRulesets", "PC1.pyRuleSet",
					OperatorType.NOTLIKE, "Pega-%", true));
			builder.filterLogic(builder.getFilterLogic() + " AND NotPegaRulesets");
		}
	}
}
