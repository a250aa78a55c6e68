/*
 * Resolves the class that a dotted page reference points to. The reference is first normalized: an
 * empty reference gives the step primary class, a trailing dot is stripped, and inline data-page
 * syntax is reduced to the page name. It is then matched against the pages-and-classes list, first
 * by the longest prefix that ends on a segment boundary and then by an exact match of its
 * index-stripped form. When nothing matches, standard top-level names, primary/step-page aliases
 * and declared data pages can supply a base class if the flag allows it. Any remaining segments,
 * with parenthesised indexes removed, are walked one property at a time through getPropertyField.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;
import java.util.StringTokenizer;

public class findClassOfPageReferenceConditiona_080401__2021319621166682046 extends com.belvarex.generated.pega_rules_utilities implements Function
{
  private final static LogHelper oLog = new LogHelper(pega_rules_utilities.class);

  /**
   * The fourth slot is unboxed from Boolean, so a null there fails with NullPointerException.
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = findClassOfPageReferenceConditional08_04_01((String)aArgs[0],
                                                                       (ClipboardProperty)aArgs[1],
                                                                       (String)aArgs[2],
                                                                       ((Boolean)aArgs[3]).booleanValue(),
                                                                       (PublicAPI)aArgs[4]);
    return pzReturnValue;
  }


  public final static String findClassOfPageReferenceConditional08_04_01(String pagename, ClipboardProperty pagesAndClasses, String stepPrimaryPageClass, boolean useStandardPageNames, PublicAPI tools)
  {
    // An empty reference means the step page itself, so the caller's primary class is returned as
    // is.
    if (pagename.length() == 0)
    {
      return stepPrimaryPageClass;
    }
    String thisClass = "";
    int bestMatchLength = 0;
    // Case-insensitive pattern for names starting with D_ or Declare_ followed by at least one
    // character, for example D_Customer or declare_X. It is reused in the standard-name check
    // below.
    final String isDataPageName = "(?i)^D(?:eclare)?_.+";
    // drop a trailing dot from the reference
    if (pagename.charAt(pagename.length()-1) == '.')
    {
    	// A lone "." becomes empty here and also falls back to the primary class.
    	pagename = pagename.substring(0,pagename.length()-1);
    	if(pagename.length() == 0)
    		return stepPrimaryPageClass;
    }

    // The cast requires tools to implement this internal API type, which provides the
    // inline-syntax and declarative-page helpers used below.
    PegaAPI pega = (PegaAPI)tools;
    if (pagename.matches(isDataPageName))
    {
    	if(pagename.contains("[")) // reference has DP Inline Syntax.
    		pagename = pega.getDataPageNameFromInlineSyntax(pagename); // extract page name
    }

    // firstpage is the segment before the first dot, so "Order.Items(1)" gives "Order". dotIdx is
    // reused later to cut off the remainder.
    int dotIdx = pagename.indexOf(".");
    String firstpage;
    if (dotIdx > -1)
    {
      firstpage = pagename.substring(0, dotIdx);
    }
    else
    {
      firstpage = pagename;
    }
    if (pagesAndClasses != null)
    {
      // In this longest-prefix pass, each entry's trailing "()" is dropped so that list entry
      // "Lines()" can match "Lines(2)". bestMatchLength keeps the longest match so far: with
      // entries "A" and "A.B", reference "A.B.C" settles on "A.B" in either order.
      for ( Iterator myPageList = pagesAndClasses.iterator() ; myPageList.hasNext() ; )
      {
        ClipboardProperty nextPage = (ClipboardProperty) myPageList.next();
        ClipboardPage thisStepPage = nextPage.getPageValue();
        String thisEntry = thisStepPage.getString("pyPagesAndClassesPage");
        if (thisEntry.endsWith("()"))
        {
          thisEntry = thisEntry.substring(0, thisEntry.length() - 2);
        }
        // The entry must end at a segment boundary, so entry "Work" does not match "WorkPage.X".
        if (pagename.startsWith(thisEntry) && (thisEntry.length() > bestMatchLength)
            && (pagename.length() == thisEntry.length() || pagename.charAt(thisEntry.length()) == '.' || pagename.charAt(thisEntry.length()) == '('))
        {
          thisClass = thisStepPage.getString("pyPagesAndClassesClass");
          bestMatchLength = thisEntry.length();
          if(bestMatchLength == pagename.length())
          {
        	  return thisClass; // the whole reference matched an entry exactly
          }
        }
      }
	  if (pagename.indexOf("(") > 0) // Check if we have same steppage + indexes, not exactly what the page is created but what refers to this page.
	  {
          // substitute anything in parentheses, to use as a string to match in case this page is a dynamic list property
          // for example, Code-Pega-Loop(SPLIT_3)
          String pageWithoutIndexes = pagename.replaceAll("\\([a-zA-Z0-9_]*\\)", "()");
	      // This second pass needs exact equality and keeps each entry's "()". For example,
	      // "Loop(SPLIT_3)" becomes "Loop()" and matches an entry written "Loop()", and the first
	      // such entry wins. The regex only replaces index text made of letters, digits and
	      // underscores.
	      for ( Iterator myPageList = pagesAndClasses.iterator() ; myPageList.hasNext() ; )
	      {
	    	  ClipboardProperty nextPage = (ClipboardProperty) myPageList.next();
	          ClipboardPage thisStepPage = nextPage.getPageValue();
	          String thisEntry = thisStepPage.getString("pyPagesAndClassesPage");
	          if (pageWithoutIndexes.equals(thisEntry))
	          {
	              thisClass = thisStepPage.getString("pyPagesAndClassesClass");
	              return thisClass;
	          }
	      }
	  }
    }
    // When a prefix matched, the matched prefix and the separator after it are removed. For
    // example, "Order.Items" with entry "Order" (length 5) becomes substring(6), which is "Items".
    if (thisClass.length() > 0)
    {
      if (pagename.indexOf(".") > -1)
      {
        pagename = pagename.substring(bestMatchLength + 1);
      }
      else
      {
        pagename = pagename.substring(bestMatchLength);
      }
    }
    else
    {
      // With standard names disabled, a reference that matched no entry resolves to empty.
      if (!useStandardPageNames)
      {
        return "";
      }
      else if (firstpage.equals("") || firstpage.equalsIgnoreCase("primary") || firstpage.equalsIgnoreCase("steppage"))
      {
        // An empty first segment, or "primary" or "steppage" in any case, means the step's own
        // page. For example, ".Total" has an empty first segment and leaves "Total" to walk.
        thisClass = stepPrimaryPageClass;
      }
      else
      {
        // Well-known top-level names map case-sensitively to fixed classes. Any other name must be
        // a declared data page, otherwise the lookup returns empty.
        switch (firstpage)
        {
        case "Application":
          thisClass = "Rule-Application";
          break;
        case "pxThread":
          thisClass = "Code-Pega-Thread";
          break;
        case "pxProcess":
          thisClass = "Code-Pega-Process";
          break;
        case "Org":
          thisClass = "Data-Admin-Organization";
          break;
        case "AccessGroup":
          thisClass = "Data-Admin-Operator-AccessGroup";
          break;
        case "pxRequestor":
          thisClass = "Code-Pega-Requestor";
          break;
        case "OperatorID":
          thisClass = "Data-Admin-Operator-ID";
          break;
        case "OrgDivision":
          thisClass = "Data-Admin-OrgDivision";
          break;
        default:
          DeclarativePageUtils dpu = pega.getDeclarativePageUtils();
          // A name that fits the data-page pattern only counts if a declare-page definition exists
          // for it.
          if (firstpage.matches(isDataPageName) && dpu.hasDeclarePageDefinition(firstpage))
          {
        	  // Return the class of the underlying page-list if a single page is not referenced
        	  //
        	  String sListPropRef = dpu.getPageListPropertyNameOfDP(firstpage);
        	  String sDPClass = dpu.getEmbeddedClassOfDeclarePage(firstpage);
        	  // the value is a page within the page-list, so return the underlying class
        	  if ((sListPropRef != null) && pagename.startsWith(firstpage + '.' + sListPropRef))
        	  {
        		  // The reference reaches into the page list. For example, with list property L,
        		  // "D_X.L(1).Name" moves dotIdx from 3 to the dot at 8, so only "Name" is left to
        		  // walk against the embedded class.
        		  thisClass = sDPClass;
        		  dotIdx = pagename.indexOf('.',dotIdx+1);
        	  }
        	  else if (sListPropRef != null)
        	  {
        		  // A list-holding data page referenced above its rows resolves to a fixed list
        		  // class rather than to the row class.
        		  thisClass = "Code-Pega-List";
        	  }
        	  else
        	  {
        		  thisClass = sDPClass;
        	  }
          }
          else
          {
              return "";
          }
        }
      }
      // If no further segment exists, the base class is the answer. Otherwise the text after the
      // chosen dot remains to be walked.
      if (dotIdx > -1)
      {
        pagename = pagename.substring(dotIdx + 1);
      }
      else
      {
        return thisClass;
      }
    }
    // dotIdx is reused here to hold the position of the first "(".
    dotIdx = pagename.indexOf('(');
    if (dotIdx > -1)
    {
      // Drops every parenthesised index, so "Items(3).Price" becomes "Items.Price". Nesting is not
      // tracked, so the first ")" ends the skipping.
      StringBuffer outStr = new StringBuffer();
      int len = pagename.length();
      boolean inparens = false;
      for (int i = 0; i < len; i++)
      {
        char c = pagename.charAt(i);
        switch (c)
        {
        case '(':
          inparens = true;
          break;
        case ')':
          inparens = false;
          break;
        default:
          if (!inparens)
          {
            outStr.append(c);
          }
        }
      }
      pagename = outStr.toString();
    }
    if (pagename.length() > 0 && tools != null)
    {
      // The pyPageClass of each segment, looked up on the current class, becomes the class for the
      // next segment. With base Order, "Items.Price" looks up Items on Order, then Price on the
      // class that Items names. StringTokenizer yields no empty tokens for consecutive dots.
      StringTokenizer st = new StringTokenizer(pagename, ".");
      String subClass = "";
      while (st.hasMoreTokens())
      {
        String entryname = st.nextToken();
        subClass = getPropertyField(thisClass, entryname, "pyPageClass", tools);
        if (subClass.length() == 0)
        {
          // An empty lookup result at any segment makes the whole result empty, never a partial
          // class.
          return "";
        }
        thisClass = subClass;
      }
    }
    return thisClass;
  }

  /**
   * The accessors below read this array by fixed index.
   */
  final static private String[] pzMetadataString =
    new String[] {"findClassOfPageReferenceConditional"  // NAME
                  ,
                  "RULE-UTILITY-FUNCTION UTILITIES FINDCLASSOFPAGEREFERENCECONDITIONAL #20190724T221819.246 GMT" // RULE_META  // NOSONAR
                  ,
                  "08-04-01"  // PROF_VERSION
                  ,
                  "20190724T221819.246 GMT"  // VERSION_STAMP
                  ,
                  "Pega-RULES"  // RULESET_NAME
                  ,
                  "Yes"  // UNLOCKED_TIME
                  };

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Indexes 4 and 2 hold the ruleset name and profile version, per the inline labels.
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }

}
