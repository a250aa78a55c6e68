package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.model.Index;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

/**
 * Handles resolution of index declarations. This will add the indexes as joins and filters to the report.
 * 
 */
public class IndexResolver
  implements Resolver
{
  
  private static final String VERSION = ModuleVersion.register("$Id: IndexResolver.java 161649 2015-11-04 14:37:55Z AlexSample $");
  
  static final LogHelper oLog = new LogHelper(IndexResolver.class);
  
  private static final String PEGA_RULES = "Pega-RULES";
  
  private static final String IGNORE_INDEXPURPOSE_FILTER_ON_DECLAREINDEXJOIN = "reporting/IgnoreIndexPurposeFilterOnDeclareIndexJoin";
  
  private static final String FILTERLOGIC_INCLUDING_INDEXPURPOSE = "Index AND IndexPurpose";
  
  private static final String INDEX = "Index";
  
  private static final String INDEXPURPOSE = "IndexPurpose";
  
  @Override
  public void resolve( ReportContent content, ParameterPage paramPage, PRThread thread )
  {
    // The original filter logic is wrapped in parentheses once, before any index prefixes are
    // appended, so that "A OR B" becomes "(A OR B) AND pxIndex1" rather than binding the AND to B
    // only.
    initRuntimeLogic(content);
    for (Index ind : content.getIndexes())
    {
      // update the logic to include the index
      updateRuntimeLogic(ind, content);

      // Left outer index joins get no pxIndexPurpose filter on the main query, since filtering on
      // the joined table would drop rows with no index entry; a filter whose logic already equals
      // the prefix is not added twice.
      if ( !isFilterProcessed(ind, content.getFilterInfo().getFilters()) && !(ind.getType() == JoinType.LEFTOUTER) )
      {
        content.getFilterInfo().getFilters().add(getFilter(ind));
      }

      if ( !isIndexJoinProcessed(ind, content.getJoins()) )
      {
        // Index joins go to the front of the join list, ahead of joins the report already
        // declared.
        content.getJoins().add(0, getJoin(ind));
      }
    }
  }

  /**
   * Adds parenthesis to the filter logic when no runtime logic has been set yet.
   * 
   * @param content the report definition
   */
  private void initRuntimeLogic(ReportContent content)
  {
    // wrap the logic in parentheses
    if( !StringUtils.isBlank(content.getFilterInfo().getLogic()) && 
        StringUtils.isBlank(content.getFilterInfo().getRuntimeLogic()) )
    {
      content.getFilterInfo().setRuntimeLogic("(" + content.getFilterInfo().getLogic() + ")");
    }
  }

  /**
   * Updates filter logic to include indexPrefix attribute.
   * Do not update logic for 'left outer' join.
   * 
   * @param ind index object.
   * @param content the report definition
   */
  private void updateRuntimeLogic(Index ind, ReportContent content)
  {
    // Appends each non-left-outer index prefix with AND, for example logic "(A OR B)" and prefix
    // "pxIndex1" give "(A OR B) AND pxIndex1".
    String runtimeLogic = content.getFilterInfo().getRuntimeLogic();
    // concat the logic with indexPrefix
    if (ind.getType() != JoinType.LEFTOUTER)
    {
      if (StringUtils.isBlank(runtimeLogic))
      {
        runtimeLogic = ind.getPrefix();
      }
      else
      {
        runtimeLogic = runtimeLogic + " AND " + ind.getPrefix();
      }
      content.getFilterInfo().setRuntimeLogic(runtimeLogic);
    }
  }
  
  /**
   * create a filter using Index definition on property pxIndexPurpose
   * 
   * @param ind an Index object
   * @return Filter with leftOperand as prefix.pxIndexPurpose, right operand as the index name, operator as equals and logic as the prefix
   */
  private Filter getFilter( Index ind )
  {
    // The filter's logic name is the index prefix, which is the token appended to the runtime
    // logic and the key isFilterProcessed looks for.
    return createFilter(ind.getPrefix() + ".pxIndexPurpose", ind.getName(), OperationType.EQ, ind.getPrefix());    
  }
  
  private Join getJoin( Index ind )
  {
    Join join = new Join(ind.getPrefix(), ind.getIndexClass(), ind.getType());
    // Links the base row to the index row through pzInsKey = prefix.pxInsIndexedKey; the filter's
    // logic name "Index" is referenced by the join logic.
    Filter f1 = createFilter(".pzInsKey", ind.getPrefix() + ".pxInsIndexedKey", OperationType.EQ, INDEX);
    join.getFilterInfo().setLogic(INDEX);
    join.getFilterInfo().getFilters().add(f1);
    // The index purpose filter is on by default and dropped only when the dynamic setting reads
    // "true", which reduces the join logic to "Index".
    if (!ignoreIndexPurposeFilterOnDeclareIndexJoin())
    {
      addIndexPurposeFilterOnJoin(join,ind);
      updateFilterLogicToIncludeIndexPurpose(join);
    }
    return join;
  }
  
  private void updateFilterLogicToIncludeIndexPurpose(Join join)
  {
    String filterLogic = FILTERLOGIC_INCLUDING_INDEXPURPOSE;
    join.getFilterInfo().setLogic(filterLogic);
    
  }

  private void addIndexPurposeFilterOnJoin(Join join, Index ind)
  {
    Filter f2 = createFilter(ind.getPrefix() + ".pxIndexPurpose", ind.getName(), OperationType.EQ, INDEXPURPOSE);
    join.getFilterInfo().getFilters().add(f2);
  }
  
  /**
   * Reads the setting on every call; Boolean.valueOf yields false for null or any text other than
   * "true" in any case.
   */
  Boolean ignoreIndexPurposeFilterOnDeclareIndexJoin()
  {
    // read from the dynamic system setting; anything other than "true" means not to ignore
    return Boolean.valueOf(PREngineProvider.getExec().getSystemSettings().getDynamic(PEGA_RULES, IGNORE_INDEXPURPOSE_FILTER_ON_DECLAREINDEXJOIN));
  }

  /**
   * 
   * @param leftOperand left operand in the filter
   * @param rightOperand right operand in the filter
   * @param opType operator type
   * @param logic logic expression
   * @return instance of the filter
   */
  private Filter createFilter(String leftOperand, String rightOperand, OperationType opType, String logic)
  {
    Filter f = new Filter();
    
    f.getLeftOperand().setName(leftOperand);
    f.getRightOperand().setName(rightOperand);
    
    f.setOperationType(opType);
    f.setLogic(logic);
    
    return f;
  }
  
  @Override
  public String getName()
  {
    return "IndexJoin";
  }
  
  /**
   * Determine whether the join has already been added as an index join.
   * 
   * @param ind Index object.
   * @param klasses List of joins.
   * @return true if the join has already been added as an index join.
   */
  private boolean isIndexJoinProcessed(Index ind, List<Join> klasses)
  {
    // A join counts as processed when any existing join already uses this prefix, whatever class
    // it joins to.
    String className = CommonUtils.getClassNameForJoinPrefix(ind.getPrefix(), klasses);
    if (className != null)
    {
      // join already added for this index
      return true;
    }

    return false;
  }

  /**
   * 
   * @param ind Index object.
   * @param filters Filter list.
   * @return true if the index has already been processed.
   */
  private boolean isFilterProcessed(Index ind, List<Filter> filters)
  {
    // filter might not be filter of prefix, it may be user added filter forcing
    // property to be '='
    // '=' need to distinguish between pxIndex1.pxIndexPurpose=pxIndex1 and
    // pxIndex1.pxIndex1a=John
    for (Filter f : filters)
    {
      // Matches on the logic name rather than the operands; a user filter whose logic name equals
      // the prefix also counts as processed.
      if (f.getLogic().equals(ind.getPrefix()))
      {
        // index filter already added
        return true;
      }
    }

    return false;
  }
}
