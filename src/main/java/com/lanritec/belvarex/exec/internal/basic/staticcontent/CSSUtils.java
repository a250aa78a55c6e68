/*
 * Minifies a CSS stylesheet and drops declarations that a later rule for the same selector
 * overrides, optionally also dropping class selectors missing from a given set. parseAndCompress
 * first normalises the text with regex passes: they strip comments, collapse whitespace, and
 * rewrite @import, @font-face and block at-rules into marker selectors so that one rule pattern
 * can walk every block. Each kept selector becomes a Selector holding Property objects and is
 * passed to a SelectorContainer, whose addSelector removes overridden declarations. The container
 * then groups selectors by the rank of their source rule and writes the minified text, inserting
 * DELIM_4000 markers as the selector count nears 4000.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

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

public class CSSUtils
{
  public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: CSSUtils.java 0 2019-10-10 14:58:59Z - $");
  private static final LogHelper oLog = new LogHelper(CSSUtils.class);  
  private static Pattern commentPattern = Pattern.compile("/\\*(?!\\\\?\\*/)[^*]*\\*+(?:[^/*][^*]*\\*+)*/"); // Matches all comments including consecutive comments.
  private static Pattern spacePattern = Pattern.compile("\\s+");
  private static Pattern atImportRulePattern = Pattern.compile("@import (.*?;)");
  private static Pattern atFontFaceRulePattern = Pattern.compile("@font-face (.*?;)");
  private static Pattern atRulePattern = Pattern.compile("(@[^\\{]*\\{)(.*?})\\s*}", Pattern.DOTALL);
  private static Pattern rulePattern = Pattern.compile("([^{]*)\\{([^}]*)\\}");
  private static Pattern multipleSemicolonPattern = Pattern.compile(";+");
  private static Pattern propertySeparatorPattern = Pattern.compile(";(?![^(]*\\))"); // A semicolon outside parentheses, so data URIs such as url(data:image/png;base64,...) stay whole.
  /**
   * Each match is a dot plus the characters up to the next space, colon or dot, so ".a .b:hover"
   * yields ".a" and ".b", each with its leading dot.
   */
  private static Pattern classPattern = Pattern.compile("\\.[^\\s:\\.]*");;

  public static String parseAndCompress(StringBuffer css, Set selectorSet)
  {
    // One rank per source rule that keeps at least one declaration; all selectors of that rule
    // share it, and it fixes the output order.
    int rank = 1;
    
    // Remove comments
    Matcher matcher = commentPattern.matcher(css);
    css = new StringBuffer(matcher.replaceAll(""));
        
    // Replace multiple spaces by single space
    matcher = spacePattern.matcher(css);
    css = new StringBuffer(matcher.replaceAll(" "));
    
    // Create mock selector & property for @import rule since we need to merge properties for every selector
    matcher = atImportRulePattern.matcher(css);
    // For example "@import url(x.css);" becomes "ATIMPORTRULEurl(x.css);{DUMMYPROP:DUMMYVAL}",
    // which rulePattern can match like any other rule.
    css = new StringBuffer(matcher.replaceAll("ATIMPORTRULE$1{DUMMYPROP:DUMMYVAL}"));
    
    // Stripping off @font-face, if any @font-face is encountered, it will never try to merge properties
    matcher = atFontFaceRulePattern.matcher(css);
    // Only the "@font-face " prefix is replaced by the marker; the captured text is written back
    // unchanged, so the following block stays an ordinary rule body named ATFONTFACERULE.
    css = new StringBuffer(matcher.replaceAll("ATFONTFACERULE$1"));
    
    // Add dummy selector for @ rules and end marker, will be useful for minifying the css.    
    matcher = atRulePattern.matcher(css);
    // For example "@media x{a{b}}" becomes "ATRULE@media x{}a{b}ENDATRULE{}": an empty rule that
    // opens the scope, the inner rules, and an empty rule that closes it.
    css = new StringBuffer(matcher.replaceAll("ATRULE$1}$2ENDATRULE{}"));
    
    // Create matcher for rules
    matcher = rulePattern.matcher(css);
 
    // One declaration; rank is its index in the split body of its rule and sets its position when
    // the rule is written.
    class Property
    {
      private int rank;
      private String name, value;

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
        rank = aRank;
        name = aName;
        value = aValue;
      }

      /**
       * True when the value carries a vendor prefix or -linear-gradient, or when the name is src,
       * so repeated src declarations are kept together instead of the later one replacing the
       * earlier.
       */
      public boolean containsVendorSpecificCode()
      {
       if(    value.indexOf("-moz-") < 0      // Firefox 
            && value.indexOf("-webkit-") < 0  // Safari
            && value.indexOf("-ms-") < 0      // MSIE, Windows Phone
            && value.indexOf("-o-") < 0       // Opera
            && value.indexOf("-linear-gradient") < 0
            && !"src".equals(name)
          )       
       return false;
       else
       return true;  
      }
      
      /**
       * Joins values with ';' so that toString later writes each one as a separate declaration
       * under the same name.
       */
      public void coalescePropertyValue(Property p)
      {
        this.value = this.value + ";" + p.value;  
      }
      
      @Override
      public String toString()  
      {
           
        // A value holding ';' outside parentheses is a coalesced list; each part is written with its own name.
        if(value.indexOf(";") >= 0)
        {
          StringBuffer retString = new StringBuffer();
          String[] pValParts = propertySeparatorPattern.split(value);
          for(int i = 0; i < pValParts.length; ++i)
          {
            retString.append(name);
            retString.append(":");
            retString.append(pValParts[i]);
            if(i+1 < pValParts.length)
              retString.append(";");
          }
          return retString.toString();
        }
        else
          return name + ":" + value;
      }
    }

    // One selector taken from one source rule, with its own map from property name to Property;
    // isSpecial stops it from being merged with others of the same name.
    class Selector
    {
      private int rank;
      private String name, prependStr, appendStr;
      private boolean isSpecial;
      private Map propertyMap = new HashMap();
      /**
       * Set by addSelector when this selector loses a declaration to another selector of the same
       * name, which keeps it out of comma-grouping in SelectorContainer.toCSSString.
       */
      boolean propertyModified = false;

      public Selector(int aRank, String aName, boolean aIsSpecial, String aPrependStr, String aAppendStr, Map aPropertyMap)
      {
        rank = aRank;
        name = aName;
        prependStr = aPrependStr;
        appendStr = aAppendStr;
        propertyMap = aPropertyMap;
        isSpecial = aIsSpecial;
      }

      public boolean isSpecial()
      {
        return isSpecial;
      }

      public int getRank()
      {
        return rank;
      }

      public String getName()
      {
        return name;
      }

      public void setName(String iName)
      {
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
        return propertyModified;
      }

      public void setPropertyModified(boolean aPropertyModified)
      {
        propertyModified = aPropertyModified;
      }

      /**
       * Same output as toMinifiedCSSString, but with line breaks after the prepended at-rule text
       * and after the closing brace.
       */
      public StringBuffer toCSSString()
      {
        StringBuffer cssStr = new StringBuffer();
        cssStr.append(getPrependStr() + "\n");
        cssStr.append(getName());
        cssStr.append("{");
        List propList = new ArrayList();
        propList.addAll(propertyMap.values());
        // Ranks are small non-negative indexes, so subtraction cannot overflow; this restores the
        // source order of the declarations.
        Collections.sort(propList, new Comparator(){
          public int compare(Object prop1, Object prop2)
          {
            return ((Property)prop1).getRank() - ((Property)prop2).getRank();
          }
        });

        Iterator propIter = propList.iterator();

        while(propIter.hasNext())
        {
          Property p = (Property)propIter.next();
          cssStr.append(p.toString());
          if(propIter.hasNext())
            cssStr.append(";");
        }

        cssStr.append("}\n");
        cssStr.append(getAppendStr());

        String res = cssStr.toString();
        res = res.replaceAll("ATIMPORTRULE", "@import ");
        res = res.replaceAll("\\{DUMMYPROP:DUMMYVAL\\}", "");
        res = res.replaceAll("ATFONTFACERULE", "@font-face ");
        return new StringBuffer(res);
      }
      
      public StringBuffer toMinifiedCSSString()
      {
        StringBuffer cssStr = new StringBuffer();
        cssStr.append(getPrependStr());
        cssStr.append(getName());
        cssStr.append("{");
        List propList = new ArrayList();
        
        propList.addAll(propertyMap.values());
        Collections.sort(propList, new Comparator()
        {
          public int compare(Object prop1, Object prop2)
          {
            return ((Property)prop1).getRank() - ((Property)prop2).getRank();
          }
        });

        Iterator propIter = propList.iterator();

        while(propIter.hasNext())
        {
          Property p = (Property)propIter.next();
          cssStr.append(p.toString());
          if(propIter.hasNext())
            cssStr.append(";");
        }
        
        cssStr.append("}");
        cssStr.append(getAppendStr());

        // Undoes the markers set before parsing: "ATIMPORTRULEurl(x.css);{DUMMYPROP:DUMMYVAL}"
        // comes out as "@import url(x.css);", and ATFONTFACERULE turns back into "@font-face ".
        String res = cssStr.toString();
        res = res.replaceAll("ATIMPORTRULE", "@import ");
        res = res.replaceAll("\\{DUMMYPROP:DUMMYVAL\\}", "");
        res = res.replaceAll("ATFONTFACERULE", "@font-face ");
        return new StringBuffer(res);
      }      
    }

    // Keyed by selector name, each entry holding the Selectors with that name in the order they
    // were added.
    class SelectorContainer
    {
      private Map selectorMap;
      private static final String MODIFIED = "MODIFIED";
      private static final String UNMODIFIED = "UNMODIFIED";

      public SelectorContainer()
      {
        setSelectorMap(new HashMap());
      }

      /**
       * When a non-special selector repeats an earlier name, each of its properties is checked
       * against every earlier non-special entry with that name. For example ".a{color:red}" then
       * ".a{color:blue}" removes red from the first entry and, now empty, drops that entry; with
       * red marked !important, blue is dropped from the incoming entry instead.
       */
      public boolean addSelector(Selector selector)
      {
        if(getSelectorMap().containsKey(selector.getName()))
        {
          List selectorList = (List)getSelectorMap().get(selector.getName());
          
          // Don't combine rules if rules have special string
          if(selector.isSpecial())
          {
            selectorList.add(selector);
            return true;
          }          

          Iterator selectorListIterator = null;
          Iterator propertyMapIterator = selector.getPropertyMap().keySet().iterator();
          Property propertyValue;

          while(propertyMapIterator.hasNext())
          {
            String property = (String)propertyMapIterator.next();
            propertyValue = (Property)selector.getPropertyMap().get(property);

            selectorListIterator = selectorList.iterator();

            while(selectorListIterator.hasNext())
            {
              Selector sel = (Selector)selectorListIterator.next();

              // Combine rules only if both rules don't have special string
              if(sel.isSpecial())
                continue;

              Property oldPropertyValue = (Property)sel.getPropertyMap().get(property);

              if(oldPropertyValue != null)
              {
                if(    (    oldPropertyValue.getValue().indexOf("!important") <= -1 // If the old value doesn't have !important, overwriting should take place.
                         && oldPropertyValue.getValue().indexOf("! important") <= -1
                       )
                   || propertyValue.getValue().indexOf("!important") != -1          // Or current propertyValue has !important, overwriting should take place.
                   || propertyValue.getValue().indexOf("! important") != -1
                 )
                {
                  sel.getPropertyMap().remove(property);
                  sel.setPropertyModified(true);
                }
                else // Old property has !important and the current one doesn't, so current one should be ignored
                {
                  // Removing through the keySet iterator removes the property from the incoming
                  // selector's own map.
                  propertyMapIterator.remove();
                  selector.setPropertyModified(true);
                }

                // An earlier selector left with no properties has nothing to write, so it leaves
                // the list.
                if(sel.getPropertyMap().size() == 0)
                  selectorListIterator.remove();
              }
            }
          }
          // The incoming selector always goes in, after any merging, so later rules stay later in
          // the list.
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
       * Returns rank to a map of two lists, MODIFIED and UNMODIFIED, both present for each rank;
       * the TreeMap iterates ranks in ascending order, which matches source order.
       */
      public Map getMergeMap(List selectorList)
      {
        Map selectorRankMap = new TreeMap();
        Iterator<Selector> selIter = selectorList.iterator();
        while(selIter.hasNext())
        {
          Selector selector = selIter.next();
          if(selectorRankMap.containsKey(new Integer(selector.getRank())))
          {
            Map modifiedUnModifiedMap = (Map)selectorRankMap.get(new Integer(selector.getRank()));
            if(selector.isPropertyModified())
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
            if(selector.isPropertyModified())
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

      private void setSelectorMap(Map selectorMap)
      {
        this.selectorMap = selectorMap;
      }

      private Map getSelectorMap()
      {
        return selectorMap;
      }

      public StringBuffer toCSSString()
      {
        Iterator selIter = (getSelectorMap()).keySet().iterator();
        List finalSelectorList = new ArrayList();
        StringBuffer strBuf = new StringBuffer();

        while(selIter.hasNext())
        {
          // The lists are read in HashMap key order, so within one rank the order of selectors
          // need not follow the input.
          List ruleList = (List)getSelectorMap().get((String)selIter.next());
          finalSelectorList.addAll(ruleList);
        }

        Map sugarSelectorMap = getMergeMap(finalSelectorList);
        Iterator selMapIter = sugarSelectorMap.values().iterator();
        int selectorCount = 0;

        while(selMapIter.hasNext())
        {
          Map modifiedUnModifiedMap = (Map)selMapIter.next();
          List selList = (List)modifiedUnModifiedMap.get(UNMODIFIED);
          // Unmodified selectors of the same rank come from one rule and still hold that rule's
          // full declaration set, so they can share one block.
          if(selList.size() > 0)
          {          
            // For example, with 3990 selectors already written, a group of 15 gives 4005, so
            // DELIM_4000 is written first and the count restarts at 15.
            if(selectorCount + selList.size() > 3999)
            {
              strBuf.append("DELIM_4000");
              selectorCount = 0;
            }
    
            Iterator selListIter = selList.iterator();
            StringBuffer selectorNameBuf = new StringBuffer();
    
            while(selListIter.hasNext())
            {
              Selector sel = (Selector)selListIter.next();
              selectorNameBuf.append(sel.getName());
              ++selectorCount;
              if(selListIter.hasNext())
              {
                selectorNameBuf.append(",");
              }
            }
    
            // The first selector is renamed to the joined list, for example "a,b", and written
            // once with its properties.
            Selector sel = (Selector)selList.get(0);
            sel.setName(selectorNameBuf.toString());
    
            strBuf.append(sel.toMinifiedCSSString());
          }

          // Modified selectors may each hold a different remainder of their rule, so each is
          // written as its own block.
          selList = (List)modifiedUnModifiedMap.get(MODIFIED);
          Iterator selListIter = selList.iterator();
          while(selListIter.hasNext())
          {
            if(selectorCount > 3999)
            {
              strBuf.append("DELIM_4000");
              selectorCount = 0;
            }
    
            Selector sel = (Selector)selListIter.next();    
            strBuf.append(sel.toMinifiedCSSString());
            ++selectorCount;
          }

        }

        return strBuf;    
      }
    }

    SelectorContainer selectorContainer = new SelectorContainer();
    boolean insideSpecialScope = false;

    String prependSpecialString = "";               // Will hold property rules like @media that should be prepended to each selector.
    String appendSpecialString = "";                // Will hold property rules like @media that should be appended to each selector.

    // Walks the blocks in order; ATRULE and ENDATRULE blocks only open and close the scope whose
    // text is wrapped around every selector found between them.
    while(matcher.find())
    {
      String ruleNameStr = matcher.group(1).trim();

      if(ruleNameStr.startsWith("ATRULE"))
      {
        insideSpecialScope = true;
        // For example "ATRULE@media x" gives a prefix of "@media x{" and a suffix of "}".
        prependSpecialString = ruleNameStr.replaceAll("ATRULE", "");
        prependSpecialString = prependSpecialString.concat("{");
        appendSpecialString = "}";
        continue;
      }

      if(insideSpecialScope && ruleNameStr.startsWith("ENDATRULE"))
      {
        insideSpecialScope = false;
        prependSpecialString = "";
        appendSpecialString = "";
        continue;
      }

      boolean containsVendorSpecificProperties = false;
      String propertyValueStr = matcher.group(2);
      // Remove extra semicolons, if any
      propertyValueStr = multipleSemicolonPattern.matcher(propertyValueStr).replaceAll(";");

      // propertySeparatorPattern ignores semicolons inside parentheses, so a data URI stays inside
      // a single declaration.
      String[] properties = propertySeparatorPattern.split(propertyValueStr);
      Map propertyMap = new HashMap();

      for(int i = 0; i < properties.length; ++i)
      {
        if(properties[i].trim().length() > 0)
        {
          String[] propertyStrComponents = properties[i].split(":", 2);
          if(propertyStrComponents.length == 2)
          {
            String propertyName = propertyStrComponents[0].trim();
            String propertyValue = propertyStrComponents[1].trim();

            // Empty names or values, and a value of just "px" in any case, are dropped.
            if(propertyName.length() > 0 && propertyValue.length()>0 && !propertyValue.equalsIgnoreCase("px"))
            {
              // The rank is the split index, so skipped entries still use up an index; only the
              // relative order counts.
              Property newProperty = new Property(i, propertyName, propertyValue);
              if(propertyMap.get(propertyName) != null)
              {
                //Another entry for the same key found
                Property p = (Property)propertyMap.get(propertyName);
                // For a repeated name without vendor code the later value wins and its later rank
                // moves it; otherwise the values are joined and the whole rule becomes special.
                if(!newProperty.containsVendorSpecificCode() && !p.containsVendorSpecificCode())
                {
                  propertyMap.put(propertyName, newProperty);
                }
                else // One of the two properties contains vendor specific code, so keep both values.
                {
                  p.coalescePropertyValue(newProperty);
                  containsVendorSpecificProperties = true;
                }
              }
              else
              {
                propertyMap.put(propertyName, newProperty);
              }
            }
          }
        }
      }
      // A rule that keeps no declarations, such as the scope markers, adds no selectors and does
      // not use up a rank.
      if(propertyMap.size() > 0)
      {           
        String[] selectors = ruleNameStr.split(",");
        for(int i = 0; i < selectors.length; ++i)
        {
          boolean atImportRule = false;
          boolean atFontFaceRule = false;
          boolean toInclude = false;


          // If the view has specific selectors, the "common" selectors that will be included irrespective of the view context are -- {html, body and #class-selectors}.
          // Do not cull html, body and #class-selectors.
          // Cull classSelectors depending on selectors list.
          if(selectorSet != null && selectorSet.size() > 0)
          {
            if(selectors[i].indexOf("#") < 0)
            {
              Matcher classPatternMatcher = classPattern.matcher(selectors[i]);
              boolean onlyClassSelectors = false;
              while(classPatternMatcher.find())
              {
                onlyClassSelectors = true;
                if(selectorSet.contains(classPatternMatcher.group()))
                {
                  toInclude = true;
                  break;
                }
              }
              if(!onlyClassSelectors)
                toInclude = true;
            }
            else // Include class-selectors which have '#'.
            {
              toInclude = true;
            }
          }
          else
          {
            toInclude = true;
          }

          // @import and @font-face mock selectors are kept no matter what the set holds.
          if(selectors[i].indexOf("ATIMPORTRULE") >= 0)
          {
            atImportRule = true;
          }
          else if(selectors[i].indexOf("ATFONTFACERULE") >= 0)
          {
            atFontFaceRule = true;
          }

          if(toInclude || atImportRule || atFontFaceRule)
          {
            // Each selector needs its own map, because addSelector removes entries from it
            // independently of the other selectors of the same rule.
            Map propMapPerSelector = new HashMap();
            propMapPerSelector.putAll(propertyMap);
  
            String trimmedSelector = selectors[i].trim();
            // Special selectors are never merged, which keeps at-rule scopes, vendor fallbacks,
            // imports and font faces unchanged.
            boolean isSpecialSelector = insideSpecialScope || containsVendorSpecificProperties || atImportRule || atFontFaceRule;
            Selector selectorObj = new Selector(rank, trimmedSelector, isSpecialSelector, prependSpecialString, appendSpecialString, propMapPerSelector);
            selectorContainer.addSelector( selectorObj);
          }          
        }
        // Increments once per rule with declarations, even when every selector in it was culled.
        rank++;
      }
    }
 
    // The result can contain DELIM_4000 markers, which are not CSS.
    return selectorContainer.toCSSString().toString();
  }      
}
