/*
 * Rewrites each class a report refers to into the class it is materialized with: the applies-to
 * class, every join class and every associated class. It also records every prefix-to-class pair
 * and adds the tenant id for multi-tenant reporting. resolve keeps a fixed order: it defaults the
 * base prefix, maps the main class, then joins, then associations, adds the tenant id, and finally
 * validates prefixes. Validation comes last because it reads the base prefix and the final class
 * names. Each mapping passes the class through getWorkPoolforAbstractClass with the runtime work
 * pool. When implementation classes are requested and the report is not a dynamic union, it then
 * swaps in the implementation class. Configuration and database errors are rethrown as
 * UnexpectedResolveReportException.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.Association;
import com.lanritec.belvarex.data.external.rd.model.Index;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.function.BiConsumer;

/**
 * Resolver class for mapping all the classes to their respective materialization classes. Also adds the tenant id to the
 * prepared values for multi-tenant reporting
 */
public class ClassResolver implements Resolver {

	private static final String VERSION = ModuleVersion.register("$Id: ClassResolver.java 192532 2016-05-12 11:41:02Z bjones $");

	/**
	 * Runs once per resolve, after the main class name is final. The public constructor supplies
	 * the default, and the package-private constructor accepts any other updater.
	 */
	private final BiConsumer<ReportContent, PRThread> classInformationUpdater;

	/**
	 * Instantiates the resolver
	 */
	public ClassResolver() {
		// The default updater passes only the basic info, not the whole content, to
		// CommonUtils.updateClassInformation.
		this((content, thread) -> CommonUtils.updateClassInformation(content.getBasicInfo(), thread));
	}

	/**
	 * Constructor accepting a <code>BiConsumer</code> functional interface, which defaults to
	 * {@link CommonUtils#updateClassInformation(com.lanritec.belvarex.data.external.rd.model.ReportContentBasicInfo, PRThread)}.
	 *
	 * @param classInformationUpdater
	 *            to update class information in the basic info
	 */
	ClassResolver(BiConsumer<ReportContent, PRThread> classInformationUpdater) {
		// No null check is made here. A null updater fails only when mapAppliesToClass calls it.
		this.classInformationUpdater = classInformationUpdater;
	}

	/**
	 * Maps all classes in the report to their respective materialization classes
	 *
	 * @param content
	 *            report content
	 * @param paramPage
	 *            param page of the report
	 * @param thread
	 *            PR Thread
	 */
	@Override
	public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread) {
		// The base prefix must be set before performValidations, which compares every other prefix
		// against it.
		setBaseTablePrefix(content);
		mapAppliesToClass(content, thread);
		mapJoinClasses(content, thread);
		mapAssociations(content, thread);
		PrepValUtils.addTenantIdToPreparedValuesForMT(content, thread);
		performValidations(content, thread);
	}

	private void setBaseTablePrefix(ReportContent content) {
		// The default is applied only when the prefix is blank, the report is neither a sub-report
		// nor a set query, and it has no content source. A plain report with an empty prefix gets
		// "PC0", while a sub-report keeps its blank prefix.
		if (StringUtils.isBlank(content.getBasicInfo().getBaseTablePrefix()) && !content.getBasicInfo().isSubReport() && !content.getBasicInfo().isSetQuery() && (content.getBasicInfo().getContentSource() == null)) {
			content.getBasicInfo().setBaseTablePrefix("PC0");
		}
	}

	/**
	 * Maps the className to its respective materialization class.
	 *
	 * @param content
	 *            report content
	 * @param thread
	 *            PR Thread
	 */
	private void mapAppliesToClass(ReportContent content, PRThread thread) {
		String className;
		// A dynamic union keeps its class name as given and also skips the implementation-class
		// swap below.
		if (CommonUtils.isDynamicUnion(content)) {
			className = content.getBasicInfo().getClassName();
		} else {
			className = CommonUtils.getWorkPoolforAbstractClass(content.getBasicInfo().getClassName(), content.getRuntimeInfo().getWorkPool(), content, thread);
		}
		content.getBasicInfo().setClassName(className);
		// The main class is registered under the empty prefix, and registered again under the same
		// prefix if the implementation class replaces it.
		CommonUtils.updatePagesAndClasses("", className, content.getPagesAndClasses());

		try {
			if (content.getBasicInfo().isUseImplementationClass() && !CommonUtils.isDynamicUnion(content)) {
				String implClassName = CommonUtils.getImplClassForFrameworkClass(content.getBasicInfo().getClassName(), thread);
				content.getBasicInfo().setClassName(implClassName);
				CommonUtils.updatePagesAndClasses("", implClassName, content.getPagesAndClasses());
			}
		} catch (InvalidConfigurationException ex) {
			throw new UnexpectedResolveReportException(ex);
		}

		// The updater runs after any swap, so it sees the implementation class when one was used.
		classInformationUpdater.accept(content, thread);
	}

	/**
	 * Maps the join classes to their respective materialization classes.
	 *
	 * @param content
	 *            report content
	 * @param thread
	 *            PR Thread
	 */
	private void mapJoinClasses(ReportContent content, PRThread thread) {

		for (Join join : content.getJoins()) {
			// Each join is mapped the same way as the main class, but pages and classes are keyed
			// by the join's own prefix.
			String className = CommonUtils.getWorkPoolforAbstractClass(join.getClassName(), content.getRuntimeInfo().getWorkPool(), content, thread);
			join.setClassName(className);
			CommonUtils.updatePagesAndClasses(join.getPrefix(), className, content.getPagesAndClasses());

			try {
				if (content.getBasicInfo().isUseImplementationClass() && !CommonUtils.isDynamicUnion(content)) {
					String implClassName = CommonUtils.getImplClassForFrameworkClass(join.getClassName(), thread);
					join.setClassName(implClassName);
					CommonUtils.updatePagesAndClasses(join.getPrefix(), implClassName, content.getPagesAndClasses());
				}
			} catch (InvalidConfigurationException ex) {
				throw new UnexpectedResolveReportException(ex);
			}
			
			try {
				// The database name is read from the final class, so for a swapped join it belongs
				// to the implementation class.
				ClassDefinition classDef = thread.getDatabase().getClassDef(join.getClassName());
				String joinDBName = classDef.getDatabase();
				join.setDatabaseName(joinDBName);
			} catch(DatabaseException ex){
				throw new UnexpectedResolveReportException(ex);
			}
		}
	}

	/**
	 * Maps the associated class to its respective materialization class.
	 *
	 * @param content
	 *            report content
	 * @param thread
	 *            PR Thread
	 */
	private void mapAssociations(ReportContent content, PRThread thread) {

		for (Association asn : content.getAssociations()) {
			// Associations are keyed in pages and classes by their purpose, which acts as their
			// prefix.
			String className = CommonUtils.getWorkPoolforAbstractClass(asn.getAssociatedClass(), content.getRuntimeInfo().getWorkPool(), content, thread);
			asn.setAssociatedClass(className);
			CommonUtils.updatePagesAndClasses(asn.getPurpose(), className, content.getPagesAndClasses());

			try {
				if (content.getBasicInfo().isUseImplementationClass() && !CommonUtils.isDynamicUnion(content)) {
					String implClassName = CommonUtils.getImplClassForFrameworkClass(asn.getAssociatedClass(), thread);
					asn.setAssociatedClass(implClassName);
					CommonUtils.updatePagesAndClasses(asn.getPurpose(), implClassName, content.getPagesAndClasses());
				}
			} catch (InvalidConfigurationException ex) {
				throw new UnexpectedResolveReportException(ex);
			}
			
			try {
				ClassDefinition classDef = thread.getDatabase().getClassDef(asn.getAssociatedClass());
				String joinDBName = classDef.getDatabase();
				asn.setDatabaseName(joinDBName);
			} catch(DatabaseException ex){
				throw new UnexpectedResolveReportException(ex);
			}
		}
	}

	private void performValidations(ReportContent content, PRThread thread) {
		validateReservedPrefixesAndPopulatePrefixMap(content, thread);
	}

	private void validateReservedPrefixesAndPopulatePrefixMap(ReportContent content, PRThread thread) {
		String baseTablePrefix = content.getBasicInfo().getBaseTablePrefix();

		// The base prefix is recorded first, then each join, association, index and sub-report
		// prefix with its class.
		CommonUtils.populatePrefixToClassMap(content, baseTablePrefix, content.getBasicInfo().getClassName());

		// No prefix may reuse the base table prefix

		/* checking the getJoins prefix */
		for (Join join : content.getJoins()) {
			// Prefixes are compared with the base prefix ignoring case, so a join prefix "pc0"
			// clashes with the base prefix "PC0".
			validateReservedPrefix(baseTablePrefix, join.getPrefix(), content, thread);
			CommonUtils.populatePrefixToClassMap(content, join.getPrefix(), join.getClassName());
		}

		/* checking the association prefix */
		for (Association asn : content.getAssociations()) {
			validateReservedPrefix(baseTablePrefix, asn.getPurpose(), content, thread);
			CommonUtils.populatePrefixToClassMap(content, asn.getPurpose(), asn.getAssociatedClass());
		}

		/* checking the indexes prefix */
		for (Index index : content.getIndexes()) {
			validateReservedPrefix(baseTablePrefix, index.getPrefix(), content, thread);
			CommonUtils.populatePrefixToClassMap(content, index.getPrefix(), index.getIndexClass());
		}

		for (SubReport sr : content.getSubreports()) {
			// Sub-report prefixes are validated and recorded like the others, using the
			// sub-report's class name.
			validateReservedPrefix(baseTablePrefix, sr.getPrefix(), content, thread);
			CommonUtils.populatePrefixToClassMap(content, sr.getPrefix(), sr.getClassName());

		}

	}

	private void validateReservedPrefix(String basePrefix, String joinPrefix, ReportContent content, PRThread thread) {

		if (basePrefix.equalsIgnoreCase(joinPrefix)) {
			String message = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzReservedPrefixReport");
			ValidationUtils.throwException(message,content);
		}
	}

	@Override
	public String getName() {
		return "Class";
	}
}
