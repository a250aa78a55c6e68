/*
 * Classifies report-definition references into ReferenceType values and answers class-resolution
 * questions for report building: which class a page prefix names, which implementation classes
 * back a framework class in the application stack, what an abstract class resolves to, and which
 * classes share a table or class group. getReferenceType runs a fixed chain of checks and reaches
 * the join, association, index and link tests through getReferenceTypeWithPrefix. All of those
 * tests share isPrefixMatching, which accepts a prefix in plain or quoted form. The only instance
 * state is the ValidationsService used for function and subreport checks; class and table lookups
 * go through the thread's database on each call.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.rd.model.Association;
import com.lanritec.belvarex.data.external.rd.model.Index;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.Link;
import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.CommonsService;
import com.lanritec.belvarex.data.external.service.ValidationsService;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

class DefaultCommonsService implements CommonsService
{

	private static final String		VERSION					= ModuleVersion.register( "$Id:$" );

	private static final String		REQUESTOR_MESSAGE_LABEL	= "pxRequestor.pyMessageLabel";
	private static final LogHelper	oLog					= new LogHelper( DefaultCommonsService.class );

	/**
	 * Supplies the function-reference and subreport-prefix tests; set once at construction and
	 * never null, because the constructor rejects null.
	 */
	private final ValidationsService validationSrv;

	DefaultCommonsService()
	{
		// Defaults to a new DefaultValidationsService; the other constructor lets a different
		// ValidationsService be supplied.
		this( new DefaultValidationsService() );
	}

	@VisibleForTesting
	DefaultCommonsService( final ValidationsService validationSrv )
	{
		this.validationSrv = Preconditions.checkNotNull( validationSrv );
	}

	@Override
	public ReferenceType getReferenceType( final String reference, final ReportContent content )
	{
		// Delegates with no extra pages, so only the report's own pages and classes are searched
		// for the prefix.
		return getReferenceType( reference, content, ImmutableList.of() );
	}


	@Override
	public ReferenceType getReferenceType( final String reference, final ReportContent content,
			final List<PageClass> additionalPages )
	{
		Preconditions.checkArgument( reference != null );
		Preconditions.checkArgument( content != null );
		Preconditions.checkArgument( additionalPages != null );

		// Checks run in a fixed order and the first match wins: a function reference is classified
		// before the "param." test, so anything the validation service calls a function never
		// becomes PARAMETER.
		if ( validationSrv.isFunctionReference( reference ) )
		{
			return ReferenceType.FUNCTION;
		}

		// Case-insensitive, so both "param.x" and "Param.X" give PARAMETER.
		if ( reference.toLowerCase().startsWith( "param." ) )
		{
			return ReferenceType.PARAMETER;
		}

		int dotIndex = reference.indexOf( '.' );
		if ( dotIndex < 0 || ".".equals( reference ) )
		{
			// the reference does not have a dot (i.e. property name),
			// or is the dot only (the extractor returns such references on a mixed component)
			return ReferenceType.LITERAL;
		}
		// A leading dot with nothing before it, e.g. ".pyName", refers to the report's own class.
		if ( dotIndex == 0 )
		{
			return ReferenceType.STANDARD;
		}

		// Only the text before the first dot is the prefix: for "Emp.Addr.City" it is "Emp".
		String prefix = reference.substring( 0, dotIndex );
		// baseTable prefix typed as property in a subreport
		if ( prefix.equals( content.getBasicInfo().getBaseTablePrefix() )
				&& content.getBasicInfo().isSubReport() )
		{
			return ReferenceType.STANDARD;
		}

		// Additional pages come first, and getClassNameForPrefix returns the first match, so when
		// both lists contain the same page name the additional page's class is the one found.
		List<PageClass> pages = new ArrayList<>( additionalPages );
		pages.addAll( content.getPagesAndClasses() );
		// The class lookup uses the raw prefix while the type checks below use the hashed prefix,
		// so this call must stay ahead of the reassignment.
		Optional<String> className = getClassNameForPrefix( prefix, pages );

		// we need to check for subreport by picking the hashed prefix of the pages/joins added in the subreport
		prefix = ResolverUtils.getHashedPrefix( content, prefix );

		// class name is present for all pages and special clipboard pages such as requestor and thread.
		if ( className.isPresent() )
		{
			// A prefix that names a class always resolves to one of the prefix-based types,
			// falling back to PROPERTY, and never reaches the subreport test.
			return getReferenceTypeWithPrefix( prefix, content );
		}

		// subreport needs to be picked up even if the property is part of the subreport
		// return subreport as it is associated with the subreport from field
		if ( isSubReport( prefix, content ) )
		{
			// Reached only when no page or special page matches the prefix.
			return ReferenceType.SUBREPORT;
		}

		return ReferenceType.LITERAL;
	}

	/**
	 * Tests associations, joins, indexes and links in that order and returns the first hit, so a
	 * prefix shared by an association and a join gives ASSOCIATION; a known page matching none of
	 * them is a plain PROPERTY.
	 */
	private ReferenceType getReferenceTypeWithPrefix( final String prefix, final ReportContent content )
	{
		if ( isAssociationPrefix( prefix, content.getAssociations() ) )
		{
			return ReferenceType.ASSOCIATION;
		}

		if ( isJoinPrefix( prefix, content.getJoins() ) )
		{
			return ReferenceType.KLASS;
		}

		if ( isIndexPrefix( prefix, content.getIndexes() ) )
		{
			return ReferenceType.INDEX;
		}

		if ( isLinkPrefix( prefix, content.getLinks() ) )
		{
			return ReferenceType.LINK;
		}

		return ReferenceType.PROPERTY;
	}

	private boolean isSubReport( final String prefix, final ReportContent content )
	{
		// A prefix counts as a subreport when it matches either the report's subreports or its
		// subreport-from entries.
		return	validationSrv.isSubReportPrefix( prefix, content.getSubreports() ) ||
				validationSrv.isSubReportPrefix( prefix, content.getSubreportFrom() );
	}

	@Override
	public Optional<String> getClassNameForPrefix( final String prefix,
			final Iterable<? extends PageClass> pagesAndClasses )
	{
		// Page names are compared exactly and case-sensitively, and the first matching entry wins;
		// a report page with a special name such as pxThread therefore shadows the built-in
		// mapping below.
		for (PageClass pc : pagesAndClasses)
		{
			if (pc.getPageName().equals(prefix))
			{
				return Optional.of( pc.getPageClass() );
			}
		}

		// the special pages are not within the report definitions
		switch ( prefix )
		{
			case "pxRequestor":
				return Optional.of( "Code-Pega-Requestor" );
			case "pxThread":
				return Optional.of( "Code-Pega-Thread" );
			case "pxProcess":
				return Optional.of( "Code-Pega-Process" );
			default:
				return Optional.empty();
		}
	}

	@Override
	public boolean isJoinPrefix( final String prefix, final Iterable<? extends Join> joins )
	{
		return isPrefixMatching( joins, Join::getPrefix, prefix );
	}

	@Override
	public String getImplClassForFrameworkClass( final String className, final PRThread thread )
			throws InvalidConfigurationException
	{
		// Walk the flattened application stack
		for ( ClipboardPage cp : getAppStack( thread ) )
		{
			// The first application returning a non-empty array decides: one class is returned
			// directly, several fall back to the framework class; a null or empty result moves on
			// to the next application.
			String[] implClasses = getImplClassesForFrameworkClassInApplication( className, cp, thread );

			if ( implClasses != null )
			{
				if ( implClasses.length == 1 )
				{
					return implClasses[0]; // run against implementation class
				}
				if ( implClasses.length > 1 )
				{
					// more than one implementation class in this application
					oLog.info( "probably there are more than 1 implementation classes for class " + className
							+ " in this context so report runs on applies to class " );
					return className; // run against the framework class
				}
			}
		}

		// Also reached when the stack lookup failed, since getAppStack then yields an empty stack.
		return className; // no implementation class found
	}

	@Override
	public List<String> getImplClassesListForFrameworkClass( final String className, final PRThread thread )
			throws InvalidConfigurationException
	{
		// Walk the flattened application stack

		for ( ClipboardPage cp : getAppStack( thread ) )
		{
			// Built per application so each one is judged on its own; the first application with
			// any implementation classes returns all of them, unlike
			// getImplClassForFrameworkClass, which falls back to the framework class when there
			// are several.
			List<String> implClassesList = new ArrayList<>();
			String[] implClasses = getImplClassesForFrameworkClassInApplication( className, cp, thread );

			if ( implClasses != null )
			{
				for ( String implClass : implClasses )
				{
					implClassesList.add( implClass );
				}
			}

			if ( !implClassesList.isEmpty() )
			{
				return implClassesList;
			}
		}

		// With no implementation class anywhere, the result is a mutable single-element list
		// holding the framework class itself.
		List<String> parentClass = new ArrayList<>();
		parentClass.add( className );
		return parentClass;
	}

	@Override
	public String getWorkPoolforAbstractClass( final String className, final String workpool, final ReportContent content,
			final PRThread thread ) {
		
		ClassDefinition classDef = thread.getDatabase().getClassDef( className );
		// A missing class fails here with a localized IllegalArgumentException before classDef is
		// dereferenced below.
		checkArgumentWithLocalizedText( thread, classDef != null,
				"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzClassDoesnotExist\t" + className );

		if ( !classDef.isConcrete() )
		{
			// With implementation class and all descendants both on, the abstract class is kept as
			// is; this is the same pair of flags isDynamicUnion requires, minus its set-query
			// test.
			if ( content.getBasicInfo().isUseImplementationClass() && content.getBasicInfo().isIncludeAllDescendantClasses() )
			{
				return className;
			}
			checkArgumentWithLocalizedText( thread, StringUtils.isNotBlank( workpool ),
					"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidWorkPool\t" + workpool );

			ClassDefinition workClassDef = thread.getDatabase().getClassDef( "Work-" );
			ClassDefinition workHistoryClassDef = thread.getDatabase().getClassDef( "History-Work-" );

			// Work- is tested before History-Work-; an abstract work class resolves to the
			// supplied work pool, and an abstract history class to the pool with a "History-"
			// prefix, e.g. "App-Work" gives "History-App-Work".
			if ( workClassDef.isAncestorOf( className ) )
			{
				return workpool;
			}
			else if ( workHistoryClassDef.isAncestorOf( className ) )
			{
				return "History-" + workpool;
			}

			// An abstract class outside both hierarchies passes only when the report has a content
			// source, and then the class name itself is returned.
			checkArgumentWithLocalizedText( thread, content.getBasicInfo().getContentSource() != null,
					"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzRepWithAbstractClassCantbeResolvedtoConc\t"
							+ className );
		}
		return className;
	}

	@Override
	public boolean isDynamicUnion( final ReportContent content )
	{
		return	content.getSetQueries().isEmpty() &&
				content.getBasicInfo().isUseImplementationClass() &&
				content.getBasicInfo().isIncludeAllDescendantClasses();
	}

	@Override
	public void updatePagesAndClasses( final String prefix, final String className,
			final Iterable<? extends PageClass> pagesAndClasses )
	{

		// Only the first page with a matching name is changed; the PageClass objects are updated
		// in place, so the caller's collection sees the new class.
		for ( PageClass pc : pagesAndClasses )
		{
			if ( pc.getPageName().equals( prefix ) )
			{
				pc.setPageClass( className );
				break;
			}
		}
	}

	@Override
	public boolean isClassGroup( final String className, final PRThread thread )
	{
		ClassDefinition classDef = thread.getDatabase().getClassDef( className );
		if ( classDef == null )
		{
			return false;
		}
		final ClassDefinition classGroupDef = classDef.getClassGroup();
		// A class is a class group only when its own class group is itself, compared by name; an
		// unknown class or one without a group gives false.
		return classGroupDef != null && classDef.getName().equals( classGroupDef.getName() );
	}

	@Override
	public List<String> getAllClassesInTable( final String className, final PRThread thread ) {
		try {
			// A DatabaseException while resolving the table or listing its classes is logged and
			// turned into an empty list.
			return getClassNames( PREngineProvider.getData().getClassMap().getClassesInTable(
					thread.getDatabase().getClassDef( className ).getTable(), (IPRThread) thread ) );
		} catch ( DatabaseException e ) {
			oLog.error( "Caught exception while getting the classes in table ", e );
		}
		return ImmutableList.of();
	}

	@Override
	public List<String> getClassesInClassGroup( final String classGroup, final PRThread thread ) {
		DatabaseTable tableMappedToClassGroup = null;
		ClassDefinition classDefinitionClassGroup = thread.getDatabase().getClassDef( classGroup );

		try {
			tableMappedToClassGroup = classDefinitionClassGroup.getTable();
		} catch ( DatabaseException e ) {
			oLog.error( "Caught exception while getting the table name for classGroup " + classGroup, e );
			return ImmutableList.of();
		}

		Iterator<EngineClassDefinition.I> classIter = classDefinitionClassGroup.getDescendantIter();
		List<String> classes = new ArrayList<>();
		// The class group itself is always the first entry, even when none of its descendants
		// qualifies.
		classes.add( classGroup );
		String tenantId = ( (IPRRequestor) thread.getRequestor() ).getTenantIdentifier().getTenantHash();
		while ( classIter.hasNext() ) {
			EngineClassDefinition.I classDefinition = classIter.next();
			String classDefTenantId = classDefinition.getTenantId();
			// A descendant is kept only when it belongs to this requestor's tenant, to no tenant
			// or to the default shared tenant, is concrete, and maps to the same fully qualified
			// table as the group.
			if ( isValidClassForTenant( tenantId, classDefTenantId ) && classDefinition.isConcrete()
					&& ( isMappedToSameTable( tableMappedToClassGroup, classDefinition ) ) ) {
				classes.add( classDefinition.getName() );
			}
		}
		return classes;
	}

	private boolean isValidClassForTenant( final String tenantId, final String classDefTenantId ) {
		// A blank tenant id on the class means it is not tied to a tenant, so it passes alongside
		// the requestor's own tenant and the default shared tenant.
		return StringUtils.isBlank( classDefTenantId )
				|| tenantId.equals( classDefTenantId )
				|| TenantIdentifier.oDefaultShared.getTenantHash()
						.equals( classDefTenantId );
	}

	private boolean isMappedToSameTable( final DatabaseTable tableMappedToClassGroup,
			final ClassDefinition classDefinition ) {
		// Returns false when the group table is unknown or the class's table cannot be read; a
		// read failure is logged and only that class is skipped, so the rest of the listing
		// continues.
		if ( tableMappedToClassGroup != null ) {
			try {
				DatabaseTable tableMappedToClass = classDefinition.getTable();
				if ( tableMappedToClass.getFullyQualifiedTableName()
						.equals( tableMappedToClassGroup.getFullyQualifiedTableName() ) ) {
					return true;
				}
			} catch ( DatabaseException e ) {
				oLog.error( "Caught exception while getting the table name for " + classDefinition.getName(), e );
			}
		}
		return false;
	}

	/**
	 * Convert the iterable of class definitions into list of class names.
	 *
	 * @param classDefinitions
	 *            the class definitions iterable
	 * @return the list of class names
	 */
	private List<String> getClassNames( final Iterable<? extends ClassDefinition> classDefinitions ) {
		return StreamSupport.stream( classDefinitions.spliterator(), false )
				.map( ClassDefinition::getName )
				.collect( Collectors.toList() );
	}


	private Iterable<ClipboardPage> getAppStack( final PRThread thread ) throws InvalidConfigurationException
	{
		try
		{
			// A DatabaseException is logged and an empty stack returned, so the framework-class
			// lookups then fall back to the class name they were given.
			return ( (PegaAPI) thread.getPublicAPI() ).getFlattenedApplicationStack();
		}
		catch ( DatabaseException de )
		{
			oLog.error(
					"Exception occured  during call to get application stack for current application in getImplClassForFrameworkClass():  "
							+ de.getMessage() );
		}
		return ImmutableList.of();
	}

	String[] getImplClassesForFrameworkClassInApplication( final String className,
			final ClipboardPage applicationPage, final PRThread thread )
	{
		// The ruleset list is built for this single application, so the concrete descendants come
		// from its rulesets alone rather than the whole stack.
		List<ClipboardPage> application = Lists.newArrayList();
		application.add( applicationPage );
		RulesetList runtimeRulesetList = PREngineProvider.getSession().static_ContextUtils()
				.getRuleSetListForApplication( thread, application, null, true, false, false );

		return DataProviderBridge.get().getClassMap().getConcreteDescendantsInCurrentApplication( className,
				runtimeRulesetList );
	}

	private boolean isAssociationPrefix(final String prefix, final Iterable<? extends Association> associations){
		return isPrefixMatching(associations, Association::getPurpose, prefix);
	}

	private boolean isIndexPrefix(final String prefix, final Iterable<? extends Index> indexes){
		return isPrefixMatching(indexes, Index::getPrefix, prefix);
	}

	private boolean isLinkPrefix(final String prefix, final Iterable<? extends Link> links){
		return isPrefixMatching(links, Link::getLinkedPrefix, prefix);
	}

	private <T> boolean isPrefixMatching(final Iterable<? extends T> dataIterable,
			final Function<T, String> transformation, final String prefix){
		// An item matches when its value equals the prefix either as given or in the form
		// StringUtils.quote produces, so a stored quoted prefix still matches an unquoted
		// reference.
		final String quotedPrefix = StringUtils.quote(prefix);
		return StreamSupport.stream(dataIterable.spliterator(), false)
		.map(transformation)
		.anyMatch(dataPrefix -> dataPrefix.equals(prefix) || dataPrefix.equals(quotedPrefix));
	}

	private static void checkArgumentWithLocalizedText(final PRThread thread, final boolean expression,
			final String message)
	{
		if ( !expression )
		{
			// The message is a tab-separated rule-message key and parameter; it is turned into
			// localized text through the requestor message label before being thrown.
			throw new IllegalArgumentException( thread.getPublicAPI().getLocalizedTextForParameterizedString(
					REQUESTOR_MESSAGE_LABEL, message ) );
		}
	}

}
