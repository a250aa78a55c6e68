package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilterImpl implements Filter
{
    private static final String VERSION = ModuleVersion.register ("$Id: FilterImpl.java 69660 2013-09-24 11:47:34Z JaneDoe $");
    protected static final LogHelper oLog = new LogHelper(FilterImpl.class);


    private String filterLabel;
    private FieldInfo filterName;
    private List<FieldInfo> filterValue = new ArrayList<FieldInfo> (4); //initalize for simplicty we dont want to check of empty list
    private SQLConstants.FILTEROPERATORS filterCondition;
    private boolean bIsCaseInSensitive;
    //ToDo rename labael to name
    public FilterImpl(){
    }


    public FilterImpl(String aFilterLabel, FieldInfo aFilterName, FieldInfo aFilterValue, SQLConstants.FILTEROPERATORS afilterCondition) {
        this();
        filterLabel = aFilterLabel;
        filterCondition = afilterCondition;
        filterName = aFilterName;
        filterValue.add(aFilterValue);
    }

    public FilterImpl(String aFilterLabel, FieldInfo aFilterName, List<FieldInfo> aFilterValue, SQLConstants.FILTEROPERATORS afilterCondition) {
       this();
       filterLabel = aFilterLabel;
       filterCondition = afilterCondition;
       filterName =  aFilterName;
       filterValue = aFilterValue;
    }



    public String getFilterLabel() {
        return filterLabel;
    }

    public void setCaseInsensitive(boolean bIsCaseInSensitive) {
        this.bIsCaseInSensitive = bIsCaseInSensitive;
    }


    public boolean isCaseInSensitive(){
        return this.bIsCaseInSensitive;
    }
    public void setFilterLabel(String aFilterLabel) {
        filterLabel = aFilterLabel;
    }


    public FieldInfo getFilterName() {
        return filterName;
    }


    public void setFilterName(FieldInfo aFilterName) {
        filterName = aFilterName;
    }


    public List<FieldInfo> getFilterValue() {
        return filterValue;
    }


    public void setFilterValue(FieldInfo aFilterValue) {
       filterValue.add(aFilterValue);
    }
       public void setFilterValue(List<FieldInfo> aFilterValueList) {
              filterValue = aFilterValueList;

     }
    public SQLConstants.FILTEROPERATORS getFilterCondition() {
        return filterCondition;
    }




  public void setFilterCondition(SQLConstants.FILTEROPERATORS aFilterCondition)
    {
        filterCondition = aFilterCondition;
    }

    public String toString(SQLConstants.DIALECT aDialect, Map<String, ISQLSelectQueryCreator> subQryRefMap, List subQueryUsedInJoin) {

            StringBuffer filterStr = new StringBuffer(); //ToDo Correlation ID to be included if we want to do query analysis
            StringBuffer resolvedFilterName = new StringBuffer();
            StringBuffer resolvedFilterValue = new StringBuffer();
          
            if (this.filterName != null) {
            	String filterNameClassAlias = filterName.getClassAlias();
                if (this.filterName.isLiteral() ) {
                    resolvedFilterName.append(this.filterName.getFieldName());
                }
                else if (subQryRefMap != null && subQryRefMap.containsKey(filterNameClassAlias)){
                    if (subQueryUsedInJoin.contains(filterNameClassAlias)){
                      if (!this.filterName.isDbFunction() && filterNameClassAlias != null)
                      {
          		    	resolvedFilterName.append("\"").append(filterNameClassAlias).append("\".").append(this.filterName.getFieldName());
                      }
          		      else {
          		    	  resolvedFilterName.append(this.filterName.getFieldName());   
          		      }
                    } else {
                         oLog.error("cannot include subquery on LHS of the filter without joining it to mainquery");
                    }
                }   else if (!this.filterName.isDbFunction() && this.filterName.getClassAlias() != null) {
            		resolvedFilterName.append("\"").append(filterNameClassAlias).append("\".").append(this.filterName.getFieldName());
                    if(this.filterName.isClob()) {
                    	resolvedFilterName.insert(0, "CAST (");
                    	resolvedFilterName.insert(resolvedFilterName.length(), " AS VARCHAR(4000))");
                    }
            	} else {
                    resolvedFilterName.append(this.filterName.getFieldName());
            	}
            }
            Iterator<FieldInfo> filterItr = this.filterValue.iterator();
                        boolean firstFlag = true;

            while (filterItr.hasNext()){
            	if (!firstFlag) {
                    resolvedFilterValue.append(",");
                } 
            	FieldInfo fltrVal = filterItr.next();
            	int valStart = resolvedFilterValue.length();
                if (fltrVal.isLiteral())
                {
                  resolvedFilterValue.append(fltrVal.getFieldName());
                  if (fltrVal.getEscapeChar() != '\u0000') {
                	  resolvedFilterValue.append(" escape '").append(fltrVal.getEscapeChar()).append("'");
                  }
                }
                else {
                	String fltrValClassAlias = fltrVal.getClassAlias();
                	if (subQryRefMap != null && subQryRefMap.containsKey(fltrValClassAlias) && !subQueryUsedInJoin.contains(fltrValClassAlias)){
                        resolvedFilterValue.append("(").append(subQryRefMap.get(fltrValClassAlias).toString()).append(")");
                	} else if (!fltrVal.isDbFunction() && fltrVal.getClassAlias() != null) {
                		resolvedFilterValue.append("\"").append(fltrValClassAlias).append("\".").append(fltrVal.getFieldName());
                    }
                      else {
                        resolvedFilterValue.append(fltrVal.getFieldName());
                      }
                    if(fltrVal.isClob()){
                    	resolvedFilterValue.insert(valStart, "CAST (");
                    	resolvedFilterValue.insert(resolvedFilterValue.length(), " AS VARCHAR(4000))");
                    }
                }
                if (this.isCaseInSensitive() && (filterCondition == SQLConstants.FILTEROPERATORS.IN || filterCondition == SQLConstants.FILTEROPERATORS.NOT_IN)) {
                    resolvedFilterValue.insert(valStart, "UPPER(").append(")");
                }
                firstFlag = false;
            }
                      filterStr.append("(");
                      if (this.filterName != null) {
                          if (this.isCaseInSensitive()) {
                              filterStr.append("UPPER(").append(resolvedFilterName).append(")");
                          }
                          else {
                              filterStr.append(resolvedFilterName);
                          }
                      }
            switch( filterCondition ) {

                case EQUAL:
                //TODO translate filtervlaue into proper format
                {
                    filterStr.append(" = ");
                    if (this.isCaseInSensitive())
                        filterStr.append("UPPER(").append(resolvedFilterValue).append(")");
                    else filterStr.append(resolvedFilterValue);

            	}
                    break;

                case NOT_EQUAL: {
                    filterStr.append(" != ");
                    if (this.isCaseInSensitive())
                        filterStr.append("UPPER(").append(resolvedFilterValue).append(")");
                    else filterStr.append(resolvedFilterValue);

                }

                    break;

                case LESSTHAN: {
                    filterStr.append(" < ");
                    if (this.isCaseInSensitive())
                        filterStr.append("UPPER(").append(resolvedFilterValue).append(")");
                    else filterStr.append(resolvedFilterValue);

                }
                    break;

                case GREATERTHAN: {

                    filterStr.append(" > ");
                    if (this.isCaseInSensitive())
                        filterStr.append("UPPER(").append(resolvedFilterValue).append(")");
                    else filterStr.append(resolvedFilterValue);

                }
                    break;

                case LESSTHAN_OR_EQUAL: {

                    filterStr.append(" <= ");
                    if (this.isCaseInSensitive())
                        filterStr.append("UPPER(").append(resolvedFilterValue).append(")");
                    else filterStr.append(resolvedFilterValue);

                }
                    break;

                case GREATERTHAN_OR_EQUAL:



                {
                    filterStr.append(" >= ");
                    if (this.isCaseInSensitive())
                        filterStr.append("UPPER(").append(resolvedFilterValue).append(")");
                    else filterStr.append(resolvedFilterValue);

                }
                    break;

                case IN:

                {
                    filterStr.append( " IN ");
                    if (this.isCaseInSensitive())
                        filterStr.append("(").append(resolvedFilterValue).append(")");
                    else   {
                        if ((resolvedFilterValue.length() > 0) && (resolvedFilterValue.charAt(0) == '(') && (resolvedFilterValue.charAt(resolvedFilterValue.length() -1 ) == ')'))
                            filterStr.append(resolvedFilterValue);
                        else
                            filterStr.append("(").append(resolvedFilterValue).append(")");
                    }
                }
                break;

                case NOT_IN:
                {
                    filterStr.append(" NOT IN ");
                    if (this.isCaseInSensitive())
                        filterStr.append("(").append(resolvedFilterValue).append(")") ;
                    else {
                        if ((resolvedFilterValue.length() > 0) && (resolvedFilterValue.charAt(0) == '(') && (resolvedFilterValue.charAt(resolvedFilterValue.length() -1 ) == ')'))
                                      filterStr.append(resolvedFilterValue);
                              else
                        filterStr.append("(").append(resolvedFilterValue).append(")");

                    }
                }
                break;

                case CONTAINS:
                    filterStr.append(" LIKE ");
                    if (this.isCaseInSensitive())
                         filterStr.append("(UPPER('%' || ").append(resolvedFilterValue).append(" || '%'))");
                   else  filterStr.append("%").append(resolvedFilterValue).append("%");
                break;

                case LIKE:
                if (this.filterName != null)
                {
                  filterStr.append(" LIKE ");
                }   
                  if (this.isCaseInSensitive())  filterStr.append("UPPER(").append(resolvedFilterValue).append(")") ;
                  else filterStr.append(resolvedFilterValue);
                break;

                case NOT_LIKE:
                if (this.filterName != null)
                {
                  filterStr.append(" NOT LIKE ");
                }   
                if (this.isCaseInSensitive())  filterStr.append("UPPER(").append(resolvedFilterValue).append(")") ;
                  else filterStr.append(resolvedFilterValue);
                break;

                case STARTS_WITH:


                filterStr.append(" LIKE ");
                if (this.isCaseInSensitive())
                     filterStr.append("(UPPER(").append(resolvedFilterValue).append("%))");
               else  filterStr.append(resolvedFilterValue).append("%");

                break;

                case ENDS_WITH:

               filterStr.append(" LIKE ");
               if (this.isCaseInSensitive())
                    filterStr.append("(UPPER('%' || ").append(resolvedFilterValue).append("))");
              else  filterStr.append("%").append(resolvedFilterValue);

               break;

                case DOESNOT_CONTAIN:

                filterStr.append(" NOT LIKE ");
                if (this.isCaseInSensitive())
                     filterStr.append("(UPPER('%' || ").append(resolvedFilterValue).append(" || '%'))");
               else  filterStr.append("%").append(resolvedFilterValue).append("%");


              break;

                case DOESNOT_STARTS_WITH:
                filterStr.append(" NOT LIKE ");
                if (this.isCaseInSensitive())
                     filterStr.append("(UPPER(").append(resolvedFilterValue).append("%))");
               else  filterStr.append(resolvedFilterValue).append("%");

              break;

                case DOESNOT_ENDS_WITH:
                filterStr.append(" NOT LIKE ");
                if (this.isCaseInSensitive())
                     filterStr.append("(UPPER(%").append(resolvedFilterValue).append("))");
               else  filterStr.append("%").append(resolvedFilterValue);

              break;

                case IS_NULL:
                filterStr.append(" IS NULL ");
                break;

                case IS_NOT_NULL:
                filterStr.append(" IS NOT NULL ");
                break;

                case BETWEEN:

                filterStr.append(" BETWEEN ");
                if (this.isCaseInSensitive())
                    filterStr.append("(UPPER(").append(resolvedFilterValue).append("))");
                else filterStr.append(resolvedFilterValue);
                  break;

                case NOT_BETWEEN:
                filterStr.append(" NOT BETWEEN ");
                if (this.isCaseInSensitive())
                  filterStr.append("(UPPER(").append(resolvedFilterValue).append("))");
                else filterStr.append(resolvedFilterValue);
                  break;


                default:
                    filterStr.append(resolvedFilterValue);

            }
                  filterStr.append(")");
            return filterStr.toString();
        }

    }
