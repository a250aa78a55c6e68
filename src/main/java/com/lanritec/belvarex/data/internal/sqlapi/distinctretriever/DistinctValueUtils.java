/*
 * Helpers for distinct-value queries on report content. They map a column type to one of three
 * distinct-value property names (integer, decimal or text) and find classes that carry ABAC
 * row-level or property-level security. They also log an alert when a distinct-values query runs
 * longer than the configured threshold. skipRoutingToIndexTable combines these checks to decide
 * whether SQL must stay on the original table instead of being routed to an index table. All
 * members are static and share no mutable state.
 */
package com.lanritec.belvarex.data.internal.sqlapi.distinctretriever;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseSettingsHolder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesFiltersInfo;
import com.lanritec.belvarex.pub.security.ISecuredPropertiesRAFInfo;
import com.lanritec.belvarex.pub.util.StringMap;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DistinctValueUtils {
	private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion
			.register("$Id:$");
	private final static LogHelper oLog = new LogHelper(
			"DistinctValuesLogger");
	private static final String PREFIX = "PC1";
	/**
	 * The class name plus this wildcard is used as a LIKE pattern, so "Data-Foo" matches every
	 * class whose name starts with "Data-Foo".
	 */
	public static final String LIKE_SUFFIX = "%";
	
	/**
	* Returns the distinct value property name matching the column type of the given property
	*
	*/
	public static String getIndexPropertyName(String modifiedPropertyName,
	               String className, Database db) {
		Column column;
		try {
			// The Database must be a PegaDatabase. The cast is not guarded, so any other
			// implementation throws ClassCastException, which is not caught here.
			column = ((PegaDatabase) db).getColumnObjForProperty(
						className, modifiedPropertyName);
			String columnType = null;
			int decimalDigits = 9;
			// With a null column, columnType stays null. Null matches neither the integer names
			// nor isDecimal, so the text property is returned.
			if (column != null) {
				columnType = column.getDBTypeName();
				decimalDigits = column.getDecimalDigits();
			}
			// Type names are compared ignoring case. For example, "INT4" gives the integer
			// property, while "NUMERIC" gives the decimal property with 2 decimal digits and the
			// integer property with 0.
			if ("integer".equalsIgnoreCase(columnType) || "int4".equalsIgnoreCase(columnType)) {
						return "pyDistinctIntegerValue";
			} else if (isDecimal(columnType)) {
						if (decimalDigits != 0) {
							return "pyDistinctDecimalValue";
						} else {
							return "pyDistinctIntegerValue";
						}
			} else
				return "pyDistinctTextValue";
			 
				
		} catch (DatabaseException e1) {
			oLog.warn(
					"Unable to fetch the column type for property[%s] in class [%s]",
					modifiedPropertyName, className);
			// A failed lookup falls back to the text property rather than failing the caller.
			return "pyDistinctTextValue";
		}
	}
	
	/**
	 * Uses the same integer and decimal rules as getIndexPropertyName. Text is accepted only for
	 * char, varchar2, varchar and text, and any other type, including null, yields "INVALID"
	 * instead of defaulting to text.
	 */
	public static String getIndexPropertyNameForColumnType(String columnType, int decimalDigits) {
		
			if ("integer".equalsIgnoreCase(columnType) 	|| "int4".equalsIgnoreCase(columnType)) {
				return "pyDistinctIntegerValue";
			} else if (isDecimal(columnType)) {
						if (decimalDigits != 0) {
							return "pyDistinctDecimalValue";
						} else {
							return "pyDistinctIntegerValue";
						}
			} else if ("char".equalsIgnoreCase(columnType) || "varchar2".equalsIgnoreCase(columnType) || "varchar".equalsIgnoreCase(columnType) ||"text".equalsIgnoreCase(columnType))
				
				return "pyDistinctTextValue";
			else 
				return "INVALID";
	}
	
	public static int getDecimalDigits(String modifiedPropertyName,
		    String className, Database db) {
		int decimalDigits = 0;
		Column column;
		try {
			column = ((PegaDatabase) db).getColumnObjForProperty(
							className, modifiedPropertyName);
			decimalDigits = column != null ? column.getDecimalDigits() : 9;
	
		} catch (DatabaseException e) {
			// Same non-zero default as getIndexPropertyName, so a failed lookup leads to the
			// decimal property. A null column gets the same default.
			decimalDigits = 9;
			oLog.error(e,
				"Unable to fetch the column obj for property[%s] in class [%s]",
				modifiedPropertyName, className);
		}
		return decimalDigits;
	
	}
	
	public static boolean isDecimal(String columnType){
		// A null type returns false, because each comparison is made on the literal.
		return	"numeric".equalsIgnoreCase(columnType) || "number".equalsIgnoreCase(columnType)
		|| "double".equalsIgnoreCase(columnType) || "decimal".equalsIgnoreCase(columnType) ||
		"float".equalsIgnoreCase(columnType);
	}
	
	// Checks whether the class's table has a pxObjClass column
	private static boolean checkIfObjClassIsPresent(String className,PRThread thread)
	{
           String columnName = null;
           try
           {
               // A DatabaseException counts as "no pxObjClass column", so the class is then
               // checked on its own.
               columnName = thread.getDatabase().getColumnForProperty(className, "pxObjClass");
           }
           catch (DatabaseException e)
           {
             //Don't add any thing to the log. This is a expected behavior.
           }
           return columnName != null;
     }
	
	public static Set<String> getListOfSecuredDescendantClasses(String className,String propertyName,PRThread thread){
		// Works out whether the table stores pxObjClass before delegating to the four-argument
		// version.
		return getListOfSecuredDescendantClasses(className,propertyName,thread,checkIfObjClassIsPresent(className,thread));
	}
	
	public static Set<String> getListOfSecuredDescendantClasses(String className,String propertyName,PRThread thread,boolean isObjClassPresent){
		Set<String> securedClassList = new HashSet<String>();
		// See if ABAC is enabled
		if(!(thread.getAuthorization().getABACSecurityPolicyEngine().isABACEnabled()))
			return securedClassList;
		// Check security for all the classes
		List<String> classList = null;
		// If the table holds a pxObjClass column, every class stored in it is checked. Otherwise
		// only the given class is checked.
		if(isObjClassPresent)
			classList = getAllClassesInTable(className,thread);
		else{
			classList = new ArrayList<String>();
			classList.add(className);
		}
		// Check for row level security
		List<ClipboardPage> rowLevelPolicies = thread
				.getAuthorization()
				.getABACSecurityPolicyEngine()
				.getRowLevelSecurityFilters(thread.getPublicAPI(),
						classList,
						"Read");
		// Policy pages are paired with classes by position: the i-th page belongs to
		// classList.get(i). Null pages are skipped but still advance the index.
		int index = 0;
		// Add the classes to the list for which some inherited security is defined
		for(ClipboardPage policyContentPage : rowLevelPolicies)
		{
			if (policyContentPage != null) {
				// A non-blank nearest ancestor with a policy marks that class as row-level
				// secured.
				if(!StringUtils.isBlank(policyContentPage
						.getString(".pyNearestAncestorWithPolicy")))
					securedClassList.add(classList.get(index));
			}
			index++;
        }
		// Check Property Level security
		List<ISecuredPropertiesFiltersInfo> psfiList = thread
			    .getAuthorization()
			    .getABACSecurityPolicyEngine()
			    .getSecuredPropertiesForSQL(thread.getPublicAPI(),
			        classList,
			        false);
			// With no property-level information, only the row-level results are returned.
			if (psfiList == null)
				return securedClassList;
		index = 0;
			for(ISecuredPropertiesFiltersInfo spfi : psfiList)
			{
				for(Map.Entry<String,ISecuredPropertiesRAFInfo> map1Entry : spfi.getSecuredPropertiesRAFInfo().entrySet()) {
					
					// substring(1) drops the key's first character, so a key ".pyLabel" matches
					// the property name "pylabel" ignoring case.
					if(propertyName.equalsIgnoreCase(map1Entry.getKey().substring(1))){
						securedClassList.add(classList.get(index));
						break;
					}	
				}
				index++;
		}

		return securedClassList;	
	}
	
	private static List<String> getAllClassesInTable(String className, PRThread thread) {
		List<String> classList = new ArrayList<String>();
		// Find all classes in the table
		NativeSQLBuilder queryBuilder = (NativeSQLBuilder) PREngineProvider.getData().getNativeSQLBuilder();
		// Security is switched off for this lookup so that all stored classes are listed. The
		// query selects the distinct pxObjClass values under filter "A", which the filter logic
		// then references.
		queryBuilder
			.setSecurityEnabled(false)
			.select(NativeSQL.field(PREFIX, "pxObjClass","pxObjClass"))
			.from(className,PREFIX)
			.distinct()
			.where(NativeSQL
					.filter("A", "pxObjClass", OperatorType.LIKE,className+LIKE_SUFFIX,Boolean.TRUE))
			.filterLogic("A");
		List<StringMap> results = PREngineProvider.getData().executeNativeSQL(queryBuilder,thread);
		for(StringMap map : results)
			classList.add(map.getString("pxObjClass"));
		return classList;
	}
	
	public static void logAlert(ReportContent content,ClipboardPage resultsPage,long executionTime){
		// The comparison is strict: with a threshold of 500 ms, a 500 ms run logs nothing, while a
		// 1234 ms run logs "1,234 ms" through the grouping formatter.
		if(executionTime>DatabaseSettingsHolder.alertSettings.opTimeThreshold){
			NumberFormat nf = NumberFormat.getInstance();		      
	        nf.setMaximumFractionDigits(0);		      
	        nf.setGroupingUsed(true);	
	        StringBuilder warning = StringBuilderFactory.acquire(4096).append(
	            "Distinct Values query").append(
	            " took more than the threshold of ").append((long) DatabaseSettingsHolder.alertSettings.opTimeThreshold).append(" ms: ").append(
	            nf.format(executionTime)).append(" ms").append("\tSQL: ").append(
	            resultsPage.getProperty(".pxSQLStatementPre").getStringValue());
	        // Unless inserts are suppressed, each prepared value is appended as "<value>" after
	        // the SQL text.
	        if (!DatabaseImpl.suppressInserts()){
	        	warning.append("\tinserts: ");
	        	for (Map.Entry<String, Value> entry : content.getPreparedValues()
						.entrySet()) {
	        		warning.append("<").append(entry.getValue().getResolvedValue()).append(">");
	        	}	        	
	        }	  
			// The builder taken from acquire is turned into the alert text by exchangeForString.
			oLog.alert("PEGA0093", StringBuilderFactory
					.exchangeForString(warning), executionTime,
					DatabaseSettingsHolder.alertSettings.opTimeThreshold, null, null);
		}
	}
	
	
	/**
	 * Returns true when SQL must run on the original table. It returns false only when the five
	 * basic conditions all hold and none of the later checks rejects the report; each rejection
	 * logs its reason at debug level.
	 */
	public static boolean skipRoutingToIndexTable(ReportContent content,PRThread thread){
		boolean canSkip=false;
		if((content.getBasicInfo().isCachedDistinctValues()) && !(content.getBasicInfo().isSummary()) && content.getBasicInfo().isDistinctRows() && !(content.getBasicInfo().isSubReport()) && !(content.getBasicInfo().isSetQuery())){
            if(PREngineProvider.getData().isMultiTenantEnvironment()){
                String msg="SQL generation will be on original table "
                                + "as this is a Multi Tenant Environment";
                logMessage(msg);
                canSkip=true;
            }else if(content.getListFields().size() != 1){
                String msg="SQL generation will be on original table "
                                + "as RD has more than one field in SELECT clause";
                logMessage(msg);
                canSkip=true;
            }else if(content.getListFields().get(0).isReadFromStream()){
                String msg="SQL generation will be on original table "
                                + "as RD has an unexposed property "+content.getListFields().get(0).getPropertyName()+" in SELECT clause";
                logMessage(msg);
                canSkip=true;
            }else if(!content.getJoins().isEmpty()){
                String msg="SQL generation will be on original table "
                                + "as RD has joins defined";
                logMessage(msg);
                canSkip=true;
            }else if(!content.getSubreports().isEmpty()){
                String msg="SQL generation will be on original table "
                                + "as RD has subreports defined";
                logMessage(msg);
                canSkip=true;
            }else if(content.getBasicInfo().isUseImplementationClass() && content.getBasicInfo().isIncludeAllDescendantClasses()){
                String msg="SQL generation will be on original table "
                                + "as RD has Include Descendant Classes enabled";
                logMessage(msg);
                canSkip=true;
            }else if(!DistinctValueUtils.getListOfSecuredDescendantClasses(content.getBasicInfo().getAppliesToClass(), content.getListFields().get(0).getName(), thread).isEmpty()){
                String msg="SQL generation will be on original table "
                                + "as security policies are defined on the class "+content.getBasicInfo().getAppliesToClass();
                logMessage(msg);
                canSkip=true;
            }else if(DistinctValueUtils.getIndexPropertyNameForColumnType(content.getListFields().get(0).getColumnType().toString(), 0).equals("INVALID")){
                String msg="SQL generation will be on original table "
                                + "as RD has select field of type other than Text or Integer or Decimal";
                logMessage(msg);
                canSkip=true;
            }
		}else{
		    // If any basic condition fails, such as a summary or a subreport, the index table is
		    // never considered.
		    canSkip = true;
	    }
		return canSkip;
	}
	
	private static void logMessage(String msg){
	    // Skip reasons are logged only when debug logging is enabled.
	    if(oLog.isDebugEnabled())
		    oLog.debug(msg);
	}
}
