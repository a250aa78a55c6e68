package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class FilterLogic
{
  public static final String VERSION = ModuleVersion.register("$Id: FilterLogic.java 0 2019-10-10 14:59:43Z - $");

  /**
   * Captures a paren with the whitespace just inside it, so "( A )" becomes "(A)" when the match
   * is replaced by the captured paren.
   */
  private final static Pattern spacesInsideParensPattern = Pattern.compile("(\\()\\s+|\\s+(\\))");

  /**
   * Labels unlabeled filters, validates the filter labels and the filter logic string,
   * normalizes whitespace in the logic string and then corrects it to match the filter list.
   */
  public static void processLogicString(PublicAPI tools, ClipboardPage filtersPage)
  {
    ClipboardProperty filterLogicProp = filtersPage.getProperty(".pyFilterLogic");
    // With a single filter the logic string is cleared, so a lone filter is left with no explicit
    // logic.
    if (filtersPage.getProperty(".pyFilter").size() == 1) filterLogicProp.clearValue();

    fixFiltersWithoutALabel(filtersPage);
    validateFilterLabels(filtersPage);
    // Label errors stop processing here, so the logic string is not rewritten against labels that
    // are about to change.
    if (filtersPage.hasMessages()) return;

    //Collapse whitespace and drop spaces just inside parentheses.
    String strFilterLogic = filterLogicProp.getStringValue();
    // Whitespace is collapsed before the paren pass, so that pass only ever sees single spaces.
    strFilterLogic = strFilterLogic.replaceAll("\\s+", " ");
    strFilterLogic = spacesInsideParensPattern.matcher(strFilterLogic).replaceAll("$1$2");
    filterLogicProp.setValue(strFilterLogic);

    Set<String> labelsInLogicString = validateLogicString(filterLogicProp);
    // Null means a syntax message was already added, so correction is skipped and the user's
    // string is left as entered.
    if (labelsInLogicString != null) correctLogicString(tools, filtersPage, labelsInLogicString);
  }

  /**
   * Gives every filter without a logic label a new unique label built from the label prefix
   * and adds it to the filter logic.
   */
  public static void fixFiltersWithoutALabel(ClipboardPage filterConfiguration)
  {
    ClipboardProperty filters = filterConfiguration.getProperty(".pyFilter");
    if (filterListIsEmpty(filters)) return;

    // Existing labels are gathered first so that generated labels never collide with one assigned
    // to a later filter.
    Set<String> logicLabels = new HashSet<>();
    for (Iterator<ClipboardProperty> i = filters.iterator(); i.hasNext();)
    {
      ClipboardPage filter = i.next().getPageValue();

      String logicLabel = filter.getString(".pyLogicLabel");
      if (!logicLabel.isEmpty()) logicLabels.add(logicLabel);
    }

    // The counter is shared across all unlabeled filters; with prefix "F" and F2 already taken,
    // two unlabeled filters get F1 and F3.
    int cnt = 1;
    String filterLabelPrefix = filterConfiguration.getString("pyFilterLabelPrefix");
    if (StringUtils.isBlank(filterLabelPrefix)) filterLabelPrefix = "F";
    for (Iterator<ClipboardProperty> i = filters.iterator(); i.hasNext();)
    {
       ClipboardPage filter = i.next().getPageValue();
       String logicLabel=filter.getString(".pyLogicLabel");
       if (logicLabel.isEmpty())
       {
          do
          {
            logicLabel = filterLabelPrefix + (cnt++);
          }
          while (logicLabels.contains(logicLabel));

          // The logic is updated before the label is stored on the filter.
          ReportFilter.addFilterLabelToLogic(filterConfiguration, logicLabel);
          filter.putString(".pyLogicLabel", logicLabel);
       }
    }
  }

  protected static boolean filterListIsEmpty(ClipboardProperty filters)
  {
    // A list holding only one filter with a blank pyFilterName also counts as empty, so
    // placeholder rows are not labeled.
    if (filters.isEmpty()) return true;
    if (filters.size() == 1)
    {
       // Clipboard page lists are indexed from 1.
       ClipboardPage filter = filters.getPageValue(1);
       if (isFilterUninitialized(filter)) return true;
    }
    return false;
  }

  protected static boolean isFilterUninitialized(ClipboardPage filter)
  {
     return StringUtils.isBlank(filter.getStringIfPresent("pyFilterName"));
  }

  /**
   * Given a label in a string, this returns a Java regular expression
   * that can be used to find that label in a logic expression.
   */
  private static String regexForLabelInString(String label)
  {
    String escapedLabel = Pattern.quote(label);
    escapedLabel = "("+escapedLabel+"|\\("+escapedLabel+"\\))(?=$|[ )])";
    // Matches the label, bare or in its own parens, together with one adjacent AND/OR, before or
    // after it. Removing it keeps the remaining expression well formed; "A AND B" with B removed
    // leaves "A".
    return escapedLabel+" ([Oo][Rr]|[Aa][Nn][Dd])($| )|(^| )([Oo][Rr]|[Aa][Nn][Dd]) "+escapedLabel;
  }

  /**
   * Searches the filter logic string and reports messages about syntax errors.
   * @param filterLogicProp a ClipboardProperty pointing to a pyFilterLogic string. Messages are added to this property.
   * @return A set containing all labels referenced in the string. If syntax errors were discovered, null is returned.
   */
  public static Set<String> validateLogicString(ClipboardProperty filterLogicProp)
  {
     Set<String> labelsInString = new LinkedHashSet<>();

     String strFilterLogic = filterLogicProp.getStringValue();
     strFilterLogic = strFilterLogic.replaceAll("\\s+", " ").trim();
     // A blank string has no syntax errors and yields an empty set, not null.
     if (strFilterLogic.length() == 0) return labelsInString;

     // Delimiters are returned as tokens so that parens can be counted and spaces skipped.
     StringTokenizer tokenizer = new StringTokenizer(strFilterLogic, " ()", true);
     int numOpenParens = 0;
     // This is a two-state parser: a label or "(" is expected after the start, "(", AND or OR, and
     // AND, OR or ")" after a label or ")".
     boolean expectLabel = true;
     while (tokenizer.hasMoreTokens())
     {
        String token = tokenizer.nextToken();

        //Skip any token that's just an extra space.
        if (" ".equals(token)) continue;

        if (expectLabel)
        {
           if (token.equals("("))
           {
              numOpenParens++;
              //expectLabel remains true
           }
           else if (token.equals(")"))
           {
              filterLogicProp.addMessage("pyCloseBraceIsMisplaced");
              return null;
           }
           else if (token.equalsIgnoreCase("and") || token.equalsIgnoreCase("or"))
           {
              filterLogicProp.addMessage("pyOperatorWasFoundWhenExpectingLabel");
              return null;
           }
           else
           {
              // Labels keep their case and insertion order, so a duplicate reference adds no
              // second entry.
              labelsInString.add(token);
              expectLabel = false;
           }
        }
        else //This else block is expecting and, or, or )
        {
           if (token.equals(")"))
           {
              if (--numOpenParens < 0)
              {
                 filterLogicProp.addMessage("pyEveryCloseBraceShouldBePrecededByMatchingOpenBrace");
                 return null;
              }
              //expectLabel remains false
           }
           else if (token.equals("("))
           {
              filterLogicProp.addMessage("pyOpenBraceInFilterLogicIsMisplaced");
              return null;
           }
           else if (token.equalsIgnoreCase("and") || token.equalsIgnoreCase("or"))
           {
              expectLabel = true;
           }
           else
           {
              filterLogicProp.addMessage(
                 "pyInvalidOperator\t"+token);
              return null;
           }
        }
     }

     if (expectLabel)
     {
        filterLogicProp.addMessage("pyFilterLogicShouldEndWithALabelOrCloseBrace");
        return null;
     }

     if (numOpenParens > 0)
     {
        filterLogicProp.addMessage("pyMoreOpenBracersThanClosedBraces");
        return null;
     }

     // A surplus close paren already returns inside the loop, so this check never fires.
     if (numOpenParens < 0)
     {
        filterLogicProp.addMessage("pyMoreClosedBracersThanOpenBracers");
        return null;
     }

     return labelsInString;
  }

  /**
   * Walks through the live filter list, looking for problems with the labels on the filters.
   *
   * Filters without labels must already be fixed. This can be done with fixFiltersWithoutALabel(...)
   */
  protected static void validateFilterLabels(ClipboardPage filtersPage)
  {
     ClipboardProperty filtersPageList = filtersPage.getProperty(".pyFilter");
     Set<String> labelsFound = new HashSet<>();
     for (Iterator<ClipboardProperty> filtersPageIterator = filtersPageList.iterator(); filtersPageIterator.hasNext();)
     {
        ClipboardPage filterPage = filtersPageIterator.next().getPageValue();
        if (filterPage != null)
        {
           //Verify labels.
           String filterLabel = filterPage.getString(".pyLogicLabel").toLowerCase();
           if (filterLabel.equals("and"))
           {
              filterPage.getProperty(".pyLogicLabel").addMessage("pyOperatorWasFoundWhenExpectingLabel");
           }
           else if (filterLabel.equals("or"))
           {
              filterPage.getProperty(".pyLogicLabel").addMessage("pyOperatorWasFoundWhenExpectingLabel");
           }
           else if (filterLabel.contains(" "))
           {
              filterPage.getProperty(".pyLogicLabel").addMessage("pzFilterLogicLabelNoSpaces");
           }
           else
           {
              // The first filter with a label is accepted and each later repeat gets the message.
              if (!labelsFound.add(filterLabel))
              {
                 filterPage.getProperty(".pyLogicLabel").addMessage("pzDuplicateFilterLabelFound");
              }
           }
        }
     }
  }

  /**
   * Given the ClipboardPage for .Filters and the set of labels returned by validateLogicString(ClipboardProperty),
   * this method modifies the filter logic string to include all filter labels, and no labels not in their list.
   *
   * Labels in the filter list that aren't in the set are ANDed to the end of the filter logic string.
   * Labels in the set that aren't in the filter list are removed from the filter logic string.
   *
   * @param filtersPage The .Filters clipboard page (assumes that validateLogicString
   *                    has been called and all problems reported in that method have been fixed).
   * @param labelsInLogicString Labels, as returned by validateLogicString(). This method uses this list
   *                            to add labels to or remove them from the logic string.
   */
  public static void correctLogicString(
     PublicAPI tools,
     ClipboardPage filtersPage,
     Set<String> labelsInLogicString)
  {
     ClipboardProperty filterList = filtersPage.getProperty(".pyFilter");

     ClipboardProperty filterLogicProp = filtersPage.getProperty(".pyFilterLogic");
     String filterLogicString = filtersPage.getString(".pyFilterLogic");

     Set<String> filterLabels = new LinkedHashSet<>();
     for (Iterator<ClipboardProperty> filterIter = filterList.iterator(); filterIter.hasNext();)
     {
        ClipboardPage filterPage = filterIter.next().getPageValue();
        String label = filterPage.getString(".pyLogicLabel");
        // Labels on the list but missing from the logic are ANDed on. The caller's set is
        // modified, so the check below sees those additions.
        if (!labelsInLogicString.contains(label))
        {
           //If there's no filter logic string, the label alone becomes the filter logic.
           if (filterLogicString.isEmpty())
           {
              filterLogicString = label;
           }
           else
           {
              //Otherwise AND the label to the end of the filter logic
              filterLogicString += " AND "+label;
           }
           labelsInLogicString.add(label);
        }

        filterLabels.add(label);
     }

     // A single unknown label cannot be cut out with an operator, so the whole string is dropped
     // instead.
     if (labelsInLogicString.size() == 1)
     {
        //If only one singular label is in the logic string, and not something on the live filter list, then clear the filter logic.
        String label = labelsInLogicString.iterator().next();
        if (!filterLabels.contains(label))
        {
           filterLogicString = "";
        }
     }
     else
     {
        //If there are multiple labels in the logic string that are no longer present on the filters array, this deletes them.
        for (String label : labelsInLogicString)
        {
           if (!filterLabels.contains(label))
           {
              // Only the first occurrence is removed, and each label appears once in the set, so a
              // label written twice in the logic leaves one copy behind.
              filterLogicString = filterLogicString.replaceFirst(regexForLabelInString(label), "");
           }
        }
     }

     filterLogicProp.setValue(filterLogicString.trim());
  }
}
