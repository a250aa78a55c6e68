/*
 * Describes one subreport in a report definition: its prefix, name, join type, target class name,
 * two flags, optional nested report content, and lists of parameters and columns plus filter
 * settings. The copy constructor builds a deep copy, rebuilding each list and its elements, the
 * filter info and the content, so the result can be changed without touching the source.
 * Parameters and columns have no setters; callers add or edit them through the live lists their
 * getters return. The nested Column class holds one output column's names, aliases, prefix,
 * property and aggregate types and a stream-access flag.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;

import java.util.ArrayList;
import java.util.List;

/**
* The SubReport model objects are build of basic data types like strings and enums only and objects of this class 
* from the same object model.
* With this decoupling with other object model, unwanted impact can be minimized when changes occurred 
* to other object model (if that object model get changed, only converter need to be changed accordingly).
*
*/
public class SubReport 
{	
	private static final String VERSION =
       ModuleVersion.register("$Id: SubReport.java 161649 2015-11-04 14:37:55Z AuthorOne $");
	private String prefix;
	private String name;
	private JoinType type;
	private String className;
	private boolean ignoreFilters;
	private boolean multipleRows;
	/**
	 * Stays null unless set; both constructors leave it null when there is nothing to copy.
	 */
	private ReportContent content;
	
	private List<Parameter> parameters;
	private List<Column> columns;
	private FilterInfo filterInfo;
	
	/**
	 * Starts with empty parameter and column lists and a new FilterInfo, so those getters never
	 * return null; both flags start false and content starts null.
	 */
	public SubReport(String prefix, String name, String className, JoinType type) {
		this.prefix = prefix;
		this.name = name;
		this.type = type;
		this.className = className;
		
		this.parameters = new ArrayList<>();
		this.columns = new ArrayList<>();
		this.filterInfo = new FilterInfo();
	}
	
	/**
	 * Creates a duplicate of the specified SubReport, so it can be modified independently.
	 */
	public SubReport(SubReport other) {
		this.prefix = other.getPrefix();
		this.name = other.getName();
		
		this.type = other.getType();
		this.className = other.getClassName();
		
		this.parameters = new ArrayList<>();
		// Each parameter is rebuilt from its name, type and default value, so the copy shares no
		// Parameter object with the source.
		for(Parameter param : other.getParameters()) {
			this.parameters.add(new Parameter(param.getName(),param.getType(),param.getDefaultValue()));
		}
		
		this.columns = new ArrayList<>();
		// Columns go through the Column copy constructor for the same reason.
		for(Column col : other.getColumns()) {
			this.columns.add(new Column(col));
		}
		
		this.filterInfo = new FilterInfo(other.getFilterInfo());
		
		this.ignoreFilters = other.isIgnoreFilters();
		this.multipleRows = other.isMultipleRows();		
		
		// Content is copied only when present; a null content in the source stays null here.
		if(other.getContent() != null) {
			this.content = new ReportContent(other.getContent());
		}
				
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JoinType getType() {
		return type;
	}

	public void setType(JoinType type) {
		this.type = type;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isIgnoreFilters() {
		return ignoreFilters;
	}

	public void setIgnoreFilters(boolean ignoreFilters) {
		this.ignoreFilters = ignoreFilters;
	}

	public boolean isMultipleRows() {
		return multipleRows;
	}

	public void setMultipleRows(boolean multipleRows) {
		this.multipleRows = multipleRows;
	}

	public ReportContent getContent() {
		return content;
	}

	public void setContent(ReportContent content) {
		this.content = content;
	}

	/**
	 * Returns the internal list itself, not a copy, so adding to it changes this subreport.
	 */
	public List<Parameter> getParameters() {
		return parameters;
	}

	public List<Column> getColumns() {
		return columns;
	}
	
	public FilterInfo getFilterInfo() {
		return filterInfo;
	}

	/**
	 * Mutable description of one column; the no-argument constructor leaves every field null and
	 * the stream flag false.
	 */
	public static class Column {
		private String name;
		
		private String echoName;
		private String alias;
		private String prefix;
		private PropertyType propertyType;
		private AggregateType aggregateType;
		private boolean stream;
		private String runtimeAlias;
		
		/**
		 * Creates an empty column
		 */
		public Column() {
			
		}
		
		/**
		 * Creates a duplicate of the specified column so it can be updated independently.
		 */
		public Column(Column col) {
			// Copies all eight fields one by one; a field added to Column must be added here too
			// or copies will lose it.
			this.name = col.getName();
			this.echoName = col.getEchoName();
			this.alias = col.getAlias();
			this.runtimeAlias = col.getRuntimeAlias();
			this.prefix = col.getPrefix();
			this.stream = col.isStreamAccess();
			this.aggregateType = col.getAggregateType();
			this.propertyType = col.getPropertyType();
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getEchoName() {
			return echoName;
		}
		public void setEchoName(String echoName) {
			this.echoName = echoName;
		}
		public String getAlias() {
			return alias;
		}
		public void setAlias(String alias) {
			this.alias = alias;
		}
		
		public String getPrefix() {
			return prefix;
		}
		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}		
		public PropertyType getPropertyType() {
			return propertyType;
		}
		public void setPropertyType(PropertyType propertyType) {
			this.propertyType = propertyType;
		}

		public AggregateType getAggregateType() {
			return aggregateType;
		}
		public void setAggregateType(AggregateType aggregateType) {
			this.aggregateType = aggregateType;
		}
		public boolean isStreamAccess() {
			return stream;
		}
		public void setStreamAccess(boolean stream) {
			this.stream = stream;
		}

		public String getRuntimeAlias() {
			return runtimeAlias;
		}
		public void setRuntimeAlias(String runtimeAlias) {
			this.runtimeAlias = runtimeAlias;
		}		
	}
}
