/*
 * Works out which class a report queries and records it on the report. resolveClassName starts
 * from the class name in the query definition. For dynamic unions it keeps that name; otherwise it
 * asks CommonsService to map the name through the report's work pool. When the basic info asks for
 * the implementation class and the report is not a dynamic union, it maps that result once more
 * through CommonUtils. setupClassName then stores the chosen name in the basic info and in the
 * content's pages and classes, and getDescendants lists the concrete subclasses of a class.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.CommonsService;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

import java.util.Collection;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Base class for other classes that - resolve class names
 */
public abstract class AbstractClassResolver<T extends ResolvedQuery> extends AbstractResolver<T> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected AbstractClassResolver() {}

    public static abstract class AbstractClassProcessingScope<T extends ResolvedQuery> extends AbstractProcessingScope<T> {

        private final CommonsService common;

        protected AbstractClassProcessingScope(CommonsService common, ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(context);
            this.common = common;
        }

        protected CommonsService getCommon() {
            return common;
        }
        /**
         * Resolved the class name for the report.
         * 
         * @return the complete class name
         * @throws InvalidConfigurationException if class name cannot be resolved
         */
        protected String resolveClassName() throws InvalidConfigurationException {
            ReportContent content = getContent();
            // Example: if the implementation-class flag is set on a non-union report, the base
            // class from getBaseClass is passed to getImplClassForFrameworkClass. In every other
            // case the base class is returned unchanged, and an InvalidConfigurationException from
            // getBaseClass propagates either way.
            return (getBasicInfo().isUseImplementationClass() && !CommonUtils.isDynamicUnion(content))
                    ? CommonUtils.getImplClassForFrameworkClass(getBaseClass(content, getThread()), getThread())
                    : getBaseClass(content, getThread());
        }

        private String getBaseClass(ReportContent content, PRThread thread) throws InvalidConfigurationException {
            String className = getDefinition().getClassName();
            // A missing class name in the definition stops resolution here, before any work-pool
            // lookup is attempted.
            if (className == null) {
                throw new InvalidConfigurationException("Failed to retrieve class name from original query");
            }
            // Dynamic union reports use the class name as is
            if (isDynamicUnionReport()) {
                return className;
            }

            // Non-union reports resolve the class name against the work pool taken from the
            // content's runtime info, passing the content and the current thread along.
            return getCommon().getWorkPoolforAbstractClass(className, content.getRuntimeInfo().getWorkPool(),
                                                                     content, thread);
        }

        protected void setupClassName(String className) {
            getBasicInfo().setClassName(className);
            // Also records the class in the content's pages and classes, so that list stays in
            // step with the name set in the basic info.
            getCommon().updatePagesAndClasses("", className, getContent().getPagesAndClasses());
        }

        protected boolean isDynamicUnionReport() {
            return getCommon().isDynamicUnion(getContent());
        }

        protected boolean isSummary() {
            return getDefinition().isSummary();
        }

        protected boolean isSummaryOnReport() {
            return getDefinition().isSummaryOnReport();
        }

        protected Collection<String> getDescendants(String className) {

            // The descendant iterator is wrapped in an ordered, sequential stream. Only concrete
            // classes are kept, and their names come back as an immutable list in iterator order.
            Iterator<ClassDefinition> classIter = getThread().getDatabase().getClassDef(className).getDescendantIter();

            // Returning the class names of the concrete descendant classes
            return ImmutableList.copyOf(
                StreamSupport
                    .stream(Spliterators.spliteratorUnknownSize(classIter, Spliterator.ORDERED), false)
                    .filter(ClassDefinition::isConcrete)
                    .map(ClassDefinition::getName)
                    .collect(Collectors.toList())
            );
        }
    }
}
