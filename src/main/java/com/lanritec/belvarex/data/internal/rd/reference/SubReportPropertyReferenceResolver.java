package com.lanritec.belvarex.data.internal.rd.reference;

import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.rd.resolve.UnexpectedResolveReportException;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

/**
 * This class resolves a property reference based on sub report fields, if configured.
 *
 * @see GenericPropertyReferenceResolver
 */
public class SubReportPropertyReferenceResolver implements PropertyReferenceResolver
{
    private static final String VERSION = ModuleVersion.register(
                                              "$Id: SubReportPropertyReferenceResolver.java 190067 2016-04-29 13:23:10Z JaneExample $");

    static final LogHelper oLog = new LogHelper(SubReportPropertyReferenceResolver.class);

    /**
     * Singleton instance of this class
     */
    private static final SubReportPropertyReferenceResolver INSTANCE =
        new SubReportPropertyReferenceResolver();

    /**
     * Private constructor (Singleton)
     */
    private SubReportPropertyReferenceResolver()
    {

    }

    /**
     * Get the singleton instance of this class.
     *
     * @return SubReportPropertyReferenceResolver instance.
     */
    public static SubReportPropertyReferenceResolver getInstance()
    {
        return INSTANCE;
    }

    /**
     * @see PropertyReferenceResolver#resolve(java.lang.String, java.lang.String,
     * ReportContent, PRThread)
     */
    @Override
    public PropertyReference resolve(final String reference, final String className,
    		final ReportContent content, final PRThread thread)
    {
        PropertyReference ref = null;

        // The reference must contain a dot; without one indexOf returns -1 and substring throws.
        // The part before the first dot is the subreport prefix, e.g. "SR1.pyLabel" gives "SR1".
        String prefix = reference.substring(0, reference.indexOf("."));
        // Map the prefix to its hashed form
        prefix = ResolverUtils.getHashedPrefix(content, prefix);

        for (SubReport sr : content.getSubreports())
        {
            // Only the first subreport whose prefix matches is used; later duplicates are never
            // consulted.
            if (prefix.equals(sr.getPrefix()) == false)
            {
                continue;
            }

            // Only already processed subreports are supported here.
            final ReportContent subContent = sr.getContent();
            // A subreport whose content has not been processed yet cannot be resolved here, so the
            // call fails instead of returning null.
            if (subContent.getBasicInfo().isProcessed() == false)
            {
                throw new UnexpectedResolveReportException(
                    "Save time flow is not supported by this API");
            }

            // If no subreport matches, ref stays null so the caller can try another resolver.
            ref = resolveRuntime(content, reference, className, subContent, thread);

            break;
        }

        // search ref in the reference subreport if main report is a repeatable subreport
        if (ref == null && content.getSubreportFrom() != null)
        {
            // When this report is itself a repeatable subreport, the lookup in its source report
            // runs only if the loop above did not already resolve the reference.
            final ReportContent subContent = content.getSubreportFrom().getContent();
            ref = resolveRuntime(content, reference, className, subContent, thread);
        }

        return ref;
    }

    /**
     * Resolve generic field at runtime.
     *
     * @param parentContent the reference to parent report content
     *
     * @param baseClassName the base class of the report
     *
     * @param subRepContent report content of sub report to be processed.
     *
     * @param thread the current thread.
     *
     * @return PropertyReference Object, if resolved, null if not resolved
     */
    private PropertyReference resolveRuntime(final ReportContent parentContent,
    		final String reference, final String baseClassName,
            final ReportContent subRepContent, final PRThread thread)
    {
        // Summary subreports expose only aggregate and group columns, and list subreports only
        // list columns, so the field set searched depends on the subreport type.
        PropertyReference ref = null;

        // Check if it is resolvable using Group, Aggregate or List fields.
        if (subRepContent.getBasicInfo().isSummary())
        {
            ref = resolveRuntimeSummary(parentContent, reference, baseClassName, subRepContent, thread);
        }
        else
        {
            ref = resolveRuntimeList(parentContent, reference, baseClassName, subRepContent, thread);
        }

        return ref;
    }

    /**
     * Resolve generic field at runtime for list.
     *
     * @param parentContent the reference to parent report content
     *
     * @param baseClassName the base class of the report
     *
     * @param subRepContent report content of sub report to be processed.
     *
     * @param thread the current thread.
     *
     * @return PropertyReference Object, if resolved, null if not resolved
     */
    private PropertyReference resolveRuntimeList(final ReportContent parentContent, 
    		final String reference, final String baseClassName,
            final ReportContent subRepContent, final PRThread thread)
    {
        // Check if it is resolvable using list fields.
        return getPropertyReference(parentContent, reference, subRepContent.getListFields(), baseClassName,
            subRepContent, thread);
    }

    /**
     * Resolve generic field at runtime for summary.
     *
     * @param parentContent the reference to parent report content
     *
     * @param baseClassName the base class of the report
     *
     * @param subRepContent report content of sub report to be processed.
     *
     * @param thread the current thread.
     *
     * @return PropertyReference Object, if resolved, null if not resolved
     */
    private PropertyReference resolveRuntimeSummary(final ReportContent parentContent,
    		final String reference, final String baseClassName,
            final ReportContent subRepContent, final PRThread thread)
    {
        // Check if it is resolvable using aggregate fields.
        PropertyReference ref = getPropertyReference(parentContent, reference, subRepContent.getAggregateFields(), baseClassName,
            subRepContent, thread);

        // Aggregate fields are searched before group fields, so an alias present in both resolves
        // to the aggregate column.
        if (ref == null)
        {
            // Check if it is resolvable using group fields.
            ref = getPropertyReference(parentContent, reference, subRepContent.getGroupFields(), baseClassName, 
            subRepContent, thread);
        }
        return ref;
    }

    /**
     * Get PropertyReference object.
     *
     * @param parentContent
     *            The reference to parent report content
     * @param reference
     *            The reference name without the dot name.
     * @param fields
     *            The List containing the list,aggregate or group fields
     * @param baseClassName
     *            The base class of the report
     * @param subRepContent
     *            the reference to the report Content
     * @param thread
     *            The thread is the current thread.
     * @return PropertyReference Object, if resolved, null if not resolved
     */

    private PropertyReference getPropertyReference(final ReportContent parentContent,final String reference,
        final List<? extends ProjectionField> fields, final String baseClassName,
        final ReportContent subRepContent, final PRThread thread)
    {
        // Everything after the first dot is the alias, e.g. "SR1.pyLabel" gives "pyLabel"; a
        // reference without a dot gives the whole string.
        PropertyReference ref = null;

        // Get the alias (or property name) used for the property (without
        // prefix).
        String alias = reference.substring(reference.indexOf(".") + 1);

        for (final ProjectionField field : fields)
        {
            // A field matches on its column alias, or on its generated column alias when the alias
            // is not blank; the blank check keeps an empty alias from matching an empty generated
            // alias. Matching ignores case, and the first match wins.
            if (alias.equalsIgnoreCase(field.getColumnAlias()) == false &&
                (alias.equalsIgnoreCase(field.getGenColumnAlias()) == false || /* For streams */
                StringUtils.isBlank(alias)))
            {
                continue;
            }

            ColumnType columnType = field.getColumnType();
            PropertyType propertyType = field.getPropertyType();

            // Stream columns take their column type from the database type.
            if (field.getReferenceType() == ReferenceType.STREAM)
            {
                // Stream fields have no fixed column type, so it is derived from the database type
                // of the base class, honouring the parent report's alternate database setting.
                try
                {
                    final DatabaseType dbType = DatabaseUtils.getDatabaseTypeForClass(baseClassName,
                        parentContent.getBasicInfo().useAlternateDB(), thread);
                    columnType = DatabaseUtils.getColumnTypeForPegaType(dbType, propertyType);
                }
                catch (final DatabaseException ex)
                {
                    // A database lookup failure is not recoverable here and is rethrown unchecked.
                    throw new UnexpectedResolveReportException(ex);
                }
            }

            String baseTablePrefix = subRepContent.getBasicInfo().getBaseTablePrefix();
            String mappedAlias = field.getMappedAlias();
            String prefix = "";
            // A field from a table other than the subreport's base table is addressed through both
            // prefixes, e.g. base "A" and field prefix "B" give the mapped prefix "A.B".
            if(!(field.getPrefix().equals(subRepContent.getBasicInfo().getBaseTablePrefix())))
                prefix = subRepContent.getBasicInfo().getBaseTablePrefix() + "." + field.getPrefix();
            else
            {
                if(parentContent.getSubreportFrom() != null)
                {
                    // this condition is for Nested repeatable subreports,
                    // Example: Nested Repeatable Subreports tables AB , BC, CD, DE FK of BC 
                    // we force mapping to select alias of the DE tables not the AB tables, 
                    // instead of passing Select A.*,**AB**.Name AS Name from AB_TABLE AS A,
                    // pass Select A.*,**DE**.Name AS Name from DE_TABLE AS DE
                     prefix = parentContent.getSubreportFrom().getPrefix();
                     // For a nested repeatable subreport, the base table prefix and mapped alias
                     // come from the parent report, so the select uses the innermost table's
                     // alias.
                     baseTablePrefix =parentContent.getBasicInfo().getBaseTablePrefix();
                     mappedAlias = field.getColumnAlias();
                }
                else
                {
                     prefix = field.getPrefix();
                }
            }
            PropertyReference.Builder refBuilder = new PropertyReference.Builder();
            refBuilder.
            			reference(reference).
                        type(BasePropertyReference.Type.SUBREPORT).
                        prefix(baseTablePrefix).
                        propertyName(field.getPropertyName()).
                        className(field.getClassName()).
                        columnName(field.getColumnAlias()).
                        columnType(columnType).
                        propertyType(propertyType).
                        mappedAlias(mappedAlias).
                        mappedPrefix(prefix).
                        sourceStream(field.getReferenceType() == ReferenceType.STREAM);
            ref = refBuilder.build();

           // Stop at the first matching field; returning null means no field in this list matched.
           break;
        }

        return ref;
    }
}
