/*
 * Rewrites the class-name filter of a report's base query and of each of its joins so that it
 * compares the class column with a concrete list of class names, and appends a service policy's
 * filter logic to the runtime logic. resolve checks that there is a union class override or policy
 * logic, then optimizeFilters finds the matching class filter in the base filters and in each join
 * and passes it to processOptimizeFilters. That method either takes the comma-separated override
 * list as it is or narrows it by the filter's own runtime values through applyFilter and
 * processFilterOperation. It then replaces the filter's runtime values and registers each new
 * value as a prepared value on the content. One override list is shared by the base filter and
 * every join filter, and the negative operations remove entries from it, so later filters see the
 * narrowed list; the isApplyFilters flag is also carried from one call to the next.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for optimizing AutoAddedObjClass named filters in the base query
 * and joins, replacing their runtime values with the applicable class names.
 */
public class ObjClassOptimizer
{

    private static final String VERSION = ModuleVersion.register("$Id: ObjClassOptimizer.java 194395 2016-05-25 09:10:24Z jdoe $");
    static final LogHelper oLog = new LogHelper(ObjClassOptimizer.class);

    /**
     * Main worker method for optimizing AutoAddedObjClass filters
     *
     * @param content
     * @param paramPage
     * @param thread
     */
    public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread)
    {
        // Without a union class override or a service policy's filter logic there are no class
        // names to substitute and no logic to add, so nothing is changed.
        if(content.getFilterInfo().getUnionClassOverride() == null && StringUtils.isBlank(content.getFilterInfo().getPolicyFilterLogic()))
        {
            return;
        }
        optimizeFilters(content.getFilterInfo(), content, thread);
    }

    /**
     * Method responsible for generating runtime filter logic for base table
     * and join class filters
     *
     * @param fInfo
     * @param content
     * @param thread
     */
    private void optimizeFilters(FilterInfo fInfo, ReportContent content, PRThread thread)
    {
        // Candidate class names taken from the union override; a null override gives an empty
        // list, which processOptimizeFilters treats as nothing to substitute. Example: " A-X, A-Y"
        // has its spaces removed and is split on commas into ["A-X", "A-Y"].
        List<String> descendantClasses = null;
        if (fInfo.getUnionClassOverride() == null)
        {
            descendantClasses = new ArrayList<>();
        }
        else
        {
            descendantClasses = new ArrayList(Arrays.asList(fInfo.getUnionClassOverride().replaceAll(" ", "").split(",")));

        }
        // Set once a class filter is found that the runtime logic leaves out, or once a filter has
        // been narrowed. Later calls then intersect the override list with their own filter's
        // values instead of taking it whole.
        boolean isApplyFilters = false;
        for (Filter f : fInfo.getFilters())
        {
            // A policy defined on the base class skips the base-filter search entirely; join
            // filters are still processed below.
            if(StringUtils.isNotBlank(fInfo.getPolicyFilterLogic()) && content.getBasicInfo().isPolicyDefinedOnBaseClass())
            {
                break;
            }
            // A base filter is matched either by its logic name (prefix plus "AutoAddedObjClass")
            // or by comparing the base table's pxObjClass column.
            if (f.getLogic().equals(content.getBasicInfo().getBaseTablePrefix() + "AutoAddedObjClass") ||
                    ((content.getBasicInfo().getBaseTablePrefix().equals(f.getLeftOperand().getPrefix())
                    && f.getLeftOperand().getPropertyName().equals("pxObjClass"))))
            {
                // The filter is only rewritten when it actually takes part in the query: there is
                // no runtime logic, or the logic refers to this filter's name.
                if(fInfo.getRuntimeLogic() == null || fInfo.getRuntimeLogic().contains(f.getLogic()))
                {
                    isApplyFilters = processOptimizeFilters(descendantClasses, fInfo, f, content, false, isApplyFilters, thread);
                    //Assumption:  only one AutoAddedObjClass will be present in the base filterinfo.
                    //so processing can be stopped here.
                    break;
                }
                else
                {
                    // The filter is left out of the runtime logic, so the search continues, and
                    // any class filter found later is narrowed by its own values.
                    isApplyFilters = true;
                }

            }
        }

        //if service policy is specified, its filters can be added to service runtime logic
        if(StringUtils.isNotBlank(fInfo.getPolicyFilterLogic()) && !content.getBasicInfo().isPolicyDefinedOnBaseClass())
        {
           // Runs after the base-filter loop, so the policy logic is added whether or not a class
           // filter was rewritten, and the same string becomes both the runtime logic and the
           // logic.
           String runtimeLogic = fInfo.getRuntimeLogic();
           if (StringUtils.isBlank(runtimeLogic))
           {
              runtimeLogic = fInfo.getPolicyFilterLogic();
           }
           else
           {
              // The policy logic is ANDed to the existing runtime logic as one unit.
              runtimeLogic += " AND " + fInfo.getPolicyFilterLogic();
           }
           fInfo.setRuntimeLogic(runtimeLogic);
           fInfo.setLogic(runtimeLogic);
        }


        //-- Also optimize the AutoAddedObjClass filters in the joins' filterinfo.
        Iterator jIt = content.getJoins().iterator();
        while (jIt.hasNext())
        {
            Join join = (Join)jIt.next();

            FilterInfo joinFilterInfo = join.getFilterInfo();
            Iterator jifIt = joinFilterInfo.getFilters().iterator();
            while (jifIt.hasNext())
            {
                Filter f = (Filter)jifIt.next();
                // Policy conditions in a join are never rewritten here, even if they compare
                // pxObjClass.
                if(f.isPolicyCondition())
                {
                    continue;
                }
                // Unlike the base case, a join filter must meet all three tests: base prefix,
                // pxObjClass column and the AutoAddedObjClass logic name. Only the first such
                // filter in each join is processed.
                if (f.getLeftOperand().getPrefix().equals(content.getBasicInfo().getBaseTablePrefix())
                    && f.getLeftOperand().getPropertyName().equals("pxObjClass")
                    && f.getLogic().equals(content.getBasicInfo().getBaseTablePrefix() + "AutoAddedObjClass"))
                {
                    // isJoinFilter is true, so the override list is always narrowed by this join
                    // filter's own values, and the updated flag is passed on to the next join.
                    isApplyFilters = processOptimizeFilters(descendantClasses, fInfo, f, content, true, isApplyFilters, thread);
                    break;
                }
            }
        }
    }

    /**
     * Returns the isApplyFilters flag, set to true whenever the narrowing branch was taken, so the
     * caller can pass it to the next filter. It updates the filter, the content's prepared values
     * or the parent's set operation, depending on whether any class names remain.
     */
    private boolean processOptimizeFilters(List descendantClasses, FilterInfo fInfo, Filter f, ReportContent content, boolean isJoinFilter,
            boolean isApplyFilters, PRThread thread)
    {

        List<String> classList = new ArrayList();
        // Narrowing is used when a prior filter required it, or when the class is overridden and
        // this base filter was matched by its pxObjClass column rather than by its
        // AutoAddedObjClass name.
        if (((fInfo.isClassOverridden() && !f.getLogic().contains("AutoAddedObjClass") && !isJoinFilter) || isApplyFilters))
        {
            if ((!isJoinFilter) && (!content.getBasicInfo().isMetadataUnion()))
            {
                // A base filter outside a metadata union takes the override list as it is, without
                // consulting the filter's current values.
                classList = descendantClasses;
            }
            else
            {
                // Keeps only the override classes that satisfy the filter's operation and runtime
                // values; this may remove entries from the shared descendantClasses list.
                classList = applyFilter(descendantClasses, f, false);
            }
            isApplyFilters = true;
        }
        else
        {
            classList = descendantClasses;
        }

        if (!classList.isEmpty())
        {
            // Old values are cleared first so the rewritten filter holds only the classes chosen
            // here.
            f.getRuntimeValues().clear();
            // In a metadata union that is not a set query and has no class override, only the
            // first class is used and the filter keeps its current operation.
            if (content.getBasicInfo().isMetadataUnion() && !content.getBasicInfo().isSetQuery() && !fInfo.isClassOverridden())
            {
                String preparedValue = classList.get(0);
                // For LIKE the single class becomes a prefix pattern, e.g. "A-X" is bound as
                // "A-X%".
                if (f.getRuntimeOperation() == OperatorType.LIKE)
                {
                    preparedValue = preparedValue + "%";
                }
                //Search case insensitive
                if(f.isCaseInsensitive())
                {
                    preparedValue = preparedValue.toUpperCase();
                }

                // Each value is both attached to the filter and registered on the content's
                // prepared values.
                Value value = PrepValUtils.getAppropriateValue(preparedValue, content, ColumnType.VARCHAR, content.getBasicInfo().getDatabaseType(), null, 'A');
                f.addRuntimeValue(value);
                PrepValUtils.addPreparedValue(value, content);
            }
            else
            {
                // Example: ["A-X"] gives EQ 'A-X', while ["A-X", "A-Y"] gives IN with two bound
                // values.
                f.setRuntimeOperation(classList.size() == 1 ? OperatorType.EQ : OperatorType.IN);
                for (String descClassName : classList)
                {
                    if(f.isCaseInsensitive())
                    {
                        descClassName = descClassName.toUpperCase();
                    }
                    Value value = PrepValUtils.getAppropriateValue(descClassName.trim(), content, ColumnType.VARCHAR,
                        content.getBasicInfo().getDatabaseType(), null, 'A');
                    f.addRuntimeValue(value);
                    PrepValUtils.addPreparedValue(value, content);
                }
            }
        }
        else if (content.getBasicInfo().isSetQuery() && content.getBasicInfo().isMetadataUnion())
        {
            //If the report definition has some set container which will not generate the resultset,
            //then generate setoperation without that token.
            ReportContent mainContent = content.getBasicInfo().getParent();
            String newSetQueryLogic = LogicUtils.removeTokenFromSetOperation(mainContent.getSetOperationInfo(),
                    content.getBasicInfo().getBaseTablePrefix());
            mainContent.setSetOperationInfo(newSetQueryLogic);
        }
        else
        {
            // Override the existing runtime values with freshly prepared values.
            int index = 0;
            // With nothing to substitute, the existing values are rebuilt as VARCHAR prepared
            // values in place, keeping their order and count.
            for (Value value : f.getRuntimeValues())
            {
                Value newValue = PrepValUtils.getAppropriateValue(value.getResolvedValue(), content, ColumnType.VARCHAR, content.getBasicInfo().getDatabaseType(), null, 'A');
                PrepValUtils.addPreparedValue(newValue, content);
                f.getRuntimeValues().set(index++, newValue);
            }
        }
        return isApplyFilters;
    }

    //For each runtime value, filter the descendant classes by the filter's operation
    List<String> applyFilter(List<String> descendantClasses, Filter f, boolean copyRuntimeValue)
    {
        List<String> classes = new ArrayList();
        List<Value> classNames = f.getRuntimeValues();
        if (classNames.isEmpty())
        {
            classes = descendantClasses;
        }
        String className = null;
        for (Value value : classNames)
        {
            if(copyRuntimeValue)
            {
                // When copyRuntimeValue is set, each value is also recorded as an actual runtime
                // value before it is used for matching.
                f.addActualRuntimeValue(value);
            }
            className = value.getResolvedValue();

            switch (f.getOperationType())
            {
                case EQ :
                case CONTAINS :
                case ENDSWITH :
                case GT :
                case GTE :
                case LIKE :
                case LT :
                case LTE :
                case STARTSWITH :
                case NEQ :
                case NOTCONTAINS :
                case NOTENDSWITH :
                case NOTLIKE :
                case NOTSTARTSWITH :
                {
                    classes = processFilterOperation(f.getOperationType(), descendantClasses, classes, className);
                }
                break;
                case ISNOTNULL :
                    // Returns on the first value, so any later runtime values are not examined.
                    return descendantClasses;
                case ISNULL :
                    return classes;
                default :
                    // An operation not listed above cannot be turned into a class list and stops
                    // the resolve with an exception.
                    throw new IllegalArgumentException("Invalid operation type: " + f.getOperationType());
            }
        }
        return classes;
    }

    /**
     * Adds the descendant classes that match className to filteredClasses and returns that same
     * list; a blank className returns it unchanged. The negative cases also empty or shrink
     * descendantClasses, so a caller's later values see only what remains.
     */
    List<String> processFilterOperation(OperationType operationType, List<String> descendantClasses, List<String> filteredClasses, String className)
    {
        if (StringUtils.isBlank(className))
        {
            return filteredClasses;
        }
        switch (operationType)
        {
            case EQ :
                // Only exact override entries are kept, e.g. descendants [A, B] with values "B"
                // then "C" give [B].
                if (descendantClasses.contains(className) && !filteredClasses.contains(className))
                {
                    filteredClasses.add(className);
                }
                break;
            case CONTAINS :
            case LIKE :

                // The first and last characters of the value are dropped before the substring
                // test, e.g. "%Data-%" matches any class containing "Data-".
                className = className.substring(1, className.length() - 1);
                for (String descClass : descendantClasses)
                {
                    if (descClass.contains(className) && !filteredClasses.contains(descClass))
                    {
                        filteredClasses.add(descClass);
                    }
                }
                break;
            case ENDSWITH :
                // Only the first character is dropped, and the rest must end each kept class name.
                className = className.substring(1, className.length());
                for (String descClass : descendantClasses)
                {
                    if (descClass.endsWith(className))
                    {
                        filteredClasses.add(descClass);
                    }
                }
                break;
            case STARTSWITH :
                // Only the last character is dropped, and the rest must begin each kept class
                // name.
                className = className.substring(0, className.length() - 1);
                for (String descClass : descendantClasses)
                {
                    if (descClass.startsWith(className))
                    {
                        filteredClasses.add(descClass);
                    }
                }
                break;
            case NEQ :
            {
                // Every entry is removed from descendantClasses, so a second NEQ value can only
                // take classes out of the result. Example: [A, B, C] with "B" gives [A, C], and
                // then "A" gives [C].
                Iterator it = descendantClasses.iterator();
                while (it.hasNext())
                {
                    String descClass = (String)it.next();
                    if (!descClass.equals(className))
                    {
                        filteredClasses.add(descClass);
                    }
                    else if (descClass.equals(className))
                    {
                        filteredClasses.remove(descClass);
                    }
                    it.remove();
                }
                filteredClasses.remove(className);
            }
            break;
            case NOTCONTAINS :
            case NOTLIKE :
            {
                // Matching classes are also removed from descendantClasses, so with several
                // runtime values each one narrows the remaining candidates and the result is the
                // intersection of the exclusions.
                className = className.substring(1, className.length() - 1);
                Iterator it = descendantClasses.iterator();
                while (it.hasNext())
                {
                    String descClass = (String)it.next();
                    if (!descClass.contains(className) && !filteredClasses.contains(descClass))
                    {
                        filteredClasses.add(descClass);
                    }
                    else if (descClass.contains(className))
                    {
                        it.remove();
                        if (descClass.contains(className))
                        {
                            filteredClasses.remove(descClass);
                        }
                    }
                }
            }
            break;
            case NOTENDSWITH :
            {
                // Like NOTLIKE but comparing suffixes: the first character of the value is
                // dropped, and every class ending with the rest is removed from both lists.
                className = className.substring(1, className.length());
                Iterator it = descendantClasses.iterator();
                while (it.hasNext())
                {
                    String descClass = (String)it.next();
                    if (!descClass.endsWith(className) && !filteredClasses.contains(descClass))
                    {
                        filteredClasses.add(descClass);
                    }
                    else if (descClass.endsWith(className))
                    {
                        it.remove();
                        if (descClass.endsWith(className))
                        {
                            filteredClasses.remove(descClass);
                        }
                    }
                }
            }
            break;
            case NOTSTARTSWITH :
            {
                // The last character of the value is dropped, and every class starting with the
                // rest is removed from both lists, so repeated values only narrow the result.
                className = className.substring(0, className.length() - 1);
                Iterator it = descendantClasses.iterator();
                while (it.hasNext())
                {
                    String descClass = (String)it.next();
                    if (!descClass.startsWith(className) && !filteredClasses.contains(descClass))
                    {
                        filteredClasses.add(descClass);
                    }
                    else if (descClass.startsWith(className))
                    {
                        it.remove();
                        if (descClass.startsWith(className))
                        {
                            filteredClasses.remove(descClass);
                        }
                    }
                }
            }
            break;
            default :
                break;
        }
        return filteredClasses;
    }

}
