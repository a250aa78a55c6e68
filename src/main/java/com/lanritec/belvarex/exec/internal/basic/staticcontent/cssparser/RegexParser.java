/*
 * Minifies a CSS string through a chain of regex passes. It strips comments, collapses whitespace,
 * rewrites @import, @font-face and block at-rules such as @media into placeholder blocks, then
 * scans every flat "selector{declarations}" block. Each block becomes one Selector per
 * comma-separated name, each holding a map of Property objects. SelectorContainer keys these by
 * name, drops declarations that later same-named rules override, then regroups them by rule rank
 * to rejoin comma lists that were left untouched. Callers feed text through setContent, may
 * restrict class selectors with setSelectors, then call parse, which returns the minified text
 * with DELIM_4000 markers inserted between selector chunks.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ICSSParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexParser implements ICSSParser
{
		public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
		/**
		 * Registers the revision string with ModuleVersion when the class loads.
		 */
		public static final String VERSION = ModuleVersion.register("$Id: RegexParser.java 0 2019-10-10 14:58:59Z - $");
		
	    private static Pattern commentPattern = Pattern.compile("/\\*(?!\\\\?\\*/)[^*]*\\*+(?:[^/*][^*]*\\*+)*/");
		private static Pattern spacePattern = Pattern.compile("\\s+");

	    /**
	     * Both keyword patterns require exactly one space after the keyword, which the whitespace
	     * pass yields only when the source had whitespace there; the capture runs lazily to the
	     * first semicolon.
	     */
	    private static Pattern atImportRulePattern = Pattern.compile("@import (.*?;)");
	    private static Pattern atFontFaceRulePattern = Pattern.compile("@font-face (.*?;)");
	    /**
	     * Matches an at-rule head up to its opening brace, then one or more brace-free inner
	     * blocks, then the closing brace, so only one level of nesting fits the pattern.
	     */
	    private static Pattern atRulePattern = Pattern.compile("(@[^\\{;}]*\\{)((?:[^{}]*\\{[^{}]*\\})+)\\s*}" ,  Pattern.DOTALL);
		/**
		 * Group 1 is all text since the previous match ended, which is the selector text; group 2
		 * is the declarations up to the first closing brace.
		 */
		private static Pattern rulePattern = Pattern.compile("([^{]*)\\{([^}]*)\\}");
	    private static Pattern multipleSemicolonPattern=Pattern.compile(";+");
		/**
		 * A class token is a dot followed by characters up to whitespace, a colon or another dot,
		 * so ".btn.active:hover" yields ".btn" and ".active".
		 */
		private static Pattern classPattern = Pattern.compile("\\.[^\\s:\\.]*");

		/**
		 * Class names to keep, compared with their leading dot as classPattern returns them; null
		 * or empty disables filtering.
		 */
		private Set selectorSet;
		
		/**
		 * Accumulates raw input; parse replaces it stage by stage, so after parse it holds the
		 * placeholder-rewritten text rather than the input.
		 */
		StringBuffer css = new StringBuffer();
		

		/**
		 * Has no effect, like the annotation toggles, appendContent and setForIE9 below.
		 */
		public void setMode(String mode)
		{

		}
		
		public void disableAnnotationParsing()
		{
		}
		
        public void enableAnnotationParsing()
        {
        	
        }
        
        public void appendContent( String content ) 
        {

        }
        
        
		/**
		 * Appends rather than replaces, so repeated calls concatenate their text into one
		 * stylesheet before parse.
		 */
		public void setContent(String content)
		{
			this.css.append(content);
		}
		
		public void setSelectors(Set selectorSet)
		{
			this.selectorSet = selectorSet;
		}
		
		public void setForIE9(boolean forIE9){
			// Do nothing.
		}

		/**
		 * Comments are removed first so their braces and semicolons cannot be read as CSS, and the
		 * placeholders must exist before rulePattern scans, because that pattern only understands
		 * flat blocks.
		 */
		public String parse()
		{
			// Remove comments
			Matcher cmtMatcher = commentPattern.matcher(this.css);
			this.css = new StringBuffer(cmtMatcher.replaceAll(""));

			// Compress the space in string
			cmtMatcher = spacePattern.matcher(this.css);
			this.css = new StringBuffer(cmtMatcher.replaceAll(" "));

        	// Replace the @import and @font-face rules with placeholders
		 
    		cmtMatcher = atImportRulePattern.matcher(this.css);
    		// Turns each import into a fake block so rulePattern picks it up: "@import
    		// url(a.css);" becomes "ATIMPORTRULEurl(a.css);{DUMMYPROP:DUMMYVAL}", which Selector
    		// output turns back into "@import url(a.css);".
    		this.css = new StringBuffer(cmtMatcher.replaceAll("ATIMPORTRULE$1{DUMMYPROP:DUMMYVAL}"));

    		cmtMatcher = atFontFaceRulePattern.matcher(this.css);
    		// Removes only the keyword and folds the first declaration into the placeholder:
    		// "@font-face {font-family:X;src:url(f)}" becomes
    		// "ATFONTFACERULE{font-family:X;src:url(f)}", a flat block whose selector is
    		// ATFONTFACERULE.
    		this.css = new StringBuffer(cmtMatcher.replaceAll("ATFONTFACERULE$1"));
    		
			// Mark the start and end of @rule blocks that contain nested rules
    	
    		cmtMatcher = atRulePattern.matcher(this.css);
    		// Splits a block at-rule into flat blocks: "@media print{a{color:red}}" becomes
    		// "ATRULE@media print{}a{color:red}ENDATRULE{}", so the scan loop sees an opening
    		// marker, the inner rules, then a closing marker.
    		this.css = new StringBuffer(cmtMatcher.replaceAll("ATRULE$1}$2ENDATRULE{}"));


			// Parse css
			
    		class Property
    		{
    			/**
    			 * Index of the declaration in its block's split list, used to restore declaration
    			 * order on output.
    			 */
    			private int rank;
    			private String name;
    			private String value;
    			
    			
    			public int getRank()
    			{
					return rank;
				}

				public String getName()
				{
					return name;
				}

				public String getValue()
				{
					return value;
				}

				public Property(int aRank, String aName, String aValue)
    			{
    				this.rank = aRank;
    				this.name = aName;
    				this.value = aValue;
    			}

				/**
				 * Treats prefixed values, gradient values and any src declaration as alternatives
				 * to be kept side by side rather than overriding one another.
				 */
				public boolean containsVendorSpecificCode()
				{
					if (value.indexOf("-moz-") < 0 && value.indexOf("-webkit-") < 0 &&
		    				value.indexOf("-ms-") < 0 && value.indexOf("-o-") < 0 &&
		    				value.indexOf("-linear-gradient") < 0 && !"src".equals(name))
		    		{
		    			return false;
		    		}
					return true;
				}
				
				public void coalescePropertyValue(Property p)
				{
					// Joins with a semicolon; toString splits the joined value back into repeated
					// declarations.
					value = value + ";" + p.value;
				}
				
				public String toString()
				{
					if (value.indexOf(";") >= 0)
					{
						StringBuffer retString = new StringBuffer();
						
						// Splits only on semicolons with no closing parenthesis ahead before an
						// opening one, so semicolons inside parentheses stay; name background with
						// value "-webkit-linear-gradient(a);linear-gradient(a)" yields
						// "background:-webkit-linear-gradient(a);background:linear-gradient(a)".
						String[] pValParts = value.split(";(?![^(]*\\))");
						for (int i=0; i<pValParts.length; i++)
						{
							retString.append(name);
							retString.append(":");
							retString.append(pValParts[i]);
							if ((i+1) < pValParts.length)
							{
								retString.append(";");
							}
						}
						
						return retString.toString();
					}
					else
					{
						return  name + ":" + value;
					}
				}
    		}
    		
    		class Selector
    		{
    			/**
    			 * Position of the source rule; every selector split from one comma list gets the
    			 * same rank, which SelectorContainer uses to rejoin them.
    			 */
    			private int rank;
    			private String name;
    			
    			private String prependStr; // This is to prepend the media ruleset to the selector in toCSSString
    			private String appendStr; // This is to append the media ruleset to the selector in toCSSString
    			
    			/**
    			 * Each selector owns its own map copy, since SelectorContainer removes entries one
    			 * selector at a time.
    			 */
    			private Map propertyMap = new HashMap();
    			/**
    			 * True inside a block at-rule, for rules with kept vendor-specific duplicates, and
    			 * for import and font-face placeholders; such selectors are never overridden and
    			 * never override others.
    			 */
    			private boolean isSpecial;
    	    	/**
    	    	 * Set when SelectorContainer removed one of its declarations, so it no longer
    	    	 * matches its rule siblings and must be written on its own.
    	    	 */
    	    	boolean propertyModified = false;
    			
				public Selector(int aRank, String aName, boolean aIsSpecial, String aPrependStr, String aAppendStr, Map aPropertyMap)
    			{
    				this.rank = aRank;
    				this.name = aName;
    				this.prependStr = aPrependStr;
    				this.appendStr = aAppendStr;
    				this.propertyMap = aPropertyMap;
    				this.isSpecial = aIsSpecial;
    			}
    			
    			public boolean isSpecial()
    			{
    				return this.isSpecial;
    			}
    			
    			
				public int getRank()
				{
					return rank;
				}

				public String getName()
				{
					return name;
				}
				
				public void setName(String iName){
					name = iName;
				}

				public Map getPropertyMap()
				{
					return propertyMap;
				}

				public String getPrependStr()
				{
					return prependStr;
				}

				public String getAppendStr()
				{
					return appendStr;
				}

				public boolean isPropertyModified()
				{
					return this.propertyModified;
				}

				public void setPropertyModified(boolean aPropertyModified)
				{
					this.propertyModified = aPropertyModified;
				}

				/**
				 * Readable variant: a newline follows the prefix and the closing brace, otherwise
				 * the output matches toMinifiedCSSString.
				 */
				public StringBuffer toCSSString()
    			{
    				StringBuffer cssStr = new StringBuffer();
    				cssStr.append(getPrependStr() + "\n");
    				cssStr.append(getName());
    				cssStr.append("{");

    				List propList = new ArrayList();
    				propList.addAll(this.propertyMap.values());

    				// Sorting by rank restores source declaration order, which HashMap iteration
    				// does not keep; subtraction cannot overflow because ranks are small
    				// non-negative indexes.
    				Collections.sort(propList, new Comparator()
	    					{
	        						public int compare(Object prop1, Object prop2)
	        						{
	        							return (((Property)prop1).getRank() - ((Property)prop2).getRank());
	        						}
	    					});

    				Iterator propIter = propList.iterator();
    				while (propIter.hasNext())
    				{
						Property p = (Property)propIter.next();

						cssStr.append(p.toString());

						if (propIter.hasNext())
    					{
							cssStr.append(";");
    					}
    				}
    				cssStr.append("}\n");
    				cssStr.append(getAppendStr());
    				
    				String res = cssStr.toString();
    				// Restores placeholders: ATIMPORTRULE becomes "@import " and the dummy block
    				// is deleted, leaving "@import url(a.css);".
    				res = res.replaceAll("ATIMPORTRULE","@import ");
    				res = res.replaceAll("\\{DUMMYPROP:DUMMYVAL\\}", "");
    				res = res.replaceAll("ATFONTFACERULE","@font-face "); 

    				return new StringBuffer(res);
    			}



    			public StringBuffer toMinifiedCSSString()
    			{
    				StringBuffer cssStr = new StringBuffer();
    				cssStr.append(getPrependStr());
    				cssStr.append(getName());
    				cssStr.append("{");

    				List propList = new ArrayList();
    				propList.addAll(this.propertyMap.values());

    				Collections.sort(propList, new Comparator()
    					{
        						public int compare(Object prop1, Object prop2)
        						{
        							return (((Property)prop1).getRank() - ((Property)prop2).getRank());
        						}
    					});

    				Iterator propIter = propList.iterator();
    				while (propIter.hasNext())
    				{
						Property p = (Property)propIter.next();

						cssStr.append(p.toString());

						if (propIter.hasNext())
    					{
							cssStr.append(";");
    					}
    				}
    				cssStr.append("}");
    				cssStr.append(getAppendStr());
    				String res = cssStr.toString();
    				res = res.replaceAll("ATIMPORTRULE","@import ");
    				res = res.replaceAll("\\{DUMMYPROP:DUMMYVAL\\}", "");
    				res = res.replaceAll("ATFONTFACERULE","@font-face ");   		
    				
    				return new StringBuffer(res);
    			}

    			
    		}
    		
    		
    		// Groups selectors by name and drops properties overridden by later rules
    		class SelectorContainer
    		{
    			/**
    			 * Maps a trimmed selector name to the Selector objects seen for it, in arrival
    			 * order.
    			 */
    			private Map selectorMap;
    			
    			private static final String MODIFIED = "MODIFIED";
    			private static final String UNMODIFIED = "UNMODIFIED";
    					
    			public SelectorContainer()
    			{
   					setSelectorMap(new HashMap());
    			}

 
        		/**
        		 * A later declaration removes the same property from earlier non-special selectors
        		 * of that name, unless only the earlier value is !important, in which case the
        		 * later one is dropped; "a{color:red}" then "a{color:blue;margin:0}" empties and
        		 * discards the first selector.
        		 */
        		public boolean addSelector(Selector selector)
    			{
    				if (getSelectorMap().containsKey(selector.getName()))
    				{
    					List selectorList = (List)getSelectorMap().get(selector.getName());
    					
    					// Special selectors skip all override checks and are appended as they are.
    					if (selector.isSpecial())
    					{
    						selectorList.add(selector);
    						return true;
    					}
    					
    		    		Iterator selectorListIterator = null;
			    		Iterator propertyMapIterator = selector.getPropertyMap().keySet().iterator();
			    		
			    		
    		            while (propertyMapIterator.hasNext())
    				    {
                            String property =(String) propertyMapIterator.next();
                            Property propertyValue = (Property) selector.getPropertyMap().get(property);

                            selectorListIterator = selectorList.iterator();
                            while (selectorListIterator.hasNext())
                            {
                                Selector sel = (Selector) selectorListIterator.next();
                                if (sel.isSpecial())
                                {
                                    continue;
                                }

                                Property oldPropertyValue = (Property) sel.getPropertyMap().get(property);

                                if (oldPropertyValue != null)
                                {
                                    if ((oldPropertyValue.getValue().indexOf("!important") > -1 || oldPropertyValue.getValue().indexOf("! important") > -1) &&
                                            (propertyValue.getValue().indexOf("!important") == -1 && propertyValue.getValue().indexOf("! important") == -1))
                                    {
                                    	// Removing through the key-set iterator deletes the entry
                                    	// from the new selector's own map.
                                    	propertyMapIterator.remove();
                                        selector.setPropertyModified(true);
                                    }
                                    else
                                    {
    	                                sel.getPropertyMap().remove(property);
    	                                sel.setPropertyModified(true);
                                    }

                                    // An earlier selector left without declarations leaves the
                                    // list, so no empty block is written for it.
                                    if (sel.getPropertyMap().size() == 0)
                                    {
                                        selectorListIterator.remove();
                                    }
                                }
                            }
    				    }
                        // The new selector is appended even when every one of its declarations was
                        // dropped.
                        selectorList.add(selector);
    		        }
    				else
    				{
    					List selectorList = new ArrayList();
    					selectorList.add(selector);
    					getSelectorMap().put(selector.getName(), selectorList);
    				}
    				
    				return true;
    			}
        		
        		
        		/**
        		 * The TreeMap makes iteration run in ascending rank, that is source-rule order,
        		 * and both keys are present for every rank; "a,b{x:1;y:2}" at rank 3 followed by
        		 * "b{x:3}" gives 3 -> {UNMODIFIED:[a], MODIFIED:[b]}.
        		 */
        		public Map getMergeMap(List selectorList)
        		{
            		Map selectorRankMap = new TreeMap();
            		
    				Iterator selIter = selectorList.iterator();
    		        while (selIter.hasNext()) 
    		        {   	            
    		        	Selector selector = (Selector)selIter.next();
    		        	if (selectorRankMap.containsKey(new Integer(selector.getRank())))
    		        	{
    		        		Map modifiedUnModifiedMap = (Map)selectorRankMap.get(new Integer(selector.getRank()));
    		        		
    		        		if (selector.isPropertyModified())
    		        		{
    		        			List tempSelectorList = (List)modifiedUnModifiedMap.get(MODIFIED);
    		        			tempSelectorList.add(selector);
    		        		}
    		        		else
    		        		{
    		        			List tempSelectorList = (List)modifiedUnModifiedMap.get(UNMODIFIED);
    		        			tempSelectorList.add(selector);
    		        		}
    		        	}
    		        	else
    		        	{
    		        		Map modifiedUnModifiedMap = new HashMap();
    		        		List tempSelectorList = new ArrayList();
    		        		tempSelectorList.add(selector);
    		        		
    		        		if (selector.isPropertyModified())
    		        		{
    		        			modifiedUnModifiedMap.put(MODIFIED, tempSelectorList);
    		        			modifiedUnModifiedMap.put(UNMODIFIED, new ArrayList());
    		        		}
    		        		else
    		        		{ 		        			        		        			 		        			
    		        			modifiedUnModifiedMap.put(MODIFIED, new ArrayList());
    		        			modifiedUnModifiedMap.put(UNMODIFIED, tempSelectorList);
    		        		}
    		        		
    		        		selectorRankMap.put(new Integer(selector.getRank()), modifiedUnModifiedMap);
    		        	}
    				}

    		        return selectorRankMap;
        		}


				private void setSelectorMap(Map selectorMap){
					this.selectorMap = selectorMap;
				}

				private Map getSelectorMap(){
					return selectorMap;
				}
				
    			/**
    			 * Unmodified selectors of one rank still share identical declarations, so their
    			 * names are joined with commas and written through the first one; modified ones
    			 * are written separately, and name order inside a joined list follows HashMap
    			 * iteration, not the source.
    			 */
    			public StringBuffer toCSSString()
    			{
    				Iterator selIter = getSelectorMap().keySet().iterator();
    				
    				List finalSelectorList = new ArrayList();
    				StringBuffer strBuf = new StringBuffer();    				
    				while (selIter.hasNext())
    				{
        				List ruleList = (List)getSelectorMap().get((String)selIter.next());
        				finalSelectorList.addAll(ruleList);
    				}

            		Map sugarSelectorMap = getMergeMap(finalSelectorList);

            		Iterator selMapIter = sugarSelectorMap.values().iterator();
    		        
            		int selectorCount = 0;
    		        while (selMapIter.hasNext())
    		        {
    		        	Map modifiedUnModifiedMap = (Map)selMapIter.next(); 
    	            	
    		        	List selList = (List)modifiedUnModifiedMap.get(UNMODIFIED);
        	        	if (selList.size() > 0)
        	        	{
        	        		// Writes the marker before a group that would push the count past
        	        		// 3999, so a joined group never straddles a marker; a count of 3998
        	        		// plus a group of 3 gives 4001, so the marker comes first and the
        	        		// count becomes 3.
        	        		if((selectorCount + selList.size()) > 3999) {
        	    				strBuf.append("DELIM_4000");
        	    				selectorCount = 0;
        	    			}
        	                Iterator selListIter = selList.iterator();
        	                StringBuffer selectorNameBuf = new StringBuffer();
        	                while (selListIter.hasNext())
        	            	{
        	            		Selector sel = (Selector)selListIter.next();
        	            		selectorNameBuf.append(sel.getName());
        	            		selectorCount++;
        	            		if(selListIter.hasNext()){
        	            			selectorNameBuf.append(",");
        	            		}
        	            	}
        	                
        	                Selector sel = (Selector)selList.get(0);
        	                // Renames the first selector in place to the joined list, such as
        	                // "a,b".
        	                sel.setName(selectorNameBuf.toString());
        	                
        	                strBuf.append(sel.toMinifiedCSSString());
        	        	}
        	        	
        	        	selList = (List)modifiedUnModifiedMap.get(MODIFIED);
        	        	Iterator selListIter = selList.iterator();
        	        	while (selListIter.hasNext())
    	            	{
        	            	// Modified selectors are counted one at a time, and the marker comes
        	            	// once the count has already passed 3999.
        	            	if(selectorCount > 3999) {
        	    				strBuf.append("DELIM_4000");
        	    				selectorCount = 0;
        	    			}
    	                    Selector sel = (Selector)selListIter.next();
    	            		strBuf.append(sel.toMinifiedCSSString());
    	            		selectorCount++;
    	            	}
    		        }
    		        
    				return strBuf;
    			}
    		}
    		
    		// Advances once per rule that yields at least one declaration, so marker blocks and
    		// empty rules consume no rank.
    		int rank = 1;
    		SelectorContainer selectorContainer = new SelectorContainer();
			
			// For All the property inside the media rule append the string
			boolean insideSpecialScope = false;
			String prependSpecialString = "";
			String appendSpecialString = "";
    		
    		Matcher m = rulePattern.matcher(this.css);
    		while (m.find()) 
    		{
    			String ruleNameStr = m.group(1).trim();
    			
    			// Opening marker: stores a prefix such as "@media print{" and the suffix "}" for
    			// the following inner rules; the marker block itself has no declarations.
    			if (ruleNameStr.startsWith("ATRULE"))
    			{    			
    				insideSpecialScope = true;
    				prependSpecialString = ruleNameStr.replaceAll("ATRULE", "");
    				prependSpecialString = prependSpecialString.concat("{");
    				appendSpecialString = "}";
    				
    				continue;
    			}
    			else if (insideSpecialScope && ruleNameStr.startsWith("ENDATRULE"))
    			{    				
    				// Closing marker clears the wrapper so later top-level rules are written bare.
    				insideSpecialScope = false;
    				prependSpecialString = "";
    				appendSpecialString = "";
    				
    				continue;
    			}
    			
    			boolean containsVendorSpecificProperties = false;
    			String propertyValueStr = m.group(2);
    			// Collapses semicolon runs so doubled semicolons do not shift the declaration
    			// indexes used as ranks.
    			propertyValueStr = multipleSemicolonPattern.matcher(propertyValueStr).replaceAll(";");
    			
    			String[] properties = propertyValueStr.split(";(?![^(]*\\))") ; 
    			
    			Map propertyMap = new HashMap();
    			
    			Property newProperty;
    			for (int i=0; i<properties.length; i++)
    			{
    				if (properties[i].trim().length() > 0)
    				{
    					String[] propertyStrComponents = properties[i].split(":", 2);
    					if (propertyStrComponents.length == 2)
    					{
    						String propertyName = propertyStrComponents[0].trim();
    						String propertyValue = propertyStrComponents[1].trim();

    						if (propertyName.length() > 0 &&
								propertyValue.length() > 0  &&
								!propertyValue.equalsIgnoreCase("px"))  // Filtering bare "px" values
						{
    							// The index becomes the rank, so a replaced property moves to its
    							// later position: "color:red;margin:0;color:blue" outputs
    							// "margin:0;color:blue".
    							newProperty = new Property(i, propertyName, propertyValue);

							if (propertyMap.get(propertyName) != null)
	    					    {
	    						     Property p = (Property)propertyMap.get(propertyName);
	    						     
	    						     // If either duplicate is vendor-specific, both values are
	    						     // kept in the first entry and the whole rule becomes special;
	    						     // otherwise the later declaration replaces the earlier one.
	    						     if (newProperty.containsVendorSpecificCode() || p.containsVendorSpecificCode())
	    						     {
	    						    	p.coalescePropertyValue(newProperty);
	    						    	containsVendorSpecificProperties = true;
	    						     }
	    						     else
	    						     {
		    						     propertyMap.put(propertyName, newProperty);
	    						     }
	    					    }
	    						else
	    						{
	    							propertyMap.put(propertyName, newProperty);
	    						}
						     }
    					}
    				};
    			}
    			
    			if (propertyMap.size() > 0)
    			{
    				// Each comma-separated selector becomes its own Selector sharing this rule's
    				// rank.
    				String[] selectors = ruleNameStr.split(",");
    				for (int selectorIndex=0; selectorIndex<selectors.length; selectorIndex++)
    				{

					boolean atImportRule = false;
					boolean atFontFaceRule = false;
					boolean toInclude = false;


					// Filter the selectors if the selector set is present
					if (selectorSet != null && selectorSet.size() > 0)
					{
						// Selectors containing an id are always kept; with the set {".btn"}, "div
						// .btn:hover" is kept, "div .card" is dropped, and "p a", which has no
						// class token, is kept.
						if (selectors[selectorIndex].indexOf("#") < 0)
						{
							Matcher classPatternMatcher = classPattern.matcher(selectors[selectorIndex]);
							
							boolean onlyClassSelectors = false;
							while(classPatternMatcher.find())
							{
								onlyClassSelectors = true;
								if (selectorSet.contains(classPatternMatcher.group()))
								{
									toInclude = true;
									break;
								}
							}
							if(!onlyClassSelectors)
							{
								toInclude = true;
							}
						}
						else
						{
							toInclude = true;
						}
					}
					else
					{
						toInclude = true;
					}
					
					// Placeholder selectors bypass the filter, so imports and font faces always
					// reach the output.
					if (selectors[selectorIndex].indexOf("ATIMPORTRULE") >= 0)
					{
						atImportRule = true;
					}
					else if (selectors[selectorIndex].indexOf("ATFONTFACERULE") >= 0)
					{
						atFontFaceRule = true;
					}
					
					if (toInclude || atImportRule || atFontFaceRule)
					{
						Map propMapPerSelector = new HashMap();
					    // Copies the map per selector because addSelector removes entries from one
					    // selector's map at a time; the Property objects themselves stay shared.
					    propMapPerSelector.putAll(propertyMap);

						String selectorName = selectors[selectorIndex].trim();

						boolean special = insideSpecialScope || containsVendorSpecificProperties || atImportRule || atFontFaceRule;
					    
					    selectorContainer.addSelector(new Selector(rank, selectorName, special, prependSpecialString, appendSpecialString, propMapPerSelector));
					}
    				}

    				rank++;
    			}
    		}
    		
			// Returns the minified text of all collected selectors, grouped by rank.
			return selectorContainer.toCSSString().toString();
		}

}
