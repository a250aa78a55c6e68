/*
 * Answers model questions for publication by querying the platform: it maps a ruleset to its
 * application through a data page, sets or clears a system-wide publication flag by running an
 * activity, lists relevant-record properties grouped by context class with a generated SQL select,
 * and collects the class names reported by each injected RelevantInformationReader. Both listing
 * methods skip excluded rulesets, the first in the SQL where clause and the second by replacing
 * excluded results before their classes are gathered. The thread facade comes from a supplier at
 * each call, and by default it wraps the calling thread's container. Database errors become
 * ModelBuildingException or DatabaseIndexingException.
 */
package com.lanritec.platform.indexer.internal.publication.facade;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.internal.infrastructure.facade.ClipboardPropertyListIterable;
import com.lanritec.platform.indexer.internal.infrastructure.facade.InstanceSelector;
import com.lanritec.platform.indexer.internal.infrastructure.facade.LowLevelDatabaseAccess;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;
import com.lanritec.platform.indexer.internal.publication.facade.relevant.RelevantInformation;
import com.lanritec.platform.indexer.internal.publication.facade.relevant.RelevantInformationReader;
import com.lanritec.platform.indexer.publication.error.ModelBuildingException;
import com.lanritec.platform.indexer.publication.facade.ApplicationFacade;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Provides access to application model information (applications, relevant records, cases and data) used by
 * publication.
 */
public class ApplicationFacadeImpl implements ApplicationFacade
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper LOG = new LogHelper(ApplicationFacadeImpl.class);
	private static final String RELEVANT_EXCEPTION_MESSAGE = "Failed to read application cases and data records.";
	/**
	 * Together with the quotes in the trace format, this yields a list such as classes = 'A', 'B'
	 * for the two classes A and B.
	 */
	private static final Joiner CLASS_JOINER = Joiner.on("', '");
	private final LegacyPageAdapterFactory pageFactory;
	private final Supplier<PRThreadFacade> threadSupplier;
	private final PRDataProviderForModules dataProvider;
	private final Set<RelevantInformationReader> relevantInformationReaders;

	/**
	 * Constructs an ApplicationFacadeImpl instance
	 */
	@Inject
	public ApplicationFacadeImpl(LegacyPageAdapterFactory pageFactory, PRDataProviderForModules dataProvider,
			Set<RelevantInformationReader> relevantInformationReaders)
	{
		this(pageFactory, dataProvider, relevantInformationReaders,
				() -> new PRThreadFacadeImpl(ThreadContainer.get()));
	}

	@VisibleForTesting
	ApplicationFacadeImpl(LegacyPageAdapterFactory pageFactory, PRDataProviderForModules dataProvider,
			Set<RelevantInformationReader> relevantInformationReaders, Supplier<PRThreadFacade> threadSupplier)
	{
		this.pageFactory = pageFactory;
		this.threadSupplier = threadSupplier;
		this.dataProvider = dataProvider;
		// The readers are copied into an ImmutableSet, so later changes to the injected set have
		// no effect here, and a null element fails at construction. The copy keeps the source's
		// iteration order, which sets the order in which classes are collected.
		this.relevantInformationReaders = ImmutableSet.copyOf(relevantInformationReaders);
	}


	@Override
	public Optional<DataModelPublicationAPI.ApplicationData> fetchApplicationOfRuleset(String rulesetName)
	{
		ParameterPage params = new ParameterPage();
		params.putString("Ruleset", rulesetName);

		ClipboardPage result = threadSupplier.get().findPage("D_pzApplicationOfRuleset", params);
		// Only the presence of pyProductName decides whether an application was found. The version
		// is read as it stands, even if it is missing.
		if (result.containsKey("pyProductName"))
		{
			return Optional.of(new DataModelPublicationAPI.ApplicationData(result.getString("pyProductName"),
					result.getString("pyProductVersion")));
		}
		else
		{
			return Optional.empty();
		}
	}

	/**
	 * Update the system publication lock parameter
	 * @param locked whether publication is in progress
	 */
	@Override
	public void updateSystemPublicationLock(boolean locked)
	{
		StringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();

		keys.putString("pxObjClass", "Rule-Obj-Activity");
		keys.putString("pyActivityName", "pzResetDSS");
		keys.putString("pyClassName", "Data-Admin-System-Settings");

		ParameterPage parameterPage = new ParameterPage();

		parameterPage.putString("RuleSet", "Pega-LP-SystemSettings");
		// Unlocking writes an empty string, not "false".
		parameterPage.putString("Value", locked ? "true" : "");
		parameterPage.putString("Purpose", "publishUnPublishInProgress");

		threadSupplier.get().runActivity(keys, pageFactory.createPage("Data-Admin-System-Settings", "dssPage"),
				parameterPage);

	}

	@Override
	public Multimap<String, String> fetchAllRelevantRecords(Set<String> excludedRulesets)
	{
		try
		{
			final ClipboardPage outputPage = pageFactory.createPage();

			final PRThreadFacade threadFacade = threadSupplier.get();

			outputPage.putString("pyMaxRecords", "0");
			outputPage.putString("pyObjClass", "Data-Tag-RelevantRecord");

			final SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory()
					.createSQLSelectQuery();

			sql.addField("pxContextClass", "pxContextClass", null);
			sql.addField("pxRecordInsId", "pxRecordInsId", null);
			sql.addClass("Data-Tag-RelevantRecord", "relevant");
			sql.setWhereClause(chooseFiltersForRelevantRecords(excludedRulesets));

			threadFacade.executeQuery(sql, outputPage);

			// LinkedListMultimap keeps rows in query order and keeps duplicates. For example, two
			// records in class X give X both record ids in the order the rows came back. The 100
			// is only an initial capacity.
			Multimap<String, String> results = LinkedListMultimap.create(100);
			for (ClipboardPage page : ClipboardPropertyListIterable.of(outputPage, "pxResults"))
			{
				results.put(page.getString("pxContextClass"), page.getString("pxRecordInsId"));
			}

			return results;
		}
		catch (DatabaseException exception)
		{
			// The checked DatabaseException from the query is turned into a
			// ModelBuildingException, with the original kept as the cause.
			throw new ModelBuildingException("Unable to read relevant record information from the database.",
					exception);
		}
	}

	/**
	 * Reads the source class of every relevant information reader without tenant qualification and without
	 * listing the entire class group, and collects the unique class names of the results, skipping those of
	 * excluded rulesets.
	 * @param excludedRuleSets rulesets whose classes are skipped
	 * @return set of class names
	 */
	@Override
	public Set<String> fetchAllApplicationCasesAndData(Set<String> excludedRuleSets)
	{
		// The LinkedHashSet drops class names reported more than once, whether by several rows or
		// by several readers, and keeps the order in which each name was first seen.
		Set<String> classNames = new LinkedHashSet<>();
		try
		{
			LowLevelDatabaseAccess access = new LowLevelDatabaseAccess(dataProvider, threadSupplier.get());

			for (RelevantInformationReader reader : relevantInformationReaders)
			{
				BasicListSpecification spec = access.getBasicListSpec(reader.getSourceClassName());
				spec.disableTenantQualifier();

				InstanceSelector selector = reader.prepareInstanceSelector();
				selector.populateListSpecification(spec);
				// This is set after the selector has filled in the spec, so the selector cannot
				// switch on listing of the whole class group.
				spec.setListEntireClassGroup(false);

				ResultIteratorResultPackager iterator = access.createIteratingPackager(spec);
				// The filter runs on each extracted row. A row whose ruleset is in the excluded
				// set is replaced by RelevantInformation.empty() before its classes are added.
				retrieveResults(classNames, iterator,
						r -> excludedRuleSets.contains(r.getRulesetName()) ? RelevantInformation.empty() : r, reader);
			}

			return classNames;
		}
		catch (DatabaseException exception)
		{
			throw new DatabaseIndexingException(RELEVANT_EXCEPTION_MESSAGE, exception);
		}
	}

	/**
	 * For each row, this method extracts the information with the reader, applies the filter and
	 * adds its class names to the destination. The finally block closes the packager even when
	 * iteration or extraction throws. DatabaseException propagates to the caller's catch.
	 */
	private void retrieveResults(Set<String> destination, ResultIteratorResultPackager iteratorResultPackager,
			Function<RelevantInformation, RelevantInformation> filter, RelevantInformationReader extractor)
			throws DatabaseException
	{
		try
		{
			ResultPageIterator resultIter = iteratorResultPackager.getResultIter();
			while (resultIter.hasNext())
			{
				final ClipboardPage clipboardPage = (ClipboardPage) resultIter.next();
				final RelevantInformation relevantInformation = filter.apply(extractor.extract(clipboardPage));
				// The trace check comes first, so the class list is only joined when trace output
				// is on.
				if (LOG.isTraceEnabled())
				{
					traceRetrievedClasses(relevantInformation);
				}

				for (String className : relevantInformation.getClassNames())
				{
					destination.add(className);
				}
			}
		}
		finally
		{
			iteratorResultPackager.close();
		}
	}

	private void traceRetrievedClasses(RelevantInformation relevantInformation)
	{
		// Rows without classes, such as excluded ones, produce no trace line.
		if (!relevantInformation.getClassNames().isEmpty())
		{
			LOG.trace(
					"[Model publication] Reading (filtered) cases and data: application = '%s', ruleset = '%s', "
							+ "classes = '%s'",
					relevantInformation.getApplicationName(), relevantInformation.getRulesetName(),
					CLASS_JOINER.join(relevantInformation.getClassNames()));
		}
	}


	/**
	 * This clause matches active property records. With no exclusions the logic is
	 * "IsRuleObjProperty AND IsActive". With the exclusions {A, B}, it becomes "IsRuleObjProperty
	 * AND IsActive AND (IsNullRuleset OR NotInExcludedRulesets)", with NOT IN ('A', 'B').
	 */
	private WhereClauseImpl chooseFiltersForRelevantRecords(Set<String> excludedRulesets)
	{
		WhereClauseImpl whereClause = WhereClauseImpl.getInstance();

		whereClause.addFilter(new FilterImpl("IsRuleObjProperty", new FieldInfoImpl("pxRecordType"),
				new FieldInfoImpl(StringUtils.concat(0, "'", "Rule-Obj-Property", "'"), true),
				SQLConstants.FILTEROPERATORS.EQUAL));
		whereClause.addFilter(new FilterImpl("IsActive", new FieldInfoImpl("pxIsActive"),
				new FieldInfoImpl("'true'", true), SQLConstants.FILTEROPERATORS.EQUAL));
		whereClause.setFilterLogic("IsRuleObjProperty AND IsActive");

		// The exclusion clause is added only for a non-empty set, so no NOT IN with an empty list
		// is generated.
		if (!excludedRulesets.isEmpty())
		{
			addExcludedRulesetClause(whereClause, excludedRulesets);
		}

		return whereClause;
	}

	/**
	 * Appends the exclusion to the existing filter logic, so it must run after the base logic is
	 * set. A name such as O'Neil is written as the literal 'O''Neil'.
	 */
	private void addExcludedRulesetClause(WhereClauseImpl whereClause, Set<String> excludedRulesets)
	{
		// The IsNullRuleset alternative is needed because in SQL, NOT IN is never true for a NULL
		// column, so records without a ruleset would otherwise be dropped.
		whereClause
				.setFilterLogic(whereClause.getFilterLogic() + " AND (IsNullRuleset OR NotInExcludedRulesets)");
		whereClause.addFilter(new FilterImpl("IsNullRuleset", new FieldInfoImpl("pyRuleSetName"),
				new FieldInfoImpl("", true), SQLConstants.FILTEROPERATORS.IS_NULL));
		// ruleset names are written as SQL literals, so embedded quotes are doubled
		whereClause.addFilter(new FilterImpl("NotInExcludedRulesets", new FieldInfoImpl("pyRuleSetName"),
				excludedRulesets.stream().map(it -> new FieldInfoImpl("'" + it.replace("'", "''") + "'", true))
						.collect(Collectors.toList()),
				SQLConstants.FILTEROPERATORS.NOT_IN));
	}

}
