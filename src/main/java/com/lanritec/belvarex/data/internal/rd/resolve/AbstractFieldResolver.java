package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.Order;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.reference.FunctionReferenceResolver;
import com.lanritec.belvarex.data.internal.rd.reference.GenericPropertyReferenceResolver;
import com.lanritec.belvarex.data.internal.rd.reference.PropertyReference;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.SecurityPolicyUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Function;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Abstract class provides list, aggregate and group fields resolver
 *
 */
public abstract class AbstractFieldResolver
{
    private static final String VERSION = ModuleVersion
        .register("$Id: AbstractFieldResolver.java 190067 2016-04-29 13:23:10Z JaneExample $");

    static final LogHelper oLog = new LogHelper(AbstractFieldResolver.class);

    /**
     * Resolves the list , aggregate and group fields.
     *
     * @param fields
     *            The list of List , aggregate and group fields
     * @param content
     *            The reference to the report Content
     * @param thread
     *            The thread is the current thread.
     */
    protected void resolveFields(final List<? extends ProjectionField> fields,
            final ReportContent content, final PRThread thread)
    {
         // Field numbering starts at 1 by default; this index feeds the hashed alias and the
         // ordering position.
         resolveFields(1,fields,content,thread);
    }

    /**
     * Resolves the fields, numbering them from the given start index.
     */
    protected void resolveFields(final int loopStartIndex,final List<? extends ProjectionField> fields,
        final ReportContent content, final PRThread thread)
    {
        // Order-by-only fields do not take a position, so the next selected field reuses the same
        // index.
        int loopIndex = loopStartIndex;
        // One AliasIndex per call keeps function aliases numbered separately for each field list,
        // e.g. two text functions get pyTextValue(1) and pyTextValue(2).
        final AliasIndex aliasIndex = new AliasIndex();
        final List fieldsNotSelected = new ArrayList();

        // The steps run in this order because each needs the previous: the column alias needs the
        // resolved reference, the hash needs the alias, and the ordering needs the index.
        for (final ProjectionField field : fields)
        {
            // Resolve the reference.
            resolveField(field, aliasIndex, content, thread);

            // Compute and update column alias.
            setColumnAlias(field, aliasIndex, content, thread);

            // Create a hash value of column alias.
            hashColumnAlias(field, loopIndex);

            // Set order by related information in the order by map.
            setOrderByLogic(field, loopIndex, content);

            if (field.isOrderByFiled())
            {
                // Order-by-only fields stay in the ordering but are removed from the selected fields.
                fieldsNotSelected.add(field);
            }

            // Update the global index.
            if (!field.isOrderByFiled())
            {
                loopIndex++;
            }

        }
        // Fields are removed after the loop, not during it, so the iteration over the list is not
        // disturbed; the list must therefore be modifiable.
        fields.removeAll(fieldsNotSelected);
    }

    /**
     *
     * Resolves the field.
     *
     * @param field
     *            the reference to the field which is to be resolved.
     * @param aliasIndex
     *            the reference to AliasIndex
     * @param content
     *            the reference to the report Content
     * @param thread
     *            The thread is the current thread.
     */
    @SuppressWarnings("deprecation")
    void resolveField(final ProjectionField field, final AliasIndex aliasIndex,
            final ReportContent content, final PRThread thread)
    {

        if (ValidationUtils.isFunctionReference(field.getName()))
        {
            resolveFunction(field, aliasIndex, content, thread);
            // The function is resolved first so its secure flag can be checked; a secure function
            // is always rejected.
            if (field.getFunction().isSecureProperty())
            {
                ValidationUtils.throwPropertySecurityException(field.getName(), content);
            }
            return;
        }
        else if (ValidationUtils.isInternalProperty(field.getName()))
        {
            resolveInternalFields(field, content, thread);
            return;
        }

        // A null result means no resolver recognised the name, and that is reported as an
        // unsupported reference type.
        final PropertyReference ref = GenericPropertyReferenceResolver.getInstance().resolve(
            field.getName(), content.getBasicInfo().getClassName(), content, thread);

        if (ref == null)
        {
            throw new UnexpectedResolveReportException(thread.getPublicAPI()
                .getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel",
                    "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzNotSupportedRefType\t"
                        + field.getName()));
        }
        // The encrypted flag is set before the check below, which rejects encrypted properties
        // unless the field explicitly allows secure properties.
        if (SecurityPolicyUtils.isPropertyEncrypted(ref.getClassName(), ref.getPropertyName(),
            thread))
        {
            field.setEncryptedField(true);
        }
        if (!field.isAllowSecureProperty() && field.isEncryptedField())
        {
            ValidationUtils.throwPropertyEncryptionSecurityException(ref.getPropertyName(), content);
        }
        if (!field.isAllowSecureProperty() && SecurityPolicyUtils
            .isSecureProperty(ref.getPrefix(), ref.getPropertyName(), ref.getReference(),
                ref.getMappedPrefix(), content, thread))
        {
            ValidationUtils.throwPropertySecurityException(ref.getPropertyName(), content);

        }
        field.setPrefix(ref.getPrefix());
        field.setClassName(ref.getClassName());
        field.setPropertyName(ref.getPropertyName());
        field.setPropertyType(resolveAndGetPropertyType(ref.getPropertyType(), field));
        field.setColumnType(resolveAndGetColumnType(ref.getColumnType(),
            content.getBasicInfo().getDatabaseType(), field));
        switch (ref.getType())
        {
            case STREAM:
                field.setReferenceType(ReferenceType.STREAM);
                field.setReadFromStream(true);
                break;
            case LINK:
            case STANDARD:
                field.setReferenceType(CommonUtils.getReferenceType(ref.getReference(), content));
                field.setColumnName(ref.getColumnName());
                break;
            case SUBREPORT:
                // A subreport that is not joined cannot be selected through a join, so the
                // subclass handles the direct reference before the common subreport settings are
                // applied.
                if (ValidationUtils.isDoNotJoinSubReport(ref.getPrefix(),
                    content.getSubreports()))
                {
                    handleSubReportDirectReference(field, thread, content);
                }
                field.setReferenceType(ReferenceType.SUBREPORT);
                field.setColumnName(ref.getColumnName());
                field.setMappedAlias(ref.getMappedAlias());
                field.setMappedPrefix(ref.getMappedPrefix());
                break;
            default:
                throw new UnexpectedResolveReportException(thread.getPublicAPI()
                    .getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel",
                        "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzNotSupportedRefType\t"
                            + field.getName()));
        }
    }

    /**
     * Resolves the internal fields.
     *
     * @param field
     *            The list, aggregate or the group field
     * @param content
     *            The report content.
     * @param thread
     *            The thread is the current thread.
     */
    private void resolveInternalFields(final ProjectionField field, final ReportContent content,
            final PRThread thread)
    {
        // Internal fields are split at the first dot. "Col" gives the base table prefix and column
        // "Col"; "T.Col" gives prefix "T" and column "Col"; ".Col" gives the base table prefix and
        // column "Col".
        final int indexOfDot = field.getName().indexOf('.');
        // if .(dot) is not available, table name is baseTablePrefix
       if(indexOfDot == -1)
       {
           field.setColumnName(field.getName());
           field.setPrefix(content.getBasicInfo().getBaseTablePrefix());
       }
       // if .(dot) is available, table name is the string before the dot
       else if(indexOfDot > 0)
       {
           field.setColumnName(field.getName().substring(indexOfDot + 1));
           field.setPrefix(field.getName().substring(0, indexOfDot));
       }
       // if .(dot) is starting from 0th position of the string tablename is basetablePrefix, remove the first character.
       else
       {
           field.setColumnName(field.getName().substring(1));
           field.setPrefix(content.getBasicInfo().getBaseTablePrefix());
       }
       // Internal fields have no property metadata, so the label serves as the property name and
       // the type is always TEXT.
       field.setPropertyName(field.getLabel());
       field.setPropertyType(PropertyType.TEXT);
    }

    /**
     * Resolves the function and creates the alias for it.
     *
     * @param field
     *            The list, aggregate or the group field
     * @param aliasIndex
     *            The AliasIndex
     * @param content
     *            The report content.
     * @param thread
     *            The thread is the current thread.
     */
    private void resolveFunction(final ProjectionField field, final AliasIndex aliasIndex,
            final ReportContent content, final PRThread thread)
    {
        // Highthroughput dummy function
        if (field.getName().startsWith("@@BIXDummyFunctionForHighThroughputDownload"))
        {
            // This marker function is not resolved against the class; it only carries the label,
            // and later steps skip its alias numbering and hashing.
            final Function function =
                new Function("@@BIXDummyFunctionForHighThroughputDownload",
                    "BIXDummyFunctionForHighThroughputDownload");
            function.setLabel(field.getLabel());

            // The dummy function is not late resolved
            field.setLateResolve(false);
            field.setFunction(function);
            return;
        }

        final Function function = FunctionReferenceResolver.getInstance().resolve(field.getName(),
            content.getBasicInfo().getClassName(), content, thread);

        field.setFunction(function);
        field.setPrefix(content.getBasicInfo().getBaseTablePrefix());
        field.setClassName(content.getBasicInfo().getClassName());
        // Function return types go through the same subclass hooks as property types, so overrides
        // apply to both.
        field.setPropertyType(resolveAndGetPropertyType(function.getReturnPropertyType(), field));
        field.setColumnType(resolveAndGetColumnType(function.getReturnColumnType(),
            content.getBasicInfo().getDatabaseType(), field));
        field.setReferenceType(ReferenceType.FUNCTION);
        field.setLateResolve(function.isLateResolve());
    }

    /**
     * Call-back method to fix the return type of the property reference.
     *
     * The default implementation for this method performs no operation.
     *
     * @param propertyType
     *            the property type to be fixed.
     * @param field
     *            the field in context.
     * @return the fixed property type.
     */
    protected PropertyType resolveAndGetPropertyType(final PropertyType propertyType,
            final ProjectionField field)
    {
        return propertyType;
    }

    /**
     * Call-back method to fix the return type of the column type.
     *
     * The default implementation for this method performs no operation.
     *
     * @param columnType
     *            the column type to be fixed.
     * @param databaseType
     *            the type of database the property is associated with.
     * @param field
     *            the field in context.
     * @return the fixed column type.
     */
    protected ColumnType resolveAndGetColumnType(final ColumnType columnType,
            final DatabaseType databaseType, final ProjectionField field)
    {
        return columnType;
    }

    /**
     * Compute and update column alias.
     *
     * @param field
     *            The list, aggregate or the group field
     * @param aliasIndex
     *            The AliasIndex
     * @param content
     *            The report content.
     * @param thread
     *            The thread is the current thread.
     */
    protected void setColumnAlias(final ProjectionField field,
            final AliasIndex aliasIndex, final ReportContent content, final PRThread thread)
    {
        // The dummy function's alias is the text between the first "(" and the final character,
        // which is assumed to be ")"; e.g. "@@BIX...(  X )" gives "X".
        if (ValidationUtils.isFunctionReference(field.getName()))
       {
            // Highthroughput dummy function
            if (field.getName().startsWith("@@BIXDummyFunctionForHighThroughputDownload"))
            {
                // Take expression which goes in brackets
                final String alias = field.getName()
                    .substring(field.getName().indexOf('(') + 1, field.getName().length() - 1)
                    .trim();
                field.setColumnAlias(alias);
                return;
            }

            // Set alias for function.
            final String alias =
                getAliasForFunction(field.getFunction().getReturnPropertyType(), aliasIndex, thread,
                    content);
            // Function results get a synthetic, per-type numbered name. The property name is
            // always replaced, but a mapped column keeps its existing column alias.
            field.setPropertyName(alias);
            if (!field.isMappedColumn())
            {
                field.setColumnAlias(alias);
            }
       }
        else if(ValidationUtils.isInternalProperty(field.getName()))
        {
            field.setColumnAlias(field.getLabel());
        }
        else if (content.getBasicInfo().isReplacePreparedValuesSet())
        {
            // replace parentheses with empty string in the name
            if (field.getReferenceType() == ReferenceType.STREAM && !field.isMappedColumn())
            {
                // For stream fields with prepared values replaced, parentheses are stripped from
                // the alias only when both are present; otherwise the alias is left as it was.
                if (field.getPropertyName().contains("(") && field.getPropertyName().contains(")"))
                {
                    field
                        .setColumnAlias(field.getPropertyName().replace("(", "").replace(")", ""));
                }
            }
            else if (!field.isMappedColumn())
            {
                field.setColumnAlias(field.getPropertyName());
            }
        }
        else if (!content.getBasicInfo().isReplacePreparedValuesSet() && !field.isMappedColumn())
        {
            // Create the column alias.
            field.setColumnAlias(field.getPropertyName());
        }
    }

    /**
    * Hash the column alias
    *
    * @param field The list, aggregate or the group field
    * @param index The index value
    *
    */
    protected void hashColumnAlias(final ProjectionField field, final int index)
    {
        // Subreport fields are hashed from the property name, and all other fields from the column
        // alias; both are combined with the selection index so equal names at different positions
        // hash apart.
        String hashedValue = null;

        // Hash the column alias
        if (field.getReferenceType() == ReferenceType.SUBREPORT)
        {
                hashedValue = CommonUtils.hashColumnAlias(field.getPropertyName(), index,
                    getHashSuffix());
                
        }
        else
        {
            hashedValue =
                CommonUtils.hashColumnAlias(field.getColumnAlias(), index, getHashSuffix());
        }

        // Do not run hashing logic for BIX Highthroughput fake functions
        if (!field.getName().startsWith("@@BIXDummyFunctionForHighThroughputDownload"))
        {
            field.setHashedValue(hashedValue);
        }

    }

    /**
     * Subclasses may override this to keep hashed aliases distinct between field kinds; the
     * default adds nothing.
     */
    protected String getHashSuffix()
    {
        return "";
    }

    /**
     * Set the OrderBy Logic
     * @param field The list, aggregate or the group field
     * @param index The Loop index value
     * @param content The report content.
     */
    protected void setOrderByLogic(final ProjectionField field, final int index,
            final ReportContent content)
    {
        // A sort order of 0 or 99999 means the field is not sorted. Any other value is used as a
        // key in the ordering map, so fields with the same sort order replace each other there.
        if (field.getSortOrder() == 99999
                || field.getSortOrder() == 0)
        {
            return; // no ordering to populate.
        }
        else
        {
            content.getOrdering().put(field.getSortOrder(),
                    new Order(index, field.getSortType(),field));
            content.getBasicInfo().setOrdered(true);
        }
    }

    /**
     * Handle the Subreport direct reference
     * @param field The list, aggregate or the group field
     * @param thread The current thread.
     * @param content The report content.
     */
    abstract protected void handleSubReportDirectReference(ProjectionField field, PRThread thread,
            ReportContent content);

    /**
     * Get the alias for the function.
     *
     * @param propertyType
     *            The type of the property
     * @param aliasIndex
     *            The index value for the alias
     * @param thread
     *            The thread
     * @param content
     *            The Report Content
     *
     * @return the alias for the function
     */
    private String getAliasForFunction(final PropertyType propertyType,
            final AliasIndex aliasIndex, final PRThread thread, final ReportContent content)
    {
        String alias = "";

        // Each return type has its own counter, starting at 1, e.g. one DATE and then one INTEGER
        // function give pyDateValue(1) and pyIntegerValue(1). Unsupported return types are
        // rejected.
        switch (propertyType)
        {
            case TEXT:
            case STRING:
                alias = "pyTextValue(" + (++aliasIndex.text) + ")";
                break;

            case TRUEFALSE:
                alias = "pyBooleanValue(" + (++aliasIndex.trueFalse) + ")";
                break;

            case DATE:
                alias = "pyDateValue(" + (++aliasIndex.date) + ")";
                break;

            case DATETIME:
                alias = "pyDateTimeValue(" + (++aliasIndex.dateTime) + ")";
                break;

            case TIMEOFDAY:
                alias = "pyTimeValue(" + (++aliasIndex.timeOfDay) + ")";
                break;

            case INTEGER:
                alias = "pyIntegerValue(" + (++aliasIndex.integer) + ")";
                break;

            case DECIMAL:
            case DOUBLE:
                alias = "pyDecimalValue(" + (++aliasIndex.decimal) + ")";
                break;

            default:
                throw new UnexpectedResolveReportException(
                    thread
                        .getPublicAPI()
                        .getLocalizedTextForParameterizedString(
                            "pxRequestor.pyMessageLabel",
                            "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidReturntype\t"
                                + propertyType));
        }


        return alias;
    }

    /**
     * Class to hold an index value for create alias name for function/internal properties
     *
     */
    protected static class AliasIndex
    {
        /**
         * The counters start at zero and are pre-incremented, so the first alias of each type is
         * numbered 1.
         */
        int text;

        int trueFalse;

        int date;

        int dateTime;

        int timeOfDay;

        int integer;

        int decimal;

        int count;

        int value;

        int average;
    }

}
