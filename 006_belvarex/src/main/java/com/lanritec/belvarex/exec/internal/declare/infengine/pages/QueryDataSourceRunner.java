package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.logicalqueryservice.QueryService;
import com.lanritec.platform.logicalqueryservice.query.EmbedQueryInputsConverter;
import com.lanritec.platform.logicalqueryservice.query.ListQueryDefinitionBuilder;
import com.lanritec.platform.logicalqueryservice.query.SliceQueryDefinitionBuilder;
import com.lanritec.platform.logicalqueryservice.query.SummaryQueryDefinitionBuilder;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 *
 * Runs embed-datapage query from RD activities with designer output.
 *
 */
public class QueryDataSourceRunner {
	
	  private static final String EMPTY_STRING = "";
	  private static final String PY_QUERY_INPUTS = "pyQueryInputs";
	  private static final String PY_QUERY_INFO = "pyQueryInfo";
	  private static final String PY_LIST_FIELDS = "pyListFields";
	  private static final String PY_GROUP_BY = "pyGroupBy";
	  private static final String PY_AGGREGATE = "pyAggregate";
	  private static final String PY_DISPLAY_LAYOUT= "pyDisplayLayout";
	  private static final String PY_SORT_TYPE="pySortType";
	  private static final String PY_SORT_ORDER="pySortOrder";
	  private static final String PY_AGGREGATE_FIELD="pyAggregateField";
	  private static final String PX_AGGREGATE_FUNCTION="pxAggregateFunction";
	  private static final String EMBED_REPORT_AGGREGATE = "Embed-ReportAggregate";
	  private static final String PY_FIELD_NAME="pyFieldName";
	  private static final String PY_FIELD_LABEL="pyFieldLabel";
	  private static final String PX_OBJ_CLASS="pxObjClass";

	public static final String COPYRIGHT = "Copyright (c) 2018 Example Vendor Ltd.";
	public static final String VERSION = ModuleVersion.register("$Id: QueryDataSourceRunner.java 0 2019-10-10 14:59:01Z - $");
	
	public static final String REPORT_PARAM_PAGE_NAME = "pyReportParamPageName";
	public static final String DATA_SET_QUERY_PARAM_PAGE = "pyDataSetQueryParamPage";
	public static final String DEFAULT_DATA_SET_REPORT = "pyDataSetDefaultReport";

	private static final String LIST_FIELDS_PROPERTY = ".pyListFields";
	private static final String AGGREGATE_FUNCTION = ".pyAggregateFunction";
	
	
	public static final boolean AVOID_AUTO_CHAINING = true;
	public static final LogHelper oLog = new LogHelper(QueryDataSourceRunner.class);

	/**
	 * Query data source with Embed-QueryInputs going into delcarative source.
	 *
	 * @param aThread a thread
	 * @param aPrimaryPage passed in primary page
	 * @param aParamPage param page
	 */
	public void runQuery(PRThread aThread, ClipboardPage aPrimaryPage, ParameterPage aParamPage) {
		//Get the additional query inputs from parameter clipbaord page, wrapped as a JSON array
		String additionalQueryInputs = aParamPage.getString(PY_QUERY_INPUTS);
		// A single JSON object is wrapped in brackets so the list parser below always receives an
		// array; blank input stays as it is and yields an empty list.
		if(StringUtils.isNotBlank(additionalQueryInputs) && !additionalQueryInputs.startsWith("[")){
		  additionalQueryInputs = "[" + additionalQueryInputs + "]";
		}

		// Get the data set query info clipboard page.It has query info placed after resolution of query inputs at designer runtime.
		String dataSetQueryInfo = aParamPage.getString(PY_QUERY_INFO);
		ClipboardPage queryInfoPage = createQueryInputClipboardPage(aThread, dataSetQueryInfo);
		//Create additional query input page list
		ClipboardPage additionalQueryInputPageList = createQueryInputClipboardPageList(aThread,additionalQueryInputs);

		// Merge the additional query inputs into the data set query info clipboard page.
		mergeQueryInputs(aThread, queryInfoPage, additionalQueryInputPageList);

		
		// The release toggle chooses between building and running the query directly and running
		// it through the default report definition activity.
		boolean isRDToggleEnabled = isRDUsageToggleON(aThread);
		
		//if not using rd at runtime
		if(!isRDToggleEnabled) {
        	queryInfoPage.putString("pyClassName",aParamPage.getString("pyClassName"));
        	ClipboardPage resultPage = buildAndExecuteQuery(queryInfoPage);
        	// The query result page is copied into the caller's primary page.
        	aPrimaryPage.putAll(resultPage, (byte) 1);
		}else { //use RD if toggle is enabled
			//Get Embed-QueryInputs
		 String queryInfo=queryInfoPage.getJSON(false);
         JsonArray groupbyFields = new JsonArray();
         JsonArray aggregateFields = new JsonArray();
         JsonParser jsonParser = new JsonParser();
         JsonObject queryJSON = jsonParser.parse(queryInfo).getAsJsonObject();
         
		 // A query counts as aggregate when any list field has an aggregate function; then every
		 // list field becomes either an aggregate or a group-by entry.
		 boolean isAggregate=toPagesStream(queryInfoPage,LIST_FIELDS_PROPERTY).anyMatch(listField -> StringUtils.isNotBlank(readStringProperty(listField,AGGREGATE_FUNCTION)));

		 if(isAggregate) {
		  toPagesStream(queryInfoPage,LIST_FIELDS_PROPERTY).forEach(listField -> {
			  boolean isAggregateField = StringUtils.isNotBlank(readStringProperty(listField,AGGREGATE_FUNCTION));
				
			  String objClass = listField.getString(PX_OBJ_CLASS);
		      String fieldLabel = listField.getString(PY_FIELD_LABEL);
		      String fieldName = listField.getString(PY_FIELD_NAME);
			  if(isAggregateField) {
				  JsonObject pyAggregateField = new JsonObject();
			      JsonObject pyAggregate = new JsonObject();
			      pyAggregateField.addProperty(PX_OBJ_CLASS, objClass);
			      pyAggregateField.addProperty(PY_FIELD_LABEL, fieldLabel);
			      pyAggregateField.addProperty(PY_FIELD_NAME, fieldName);
			      pyAggregate.addProperty(PX_OBJ_CLASS,EMBED_REPORT_AGGREGATE);
		     	  pyAggregate.addProperty(PX_AGGREGATE_FUNCTION,listField.getString(AGGREGATE_FUNCTION));
			      pyAggregate.add(PY_AGGREGATE_FIELD, pyAggregateField);
			      aggregateFields.add(pyAggregate);
			  }else {
				  JsonObject pyGroupByField = new JsonObject();
			      JsonObject pyGroupBy = new JsonObject();
			      pyGroupByField.addProperty(PX_OBJ_CLASS, objClass);
			      pyGroupByField.addProperty(PY_FIELD_LABEL, fieldLabel);
			      pyGroupByField.addProperty(PY_FIELD_NAME, fieldName);
			      pyGroupByField.addProperty(PY_SORT_ORDER, listField.getString(PY_SORT_ORDER));
			      pyGroupByField.addProperty(PY_SORT_TYPE, listField.getString(PY_SORT_TYPE));
			      
			      pyGroupBy.addProperty(PX_OBJ_CLASS,EMBED_REPORT_AGGREGATE);
			      // Group-by entries are written with display layout off.
			      pyGroupBy.addProperty(PY_DISPLAY_LAYOUT,"false");
			      pyGroupBy.add(PY_AGGREGATE_FIELD, pyGroupByField);
			      groupbyFields.add(pyGroupBy);
			  }
		  });
		  
		  //replace list fields by aggregate and group-by fields in the query info
	      queryJSON.add(PY_AGGREGATE, aggregateFields);
	      queryJSON.add(PY_GROUP_BY, groupbyFields);
	      // List fields are emptied so the report runs only from the aggregate and group-by
	      // entries written just above.
	      queryJSON.add(PY_LIST_FIELDS, new JsonArray());
	      // The rewritten query info goes back onto the parameter page as a JSON string, which is
	      // where the report activity reads it.
	      aParamPage.putObject(PY_QUERY_INFO, queryJSON.toString());
		 }
		 
		  //Set Report Param Page name
		  aParamPage.putObject(REPORT_PARAM_PAGE_NAME, DATA_SET_QUERY_PARAM_PAGE);
		  
		   //Set report Class
		  aParamPage.putString("pyReportClass", aParamPage.getString("pyClassName"));
		  
	      //Set Report name to DS Default Report 
		  aParamPage.putString("pyReportName",DEFAULT_DATA_SET_REPORT);
		  
		  //Execute Report Definition
		  IExecutable executable = null;
		  executable = PREngineProvider.getSession().getExecutableInstance((IPRThread)aThread);
		  // Runs the report definition activity named in populateActivityKeys against the primary
		  // page, using the parameters set above.
		  executable.doActivity(populateActivityKeys(),aPrimaryPage,aParamPage);
		}
	}

    /**
     * Read the string representation for given property of the given page.
     * @param listField Given page
     * @param listFieldProperty 'Relative path of property'
     * @return 'String representation of property value'
     */
    private static String readStringProperty(ClipboardPage listField, String listFieldProperty)
    {
       return listField.getString(listFieldProperty, true);
    }
	
    private static Stream<ClipboardPage> toPagesStream(ClipboardPage page, String propertyName)
    {
      Iterable<ClipboardProperty> property = page.getProperty(propertyName);
      // Each property of the page list is mapped to its page value; this expects the named
      // property to be a page list.
      return StreamSupport.stream(property.spliterator(), false).map(ClipboardProperty::getPageValue);
    }
        
	/**
	 * Helper method to create and populate query input clipboard page.
	 * 
	 * @param aThread Pega thread
	 * @param queryInputJSON JSON string representation of query input
	 * @return Embed-QueryInputs clipboard page
	 */
	private ClipboardPage createQueryInputClipboardPage(PRThread aThread, String queryInputJSON) {
	 // An empty Embed-QueryInputs page is returned when the JSON is blank.
	 ClipboardPage queryInfoPage =  aThread.createPage("Embed-QueryInputs","pyDataSetQueryParamPage");
		try {
			if (StringUtils.isNotBlank(queryInputJSON)) {
				queryInfoPage.adoptJSONObject(queryInputJSON);
			}
		} catch (InvalidStreamError ise) {
			// A parse failure is rethrown as an invalid-parameter error that includes the
			// offending JSON.
			throw new InvalidParameterException("Invalid JSON: " + queryInputJSON, 
					"QueryDataSourceRunner", "createQueryInputClipboardPage", "aJSONRepresentation", ise);
		}
	  return queryInfoPage;
	}
	
	private ClipboardPage createQueryInputClipboardPageList(PRThread aThread, String queryInputJSON) {
		ClipboardPage queryInputPageList = aThread.createPage("Code-Pega-List", null);
			try {
				if (StringUtils.isNotBlank(queryInputJSON)) {
					// Array elements become pages under pxResults, which the merge steps read.
					queryInputPageList.adoptJSONArray(queryInputJSON, "pxResults");
				}
			} catch (InvalidStreamError ise) {
				throw new InvalidParameterException("Invalid JSON: " + queryInputJSON, 
						"QueryDataSourceRunner", "createQueryInputClipboardPageList", "aJSONRepresentation", ise);
			}
		  return queryInputPageList;
	}
	
	  /**
	   * Keys that identify the pxRetrieveReportData activity of Rule-Obj-Report-Definition.
	   */
	  private StringMap populateActivityKeys() {
	      HashStringMap activityKeys = new HashStringMap();

	      activityKeys.put("pyClassName","Rule-Obj-Report-Definition");
	      activityKeys.put("pyActivityName", "pxRetrieveReportData");
	      activityKeys.put(PX_OBJ_CLASS, "Rule-Obj-Activity");
	      return activityKeys;
	  }

	/*
	 * Merges list fields, paging info and filter options of the additional
	 * query inputs into the main data set query info page.
	 */
	public void mergeQueryInputs(PRThread aThread,  ClipboardPage dsQueryInfoPage,ClipboardPage additionalQueryInputPageList) {

		// Order matters: the fields, paging and filters of the additional inputs are merged into
		// the same page in sequence.
		mergeQueryFields(aThread, dsQueryInfoPage, additionalQueryInputPageList);
		mergePagingInfo(aThread, dsQueryInfoPage, additionalQueryInputPageList);
		mergeQueryFilters(aThread, dsQueryInfoPage, additionalQueryInputPageList);
	}

	/**
	 * Merge from last to first, pick list faileds from last page which has lsit behavir and has fields set in data set query parameter page.
	 * 
	 * @param aThread thread
	 * @param dsQueryInfoPage data set info page
	 * @param queryInputPageList embedd query inputs list
	 */
	private void mergeQueryFields(PRThread aThread, 
			ClipboardPage dsQueryInfoPage, 
			ClipboardPage queryInputPageList) {
		ClipboardProperty queryInputs = queryInputPageList.getIfPresent(".pxResults");
		ClipboardProperty listFields = null;
		if(queryInputs != null) {
			int length = queryInputs.size();
			ClipboardPage embedQuery = null;
			// Indices run from size down to 1 because clipboard lists are 1-based; the first hit
			// from the end wins, so the last input that supplies non-empty list fields overrides
			// the earlier ones.
			for(int i=length;i>0;i--) {
				embedQuery = queryInputs.getPageValue(i);
				listFields = embedQuery.getIfPresent(PY_LIST_FIELDS);
				if(listFields != null && listFields.size() > 0) {
					dsQueryInfoPage.getProperty(PY_LIST_FIELDS).setValue(listFields);
					break;
				}
			}
		}
	}
	
	/**
	 * Merge from last to first, pick paging info from last page which has paging settings set in data set query parameter page.
	 * 
	 * @param aThread thread
	 * @param dsQueryInfoPage data set info page
	 * @param queryInputPageList embedd query inputs list
	 */
	private void mergePagingInfo(PRThread aThread, 
			ClipboardPage dsQueryInfoPage, 
			ClipboardPage queryInputPageList) {
		ClipboardProperty queryInputs = queryInputPageList.getIfPresent(".pxResults");
		ClipboardProperty paging = null;
		if(queryInputs != null) {
			int length = queryInputs.size();
			ClipboardPage embedQuery = null;
			// Same last-to-first scan as for list fields, but any present paging settings win even
			// when they hold no values.
			for(int i=length;i>0;i--) {
				embedQuery = queryInputs.getPageValue(i);
				paging = embedQuery.getIfPresent("pyPagingSettings");
				if(paging != null) {
					dsQueryInfoPage.getProperty("pyPagingSettings").setValue(paging);
					break;
				}
			}
		}
	}

	/**
	 * @param aThread thread
	 * @param dsQueryInfoPage data set info page
	 * @param queryInputPageList embedd query inputs list
	 */
	private void mergeQueryFilters(PRThread aThread,  
			ClipboardPage dsQueryInfoPage,ClipboardPage queryInputPageList) {
		Iterator i = queryInputPageList.getProperty(".pxResults").iterator();
		ClipboardPage embedQuery = null;
		boolean filterResetCheckNotDone = true;
		while(i.hasNext()) {
			embedQuery = ((ClipboardProperty)i.next()).getPageValue();
			ClipboardProperty primaryFilterSettings = dsQueryInfoPage.getProperty("pyFilterSettings");
			ClipboardProperty additionalFilterSettings = embedQuery.getIfPresent("pyFilterSettings");
			//if both filter settings use the same label prefix, the data set filters are reset.
			if(filterResetCheckNotDone && additionalFilterSettings != null) {
				filterResetCheckNotDone = false;
				String dataSetFilterLabelPerfix = primaryFilterSettings.getStringValue("pyFilterLabelPrefix");
				String additionalqueryFilterLabelPrefix = additionalFilterSettings.getStringValue("pyFilterLabelPrefix");
				if(StringUtils.isNotBlank(dataSetFilterLabelPerfix) && StringUtils.isNotBlank(additionalqueryFilterLabelPrefix) 
						&& dataSetFilterLabelPerfix.equals(additionalqueryFilterLabelPrefix)) {
					// Removing the property and fetching it again gives a fresh, empty filter
					// settings page, so the data set's own filters and logic are dropped before
					// the additional ones are appended.
					primaryFilterSettings.removeFromClipboard();
					primaryFilterSettings = dsQueryInfoPage.getProperty("pyFilterSettings");
				}
			}
			ClipboardProperty secondaryFilterList = null;
			if(additionalFilterSettings != null) {
				secondaryFilterList = additionalFilterSettings.getPageValue().getIfPresent("pyFilter");
			}
			if(secondaryFilterList != null && secondaryFilterList.size() > 0) {
				ClipboardPage primaryFilters = primaryFilterSettings.getPageValue();
				ClipboardProperty primaryFilterList = primaryFilters.getProperty("pyFilter");

				String primaryFilterLogic = "";
				String secondaryFilterLogic = additionalFilterSettings.getStringValue("pyFilterLogic");
				Boolean isFilterLogicBlank = StringUtils.isBlank(secondaryFilterLogic);

				primaryFilterLogic = primaryFilters.getString("pyFilterLogic");
				

				if(!StringUtils.isBlank(primaryFilterLogic)) {
					primaryFilterLogic = "(" + primaryFilterLogic + ")"; 
				}
				// A single filter with an empty name is treated as a placeholder row: it is
				// removed and its logic discarded so no empty condition is ANDed in. A null name
				// here would throw.
				if(primaryFilterList.size()==1){
				String filterName = primaryFilterList.getPageValue(1).getString("pyFilterName");
				if(filterName.equals("")) {
					primaryFilterLogic = EMPTY_STRING;
					primaryFilterList.remove(1);						
				}							
				}
				// Add logic if filter logic is blank just create a string of condition label and AND them. 	    	 
				
				if(!StringUtils.isBlank(primaryFilterLogic) && (secondaryFilterList != null && secondaryFilterList.size() > 0)) {
					// Existing logic is parenthesised above and joined with AND, for example "(A
					// OR B) AND (C) AND (D)".
					primaryFilterLogic += " AND ";
				}
					for(int j=1; j<= secondaryFilterList.size(); ++j) {
						ClipboardPage filter = secondaryFilterList.getPageValue(j);
						String pyFilterLogic = "";
						pyFilterLogic += "(";
						String filterName = filter.getString("pyFilterName");
						String filterOperation = filter.getString("pyFilterOperation");
						String useNullIfEmpty=filter.getString("pyUseNullIfEmpty");
						String filterLabel = filter.getString("pyLogicLabel");
						String filterValue = filter.getString("pyFilterValue");
						// Index -1 appends a new page to the end of the primary filter list.
						ClipboardPage newFilterPage = primaryFilterList.getPageValue(-1);
						newFilterPage.putString("pyFilterName", filterName);
						newFilterPage.putString("pyFilterOperation", filterOperation);
						newFilterPage.putString("pyFilterValue", filterValue);
						newFilterPage.putString("pyLogicLabel", filterLabel);
						newFilterPage.putString("pyCaseInsensitive", filter.getString("pyCaseInsensitive"));
						// Any value other than "true" in any case, including blank, is stored as
						// "false"; a null value would throw here.
						if(useNullIfEmpty.equalsIgnoreCase("true")) {
						newFilterPage.putString("pyUseNullIfEmpty", "true");
						}else{
						newFilterPage.putString("pyUseNullIfEmpty", "false");
						}
						pyFilterLogic += filterLabel;
						pyFilterLogic += ")";	    		 
						
						// Consider only same label that is filter with blank logic
						if(j < secondaryFilterList.size() && isFilterLogicBlank) { 
							primaryFilterLogic += (pyFilterLogic + " AND ");
						} else if(isFilterLogicBlank) {
							primaryFilterLogic += pyFilterLogic;
						}
					}
				
				// When the additional input has its own logic it is appended in parentheses
				// instead of the generated label chain. The literal text "EMPTY_STRING" is
				// compared here, not the constant.
				if(!isFilterLogicBlank && !"EMPTY_STRING".equals(secondaryFilterLogic)) {
					primaryFilterLogic += "(" + secondaryFilterLogic + ")";
				}
				primaryFilters.putString("pyFilterLogic", primaryFilterLogic);
			}
		}
		ClipboardProperty cumulateFilterSettings = dsQueryInfoPage.getProperty("pyFilterSettings");
		ClipboardProperty cumulativeFilters = cumulateFilterSettings.getProperty("pyFilter");
		// When no filters exist after merging, the filter settings page is removed so the query
		// carries no empty filter block.
		if(cumulativeFilters.size() == 0) {
			cumulateFilterSettings.removeFromClipboard();
		}
	}

      private ClipboardPage buildAndExecuteQuery( ClipboardPage  gridQueryPage) {
         oLog.debug(gridQueryPage.getJSON(false));
         ClipboardPage resultPage = null;
         QueryService service =  getQueryService();
         try {
             boolean isAggregate = EmbedQueryInputsConverter.isAggregateQueryInput(gridQueryPage);
             QueryDefinition extendedQueryDefinition;
             if (isAggregate) {
                 SummaryQueryDefinitionBuilder queryBuilder = EmbedQueryInputsConverter.getSummaryBuilder(gridQueryPage,service);
                 extendedQueryDefinition = applyPagingInfo(queryBuilder, gridQueryPage);
             } else {
                 ListQueryDefinitionBuilder queryBuilder = EmbedQueryInputsConverter.from(gridQueryPage, service);
                 extendedQueryDefinition = applyPagingInfo(queryBuilder, gridQueryPage);
             }
             // Any exception is rethrown as an unchecked error, so a failure never reaches the
             // caller as a null page.
             resultPage = service.getExecutor().execute(extendedQueryDefinition, service.createContextBuilder().build());
         } catch (Exception e) {
             throw new IllegalStateException("Query build or execution failed.", e);
         }
         return resultPage;
     }

	 private QueryService getQueryService() {
		 Optional<QueryService> serviceProvider = PRModulesProvider.get().getQueryServiceProvider().getQueryService();
	    	// Fails fast when no query service is registered.
	    	return serviceProvider.orElseThrow(() -> new IllegalStateException("QueryService instance doesn't exist."));
	}
	
	private SliceQueryDefinitionBuilder getSliceBuilder(final ListQueryDefinitionBuilder queryBuilder) {	    	
			return EmbedQueryInputsConverter.getSliceBuilder(queryBuilder, getQueryService());
	}

	private SliceQueryDefinitionBuilder getSliceBuilder(final SummaryQueryDefinitionBuilder queryBuilder) {
		return EmbedQueryInputsConverter.getSliceBuilder(queryBuilder, getQueryService());	    
	}
 
	private QueryDefinition applyPagingInfo(final ListQueryDefinitionBuilder queryBuilder, final ClipboardPage gridQueryPage) {
		return isPagingEnabled(gridQueryPage) ? buildPaging(queryBuilder, gridQueryPage).build() : queryBuilder.build();
	}

	private QueryDefinition applyPagingInfo(final SummaryQueryDefinitionBuilder queryBuilder, final ClipboardPage gridQueryPage) {
		return isPagingEnabled(gridQueryPage) ? buildPaging(queryBuilder, gridQueryPage).build() : queryBuilder.build();
	}
	
	private boolean isPagingEnabled(ClipboardPage embedQueryInputs) {
    	final ClipboardPage pagingPage = embedQueryInputs.getPage("pyPagingSettings");
    	// Paging applies only when the settings page exists and pyPagingEnabled reads true.
    	final Boolean isPagingEnabled = pagingPage != null && readBooleanProperty(pagingPage, ".pyPagingEnabled");
 	return isPagingEnabled;
	}

	private SliceQueryDefinitionBuilder buildPaging(final ListQueryDefinitionBuilder queryBuilder, ClipboardPage embedQueryInputs) {
	 		final ClipboardPage pagingPage = embedQueryInputs.getPage("pyPagingSettings");
	    	final int pageIndex = readIntegerProperty(pagingPage, ".pyPageIndex"); // it starts from 1
	    	final int pageSize = readIntegerProperty(pagingPage, ".pyPageSize");
	    	// slice index starts from 0
	    	final int startIndex = Math.multiplyExact(pageIndex-1, pageSize);
	    	return getSliceBuilder(queryBuilder).slice(startIndex, pageSize);
	}

	private SliceQueryDefinitionBuilder buildPaging(final SummaryQueryDefinitionBuilder queryBuilder, ClipboardPage embedQueryInputs) {
	 		final ClipboardPage pagingPage = embedQueryInputs.getPage("pyPagingSettings");
	    	final int pageIndex = readIntegerProperty(pagingPage, ".pyPageIndex"); // it starts from 1
	    	final int pageSize = readIntegerProperty(pagingPage, ".pyPageSize");
	    	// slice index starts from 0
	    	final int startIndex = Math.multiplyExact(pageIndex-1, pageSize);
	    	return getSliceBuilder(queryBuilder).slice(startIndex, pageSize);
	}
    /**
     * Read the Boolean representation for given property of the given page.
     * @param listField
     * @param listFieldProperty
     * @return 'Boolean representation of property value'
     */
	private static boolean readBooleanProperty(ClipboardPage listField, String listFieldProperty)
	{
	   return listField.getBoolean(listFieldProperty, true);
	}
	
 	/**
     * Read the Integer representation for given property of the given page.
     * @param listField
     * @param listFieldProperty
     * @return 'Integer representation of property value'
     */
	private static int readIntegerProperty(ClipboardPage listField, String listFieldProperty)
	{
	   return listField.getInteger(listFieldProperty, true);
	}
	
	
	/**
	 * 
	 * @param aThread
	 * @return true if rd usage toggle is on.
	 */
	private boolean isRDUsageToggleON(PRThread aThread) {
	    PegaAPI tools = (PegaAPI)aThread.getPublicAPI();
	    // Reads the EnableDataSetToUseRD release toggle.
	    return tools.isReleaseToggleEnabled("BelvaRex", "EnableDataSetToUseRD") ;
	}
}
