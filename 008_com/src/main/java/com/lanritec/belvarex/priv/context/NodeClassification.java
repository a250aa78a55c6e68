package com.lanritec.belvarex.priv.context;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface NodeClassification {
	
	/**
	 * The revision string registered here names a different file.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: DSMPegaAPI.java 204954 2016-07-25 09:13:19Z devuser7 $");
	
	/**
	 * Interface fields are implicitly static and final, so this logger is shared by all
	 * implementers.
	 */
	public LogHelper oLog = new LogHelper(NodeClassification.class);

	/**
	 * Node types assumed when none are configured. It is built from NODE_TYPE, so it lists display
	 * names, not keys.
	 */
	public static final ImmutableList<String> defaultNodeTypes = ImmutableList.of(NODE_TYPE.WEBUSER.getName(), NODE_TYPE.BACKGROUNDPROCESSING.getName(), NODE_TYPE.SEARCH.getName(), NODE_TYPE.STREAM.getName());
	public List<String> getCurrentNodeTypes();
	
	public boolean isNodeTypeDefault();
	public List<String> getNodeTypesList();
	public List<String> getApplicableNodeTypesList();
	public boolean isNodeTypeValid(String aNodeType);
	public String getNameFromApplicableNodeTypes(String aNodeTypeName);
	
	@Deprecated
	public boolean isNodeClassificationEnabled();
	
	/**
	 * Method to retrieve the default node-type
	 * @return The default node type.
	 */
	public String getDefaultNodeType();
	
	/**
	 * Method to check if the given nodeType is marked as the default node-type.
	 * @param aNodeType the node-type
	 * @return true if the given nodeType is the default node-type.
	 */
	public boolean isNodeTypeDefault(String aNodeType);
	
	/**
	 * Method to retrieve the set of nodes of the given type.
	 * @param aNodeType the node-type
	 * @return the list of nodes of the given type.
	 */
	public List<String> getNodesOfType(String aNodeType);
	
	/**
	 * @return the map of node type to the nodes of that node type
	 */
	public Map<String, List<String>> getNodesTypes();
	
	/**
	 * @return the default node type association
	 */
	public String getDefaultNodeTypeAssociation();
	
	public static enum NODE_TYPE 
	{
		SEARCH("Search"), 
		WEBUSER("WebUser"),
		BIX("BIX"), 
		BACKGROUNDPROCESSING("BackgroundProcessing"),
		UNIVERSAL("Universal"),
		CUSTOM1("Custom1"),
		CUSTOM2("Custom2"), 
		CUSTOM3("Custom3"),
		CUSTOM4("Custom4"),
		CUSTOM5("Custom5"),
		DDS("DDS"),
		ADM("ADM"),
		BATCH("Batch"), 
		REALTIME("RealTime"), 
		RTDG("RTDG"),
		STREAM("Stream");

		/**
		 * Keys are the upper-cased names, used to match input without regard to case.
		 */
		String mName, mKey;

		private NODE_TYPE(String aName) {
			mName = aName;
			mKey = aName.toUpperCase();
		}
		
		public String getName() {return mName;}
		public String getKey() {return mKey;}
		
		/**
		 * Trims and upper-cases the input before matching, so " webuser " finds WEBUSER; null or
		 * an unknown name returns null.
		 */
		public static NODE_TYPE getNodeType(String aNodeType) {
			if(aNodeType != null) {
				final String node = aNodeType.trim().toUpperCase();
				
				for(final NODE_TYPE type : values()) {
					if (type.getKey().equals(node)) {return type;}
				}
			}
			return null;
		}
		
		/**
		 * Display names in declaration order, UNIVERSAL included.
		 */
		public static List<String> getList() {
			NODE_TYPE[] list = values();

			List<String> toString = new ArrayList<String>(list.length);

			for (NODE_TYPE type : values()) {
				toString.add(type.getName());
			}
			return toString;
		}
		
		public static ImmutableList<String> getDefaultNodeTypes() {
			return defaultNodeTypes;
		}
		
		/**
		 * The same as getList(), with UNIVERSAL left out when excludeUniversal is true.
		 */
		public static List<String> getList(boolean excludeUniversal) {
			NODE_TYPE[] list = values();

			List<String> toString = new ArrayList<String>(list.length);

			for (NODE_TYPE type : values()) {
				if (excludeUniversal == true && type == UNIVERSAL)
					continue;

				toString.add(type.getName());
			}
			return toString;
		}
	};
}
