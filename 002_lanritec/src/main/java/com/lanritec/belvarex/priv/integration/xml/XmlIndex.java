/*
 * Describes how XML nodes map onto named properties, as serializable index entries that are built
 * up front and read later. Builder collects two maps keyed by property name: one of TextValueIndex
 * leaf entries and one of ElementIndex context entries. build() wraps both maps in an
 * XmlIndexCollection. Each entry's constructor parses its comma-, caret- or semicolon-separated
 * configuration strings once into lists, so readers get pre-split paths, repeat groups and rule
 * keys. Both entry kinds share the mode char from this base and expose their name and namespace
 * through the two abstract getters.
 */
package com.lanritec.belvarex.priv.integration.xml;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class XmlIndex
   implements Serializable
{
   private static final long  serialVersionUID = 1L;
   public static final String VERSION          = ModuleVersion.register("$Id: XmlIndex.java 0 2019-10-10 14:59:45Z - $");
   /**
    * Set only by the subclass constructors, from their mode argument; the base class never assigns
    * it.
    */
   protected char mode;

   /**
    * Mutable and not synchronized. Each add method creates an entry and puts it under its property
    * name, so a second add with the same name replaces the first, and every add returns this for
    * chaining.
    */
   public static class Builder 
   {
	  private Map<String, ElementIndex> mContexts = new HashMap<String, ElementIndex>();
	  private Map<String, TextValueIndex> mValues = new HashMap<String, TextValueIndex>();
	  

	/**
	 * Returns the live map, not a copy, so changes made through it show up in the next build().
	 */
	public Map<String, ElementIndex> getmContexts() {
		return mContexts;
	}

	/**
	 * Replaces the map that the add methods write into; after passing null, the next add fails on
	 * put.
	 */
	public void setmContexts(Map<String, ElementIndex> mContexts) {
		this.mContexts = mContexts;
	}

	public Map<String, TextValueIndex> getmValues() {
		return mValues;
	}

	public void setmValues(Map<String, TextValueIndex> mValues) {
		this.mValues = mValues;
	}

	/**
	 * Builds a leaf entry. Mode, default value, paths and repeat info go to the constructor, which
	 * splits nodePath and repeatInfo; the remaining flags and the type char are set afterwards on
	 * the same object.
	 */
	public Builder addTextValueMapping(String aPropertyName, String aNamespace, String aElementName, String nodePath,
   			String repeatInfo, boolean isLiteral, String defaultValue, boolean isConfiguredAtRepeatingNode, boolean hasDateType, char type, char mode, boolean isParam, boolean isConfiguredAtMultipleNodes, boolean isAnyType, boolean isOverridenClass)
      {
		 TextValueIndex index = new TextValueIndex(aNamespace, isParam, aElementName, nodePath, repeatInfo, mode, defaultValue, isAnyType);
         // Putting the entry before the setters run is fine, because the map holds the very object
         // the setters change.
         mValues.put(aPropertyName, index);
         index.setLiteral(isLiteral);
         index.setConfiguredAtRepeatingLevel(isConfiguredAtRepeatingNode);
         index.setConfiguredAtMultipleNodes(isConfiguredAtMultipleNodes);
         index.setDateType(hasDateType);
         index.setType(type);
         index.setOverridenClass(isOverridenClass);
         return this;
      }

      /**
       * Variant without parse rules: the entry keeps hasParseRule false and has no substitution
       * maps, and repeatingContext is split into caret-separated groups.
       */
      public Builder addElementMapping(String aPropertyName, String aElementName, XmlIndexCollection aIndex, String aNamespace, String nodePaths, String repeatingContext, char mode,
      		String contextClass, String groupSubscript, boolean isApplyConfiguredWithSamePageContext, boolean isOverridenClass)
      {
         ElementIndex index = new ElementIndex(aElementName, aIndex, aNamespace, nodePaths, repeatingContext, mode, groupSubscript);
         // This variant's constructor takes no context class, so this setter is the only place it
         // is assigned.
         index.setContextClass(contextClass);
         index.setApplyConfiguredWithSamePageContext(isApplyConfiguredWithSamePageContext);
         index.setOverridenClass(isOverridenClass);
         mContexts.put(aPropertyName, index);
         return this;
      }
      /**
       * Variant with two fixed parse rule keys. The chosen constructor sets hasParseRule and keeps
       * the substitution maps only when they are non-empty.
       */
      public Builder addElementMapping(String aPropertyName, String aElementName, XmlIndexCollection aIndex, String aNamespace, String nodePaths, String parseRuleComponent1, String parseRuleComponent2, 
    		Map typeSubs, Map elementSubs, Map nodeListTypeSubs, Map nodeListElementSubs, String parentPath, String repeatingContext, char mode, String contextClass, String groupSubscript, 
    		boolean isApplyConfiguredWithSamePageContext, boolean isOverridenClass)
      {
         ElementIndex index = new ElementIndex(aElementName, aIndex, aNamespace, nodePaths, parseRuleComponent1, parseRuleComponent2, contextClass,
 				typeSubs, elementSubs, nodeListTypeSubs, nodeListElementSubs, parentPath, repeatingContext, mode, groupSubscript);
         index.setContextClass(contextClass);
         index.setApplyConfiguredWithSamePageContext(isApplyConfiguredWithSamePageContext);
         index.setOverridenClass(isOverridenClass);
         mContexts.put(aPropertyName, index);
         return this;
      }
      
      /**
       * Variant with a key list: parseRuleComponentKeys is split by ';' into rule groups and each
       * group by ',' into keys, so it must not be null.
       */
      public Builder addElementMapping(String aPropertyName, String aElementName, XmlIndexCollection aIndex, String aNamespace, String nodePaths, String parseRuleComponentKeys,
    		  Map typeSubs, Map elementSubs, Map nodeListTypeSubs, Map nodeListElementSubs, String parentPath, String repeatingContext, char mode, String contextClass, String groupSubscript, 
    		  boolean isApplyConfiguredWithSamePageContext, boolean isOverridenClass)
      {
    	  ElementIndex index = new ElementIndex(aElementName, aIndex, aNamespace, nodePaths, parseRuleComponentKeys, contextClass, 
				  typeSubs, elementSubs, nodeListTypeSubs, nodeListElementSubs, parentPath, repeatingContext, mode, groupSubscript);
    	  index.setContextClass(contextClass);
    	  index.setApplyConfiguredWithSamePageContext(isApplyConfiguredWithSamePageContext);
    	  index.setOverridenClass(isOverridenClass);
    	  mContexts.put(aPropertyName, index);
    	  return this;
      }

      /**
       * Hands the builder's own maps to the collection. A non-empty map is shared, not copied, so
       * adding through this builder after build() also changes the built collection.
       */
      public XmlIndexCollection build()
      {
         return new XmlIndexCollection(mValues, mContexts);
      }
   }
  
   public char getMode() {
	return mode;
}

public abstract String getName();

   public abstract String getNameSpace();

   /**
    * Leaf entry for a text value: one node name in one namespace, the comma-separated node paths
    * where it can appear, and the parent path of each of them.
    */
   public static class TextValueIndex
      extends XmlIndex
   {
	  private static final long serialVersionUID = 1L;
      private final String      mNamespace;
      private final String      mName;
      private String mNodePath;
      /**
       * Comma-joined parent of each path in mNodePath, in the same order, with an empty piece for
       * a path that has no backslash.
       */
      private String mParentPath;
      private String defaultValue;
      private boolean isConfiguredAtRepeatingLevel = false;
      private boolean isConfiguredAtMultipleNodes = false;
      private boolean hasDateType = false;
      private char type;
      
      /**
       * Pieces of the comma-separated repeatInfo, kept untrimmed; the list is empty when
       * repeatInfo was null or blank.
       */
      private List<String> mRepeatInfo = new ArrayList<String>();
      private boolean           mLiteral = false;
      private boolean isParam;
      
      private boolean mAnyType;
      
      private boolean isOverridenClass = false;

      public boolean isOverridenClass() {
	     return isOverridenClass;
      }

      public void setOverridenClass(boolean isOverridenClass) {
	     this.isOverridenClass = isOverridenClass;
      }

      public boolean isAnyType() {
		return mAnyType;
		}

		public void setAnyType(boolean mAnyType) {
			this.mAnyType = mAnyType;
		}

	/**
	 * nodePath must not be null, because it is split without a check; repeatInfo may be null or
	 * blank.
	 */
	public TextValueIndex(String aNamespace, boolean isParam, String aName, String nodePath, String repeatInfo, char mode, String defaultValue, boolean isAnyType)
      {
    	 mAnyType = isAnyType;  
         mNamespace = aNamespace;
         mName = aName;
         mNodePath = nodePath;
         this.defaultValue = defaultValue;
         this.mode = mode;
         this.isParam = isParam;
         // Derives the parent of each path by cutting after its last backslash. For nodePath
         // "A\B\C,D" the pieces give "A\B\" and "", so mParentPath becomes "A\B\,"; the comma
         // keeps positions aligned with the paths.
         for(String eachNodePath:nodePath.split(","))
         {
        	 String tempParentNodePath = "";
        	 if(eachNodePath.contains("\\"))
        	 {
        		 tempParentNodePath = eachNodePath.substring(0, eachNodePath.lastIndexOf("\\")) + "\\";
        	 }
        	 if(mParentPath == null)
        	 {
        		 mParentPath = tempParentNodePath;
        	 }
        	 else
        	 {
        		 mParentPath = mParentPath + "," + tempParentNodePath;
        	 }
         }
         
         if(mParentPath == null)
         {
        	 mParentPath = "";
         }
         // String.split drops trailing empty pieces, so "x,y," yields two entries, while ",x"
         // keeps a leading empty one.
         if(repeatInfo != null && repeatInfo.trim().length() > 0)
         {
	         String[] repeatableNodes = repeatInfo.split(",");
	         for (int i = 0; i < repeatableNodes.length; i++) 
	         {
	     		mRepeatInfo.add(repeatableNodes[i]);
	     	 }
         }
      }
      
      public char getType() {
			return type;
		}

		public void setType(char type) {
			this.type = type;
		}

	public boolean hasDateType() {
			return hasDateType;
		}

		public void setDateType(boolean hasDateType) {
			this.hasDateType = hasDateType;
		}
		
      public boolean isConfiguredAtRepeatingLevel() {
			return isConfiguredAtRepeatingLevel;
		}

		public void setConfiguredAtRepeatingLevel(boolean isConfiguredAtRepeatingLevel) {
			this.isConfiguredAtRepeatingLevel = isConfiguredAtRepeatingLevel;
		}
		
      public boolean isConfiguredAtMultipleNodes() {
  		return isConfiguredAtMultipleNodes;
  	}

  	public void setConfiguredAtMultipleNodes(boolean isConfiguredAtMultipleNodes) {
  		this.isConfiguredAtMultipleNodes = isConfiguredAtMultipleNodes;
  	}

      public String getDefaultValue() {
			return defaultValue;
	}

	public final boolean isLiteral()
      {
         return mLiteral;
      }

      public final void setLiteral(boolean mLiteral)
      {
         this.mLiteral = mLiteral;
      }

      public boolean isParam()
      {
         return isParam;
      }

      /**
       * Same name as the getter, but this overload takes an argument and assigns the flag.
       */
      public void isParam(boolean isParam)
      {
         this.isParam = isParam;
      }
   
      public final String getmParentPath() {
			return mParentPath;
		}

		public final void setmParentPath(String mParentPath) {
			this.mParentPath = mParentPath;
		}

      /**
       * Returns the live list, so a caller that adds to it changes this entry.
       */
      public final List<String> getmRepeatInfo() {
			return mRepeatInfo;
		}
      
      public final String getmNodePath() {
			return mNodePath;
		}
		
		public final void setmNodePath(String mNodePath) {
			this.mNodePath = mNodePath;
		}

		public final String getmNamespace()
      {
         return mNamespace;
      }

      public final String getmName()
      {
         return mName;
      }

      @Override public final String getName()
      {
         return mName;
      }

      @Override public final String getNameSpace()
      {
         return mNamespace;
      }

   }

   /**
    * Context entry for an element that holds other mappings. It stores the element's name and
    * namespace, the comma-separated paths where it occurs, repeat groups, optional parse rule keys
    * and substitution maps, and an XmlIndexCollection passed in at construction.
    */
   public static class ElementIndex
      extends XmlIndex
   {
      private static final long serialVersionUID = 1L;
	  private final XmlIndexCollection mIndex;
      private String          mName;
      private String          mNamespace     = null;
      private String          parentPath        = null;
      private String          parseRuleKey1;
      private String          parseRuleKey2;
      private String          contextClass;
      private boolean         hasParseRule   = false;
      private boolean         hasTypeSubs    = false;
      private Map             typeSubs;
      /**
       * One inner list per caret-separated repeat group, each holding that group's comma-separated
       * nodes.
       */
      private List<ArrayList<String>> mRepeatInfoList = new ArrayList<ArrayList<String>>();
      /**
       * Filled only by the key-list constructor, with one array of keys per semicolon-separated
       * group.
       */
      private List<String[]>    mApplyRuleList = new ArrayList<String[]>();
      /**
       * Split from the paths argument on commas; it stays empty when paths is null.
       */
      private ArrayList<String> paths = new ArrayList<String>();
      private boolean hasElementSubs = false;
      private Map elementSubs;
      private String          groupSubscript = "";
      /**
       * Separates the repeat groups in repeatInfo. It goes through Pattern.quote because split
       * takes a regex and '^' is a regex anchor.
       */
      private static final String REPEATINGELEMENTDELIMITER = "^";
      private boolean isApplyConfiguredWithSamePageContext = false;
      private boolean isOverridenClass = false;
      private Map nodeListTypeSubs;
      private Map nodeListElementSubs;
      
      public Map getNodeListTypeSubs() {
		return nodeListTypeSubs;
      }

      public void setNodeListTypeSubs(Map nodeListTypeSubs) {
  	    this.nodeListTypeSubs = nodeListTypeSubs;
      }

      public Map getNodeListElementSubs() {
		return nodeListElementSubs;
      }

      public void setNodeListElementSubs(Map nodeListElementSubs) {
  	    this.nodeListElementSubs = nodeListElementSubs;
      }

      public boolean isOverridenClass() {
		return isOverridenClass;
	}

		public void setOverridenClass(boolean isOverridenClass) {
			this.isOverridenClass = isOverridenClass;
		}

	public boolean isApplyConfiguredWithSamePageContext() {
		return isApplyConfiguredWithSamePageContext;
	}

	public void setApplyConfiguredWithSamePageContext(boolean isApplyConfigured) {
		this.isApplyConfiguredWithSamePageContext = isApplyConfigured;
	}

	/**
	 * Shared setup that each public constructor calls first, before filling the fields that depend
	 * on its variant.
	 */
	private ElementIndex(String aName, XmlIndexCollection aIndex, String uri, String paths)
      {
         mIndex = aIndex;
         mName = aName;
         mNamespace = uri;
         if(paths != null)
         {
             String[] pathsArray = paths.split(",");
             
             for (int i = 0; i < pathsArray.length; i++) 
             {
         		this.paths.add(pathsArray[i]);
         	 }
         }
      }
      public ElementIndex(String aName, XmlIndexCollection aIndex, String uri, String paths, String repeatInfo, char mode, String groupSubscript)
      {
         this(aName, aIndex, uri, paths);
         this.mode = mode;
         this.groupSubscript = groupSubscript;
         // Each caret group becomes one inner list even when it is blank, so group positions
         // survive. For "a,b^^c" the result is [[a,b],[],[c]]; a trailing "^" adds nothing,
         // because split drops trailing empty pieces.
         if(repeatInfo != null && repeatInfo.trim().length() > 0)
         {
        	 String[] repeatableNodes = repeatInfo.split(Pattern.quote(REPEATINGELEMENTDELIMITER));
             for (int i = 0; i < repeatableNodes.length; i++) 
             {
            	String repeatingNodeInfo = repeatableNodes[i];
            	ArrayList<String> list = new ArrayList<String>();
        		mRepeatInfoList.add(list);
            	if(repeatingNodeInfo.trim().length() > 0)
        		{
            		String[] repeatingNodes = repeatingNodeInfo.split(",");
        	        for (int j = 0; j < repeatingNodes.length; j++) 
        	        {
        	           list.add(repeatingNodes[j]);
        			}
        		}
             }
         }
      }
      
      /**
       * Two-key variant: the parse rule keys are kept as given, the parent path and context class
       * are stored, and the substitution maps are kept only when non-empty.
       */
      public ElementIndex(String aName, XmlIndexCollection aIndex, String uri, String paths, String key1, String key2, String contextClass, 
    		  Map typeSubs, Map elementSubs, Map nodeListTypeSubs, Map nodeListElementSubs, String parentPath, String repeatInfo, char mode, String groupSubscript)
      {
    	  this(aName, aIndex, uri, paths);
          this.mode = mode;
          parseRuleKey1 = key1;
          parseRuleKey2 = key2;
          this.parentPath = parentPath;
          this.contextClass = contextClass;
          this.groupSubscript = groupSubscript;
          if(repeatInfo != null && repeatInfo.trim().length() > 0)
          {
         	 String[] repeatableNodes = repeatInfo.split(Pattern.quote(REPEATINGELEMENTDELIMITER));
         	 for (int i = 0; i < repeatableNodes.length; i++) 
         	 {
         		String repeatingNodeInfo = repeatableNodes[i];
         		ArrayList<String> list = new ArrayList<String>();
         		mRepeatInfoList.add(list);
         		if(repeatingNodeInfo.trim().length() > 0)
         		{
         			String[] repeatingNodes = repeatingNodeInfo.split(",");
         			for (int j = 0; j < repeatingNodes.length; j++) 
         			{
         				list.add(repeatingNodes[j]);
         			}
         		}
         	 }
         }
          // Set whatever the keys are, even null, so choosing this constructor alone marks the
          // entry as having a parse rule.
          hasParseRule = true;
          // A null or empty map leaves the flag false and the field null, so callers can test the
          // flag instead of the map.
          if (typeSubs != null && typeSubs.size() > 0) 
          {
              hasTypeSubs = true;
              this.typeSubs = typeSubs;
          }
          if (elementSubs != null && elementSubs.size() > 0) 
          {
              hasElementSubs = true;
              this.elementSubs = elementSubs;
          }
          // The node list maps have no flag; an empty one is left null, just like a missing one.
          if (nodeListElementSubs != null && nodeListElementSubs.size() > 0) 
          {
              this.nodeListElementSubs = nodeListElementSubs;
          }
          if (nodeListTypeSubs != null && nodeListTypeSubs.size() > 0) 
          {
              this.nodeListTypeSubs = nodeListTypeSubs;
          }
      }
      
      /**
       * Key-list variant. parseRuleKey1 and parseRuleKey2 stay null here, and the keys live in
       * mApplyRuleList instead.
       */
      public ElementIndex(String aName, XmlIndexCollection aIndex, String uri, String paths, String parseRuleKeys,
    		  String contextClass, Map typeSubs, Map elementSubs,  Map nodeListTypeSubs, Map nodeListElementSubs, String parentPath, String repeatInfo, char mode, 
    		  String groupSubscript)
      {
    	  
         this(aName, aIndex, uri, paths);
         this.mode = mode;
         this.parentPath = parentPath;
         this.contextClass = contextClass;
         this.groupSubscript = groupSubscript;
         if(repeatInfo != null && repeatInfo.trim().length() > 0)
         {
        	 String[] repeatableNodes = repeatInfo.split(Pattern.quote(REPEATINGELEMENTDELIMITER));
        	 
        	 for (int i = 0; i < repeatableNodes.length; i++) 
        	 {
        		String repeatingNodeInfo = repeatableNodes[i];
        		ArrayList<String> list = new ArrayList<String>();
        		mRepeatInfoList.add(list);
        		if(repeatingNodeInfo.trim().length() > 0)
        		{
        			String[] repeatingNodes = repeatingNodeInfo.split(",");
        			for (int j = 0; j < repeatingNodes.length; j++) 
        			{
        				list.add(repeatingNodes[j]);
        			}
        		}
        	 }
         }

  		 // For "k1,k2;k3" this yields [[k1,k2],[k3]]; a null parseRuleKeys throws before
  		 // hasParseRule is set.
  		 String[] individualParseRuleKeys = parseRuleKeys.split(";");
  		 for (int i = 0; i < individualParseRuleKeys.length; i++) 
  		 {
  			 String[] individualKeys = individualParseRuleKeys[i].split(",");
  			 mApplyRuleList.add(individualKeys);
  		 }
  		 
         hasParseRule = true;
         if (typeSubs != null && typeSubs.size() > 0) 
         {
             hasTypeSubs = true;
             this.typeSubs = typeSubs;
         }
         if (elementSubs != null && elementSubs.size() > 0) 
         {
             hasElementSubs = true;
             this.elementSubs = elementSubs;
         }
         //Store nodeListTypeSubs and nodeListElementSubs
         if (nodeListElementSubs != null && nodeListElementSubs.size() > 0) 
         {
             this.nodeListElementSubs = nodeListElementSubs;
         }
         if (nodeListTypeSubs != null && nodeListTypeSubs.size() > 0) 
         {
             this.nodeListTypeSubs = nodeListTypeSubs;
         }
      }

      public String getContextClass() {
	      return contextClass;
      }

      public void setContextClass(String contextClass) {
	      this.contextClass = contextClass;
      }

      /**
       * Changes the flag apart from the map, so the flag can disagree with getTypeSubs().
       */
      public void setHasTypeSubs(boolean hasTypeSubs) {
	      this.hasTypeSubs = hasTypeSubs;
      }

      public final List<ArrayList<String>> getmRepeatInfo() {
			return mRepeatInfoList;
		}
    
      public final String getParentPath() {
			return parentPath;
	  }
      
      public final String getParseRuleKey1() {
			return parseRuleKey1;
		}

		public final void setParseRuleKey1(String parseRuleKey1) {
			this.parseRuleKey1 = parseRuleKey1;
		}

		public final String getParseRuleKey2() {
			return parseRuleKey2;
		}

		public final void setParseRuleKey2(String parseRuleKey2) {
			this.parseRuleKey2 = parseRuleKey2;
		}

		public final boolean hasParseRule() {
			return hasParseRule;
		}

		public final void setHasParseRule(boolean hasParseRule) {
			this.hasParseRule = hasParseRule;
		}

	  public final boolean hasElementSubs() {
			return hasElementSubs;
	  }
      
      public final Map getElementSubs() {
			return elementSubs;
	  }
      public final Map getTypeSubs() {
			return typeSubs;
   	  }

		public final void setTypeSubs(Map typeSubs) {
			this.typeSubs = typeSubs;
		}

		public final ArrayList<String> getPaths() {
			return paths;
		}

		/**
		 * Replaces the list built from the constructor's paths; the list given is stored itself,
		 * not copied.
		 */
		public final void setPaths(ArrayList<String> paths) {
			this.paths = paths;
		}
		
		 public final XmlIndexCollection getmIndex()
	      {
	         return mIndex;
	      }
		 
		public final boolean hasTypeSubs() {
			return hasTypeSubs;
		}

		public final String getGroupSubscript() {
			return groupSubscript;
		}
	  
	  public List<String[]> getmApplyRuleList()
	  {
	  	return mApplyRuleList;
	  }
	  

      @Override public final String getName()
      {
         return mName;
      }

      @Override public final String getNameSpace()
      {
         return mNamespace;
      }

   }
}
