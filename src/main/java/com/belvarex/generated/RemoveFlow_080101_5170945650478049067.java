package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

/**
 * Function entry that removes one named flow page from a work page's pxFlow group. If asked, it
 * first records that flow's path on the flow that issued it, then removes any companion flow as
 * well.
 */
public class RemoveFlow_080101_5170945650478049067 extends pega_procom_flow implements Function
{

private static final LogHelper oLog = new LogHelper(pega_procom_flow.class);

/**
 * Expects exactly three arguments in this order: the work page, the flow name and the PublicAPI. A
 * wrong type fails with ClassCastException before any clipboard change is made.
 */
public Object invoke(Object[] aArgs) throws Exception
{
	RemoveFlow08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)(aArgs[0]), (java.lang.String)(aArgs[1]), (com.lanritec.belvarex.pub.runtime.PublicAPI)(aArgs[2]));
	return null;
}


/**
 * Does nothing when the work page has no pxFlow entry with this name, so calling it twice for the
 * same flow is harmless.
 */
public static final void RemoveFlow08_01_01 (ClipboardPage workPage, String flowName, PublicAPI tools)
{
  final ClipboardProperty currentFlowRef = workPage.getIfPresent(new StringBuilder().append(".pxFlow(").append(flowName).append(")").toString());
  if (currentFlowRef != null)
  {
    final ClipboardPage currentFlow = currentFlowRef.getPageValue();

    // Assignments are cleared before the flow page is read for path data or removed.
    RemoveAssignment(tools, currentFlow);

    // should we save this flow path
    if (currentFlow.getProperty(".pySaveCompletedFlowPath").toBoolean())
    {
      // add this flow path to the issuing flow
      final String pyIssuedFromFlow = currentFlow.getString(".pyIssuedFromFlow");
      final String pyIssuedFromTask = currentFlow.getString(".pyIssuedFromTask");
      final ClipboardProperty parentFlowRef = workPage.getIfPresent(new StringBuilder().append(".pxFlow(").append(pyIssuedFromFlow).append(")").toString());
      if (parentFlowRef != null)
      {
        final ClipboardPage parentFlow = parentFlowRef.getPageValue();
        final ClipboardProperty parentFlowPathRef = parentFlow.getIfPresent(".pyFlowPath(<LAST>)");
        if (parentFlowPathRef != null)
        {
          // only applies when the last step of the parent flow is the one this flow was issued from
          final ClipboardPage lastParentFlowPath = parentFlowPathRef.getPageValue();
          // If the parent's last step has moved past the issuing task, the path is not recorded. A
          // subflow path is only attached to the step that is still waiting on it.
          if (lastParentFlowPath.getString(".pyFlowStep").equals(pyIssuedFromTask))
          {
            // carry .pyUsePreviousOperator over to the parent flow if it is set
            final ClipboardProperty pyUsePreviousOperator = currentFlow.getIfPresent(".pyUsePreviousOperator");
            if (pyUsePreviousOperator != null
            &&  pyUsePreviousOperator.toBoolean())
            {
              parentFlow.getProperty(".pyUsePreviousOperator").setValue(true);
            }

            final String pyIssuedAs = currentFlow.getString(".pyIssuedAs");
            // pyIssuedAs values starting with SPLIT get a new list entry per child; any other
            // value overwrites fields on the parent's last path row.
            if (pyIssuedAs.startsWith("SPLIT"))
            {
              // a split child flow is recorded as a new entry in .pyCompletedSplitForEachPath,
              // ordered by the subscript it was split from
              final ClipboardProperty completedSplitPath = lastParentFlowPath.getProperty(".pyCompletedSplitForEachPath");

              final String pyIssuedFromSubscript = currentFlow.getString(".pyIssuedFromSplitSubscript");

              // create the Split Flow Path node
              final ClipboardPage newSplitPathPage = tools.createPage("Embed-PegaEPRO-SplitFlowPath", "");
              newSplitPathPage.getProperty(".pyCompletedSubFlowSubscript").setValue(pyIssuedFromSubscript);
              newSplitPathPage.getProperty(".pyCompletedSubFlowHeaderLabel").setValue(lastParentFlowPath.getString(".pyStepLabel"));
              newSplitPathPage.getProperty(".pyCompletedSubFlowPath").setValue(currentFlow.getProperty(".pyFlowPath"));
              newSplitPathPage.getProperty(".pyFlowData.pyClassName").setValue(currentFlow.getString(".pyFlowInterestPageClass"));
              newSplitPathPage.getProperty(".pyFlowData.pyInterestPage").setValue(currentFlow.getString(".pyFlowInterestPage"));
              newSplitPathPage.getProperty(".pyFlowData.pyFlowType").setValue(currentFlow.getString(".pyFlowType"));

              // a non-numeric subscript is treated as 0
              int intIssuedFromSubscript = 0;
              try
              {
                // A blank or non-numeric subscript throws here and leaves the value at 0, which
                // sends the code to the page group ordering branch below.
                intIssuedFromSubscript = new Integer(pyIssuedFromSubscript);
              }
              catch (Exception e) {}

              if (intIssuedFromSubscript > 0)
              {
                // numeric subscript: position the new node by comparing with the existing subscripts
                int insertIdx = 0;
                // The list is scanned from the front and insertIdx is the index of the last entry
                // seen with a subscript above this one. For example, with existing subscripts 5,
                // 4, 2 and a new subscript of 3, the scan stops at 2 and insertIdx becomes the
                // index of 4. Entries with a subscript of 0 or below are skipped.
                for (final Iterator itSplits = completedSplitPath.iterator(); itSplits.hasNext();)
                {
                  final ClipboardProperty cpSplit = (ClipboardProperty)itSplits.next();
                  final ClipboardPage pgSplit = cpSplit.getPageValue();
                  final String splitSubscript = pgSplit.getString(".pyCompletedSubFlowSubscript");
                  // stop at the first entry whose subscript is not a valid integer
                  int intSubscript = 0;
                  try
                  {
                    intSubscript = new Integer(splitSubscript);
                  }
                  catch (Exception e)
                  {
                    break;
                  }
                  if (intSubscript <= 0)
                    continue;

                  if (intSubscript <= intIssuedFromSubscript)
                    break;
                  insertIdx = cpSplit.indexOf();
                }

                // An index of 0 is treated the same as not found, so the new page is appended
                // rather than placed at the front.
                if (insertIdx > 0)
                  completedSplitPath.add(insertIdx, newSplitPathPage);
                else
                  completedSplitPath.add(newSplitPathPage);
              } // if we found .pyIssuedFromSplitSubscript on the ended flow
              else
              {
                // no numeric subscript: use the order of the page group that holds the flow's interest page
                final ClipboardPage intPage = GetInterestPage(tools, workPage, currentFlow);

                int insertIdx = 0;
                for (final Iterator itSplits = completedSplitPath.iterator(); itSplits.hasNext();)
                {
                  final ClipboardProperty cpSplit = (ClipboardProperty)itSplits.next();
                  final ClipboardPage pgSplit = cpSplit.getPageValue();
                  final String splitSubscript = pgSplit.getString(".pyCompletedSubFlowSubscript");

                  // This walks the page group that holds the interest page, two levels up from it.
                  // Its order decides where the new entry goes.
                  final Iterator itPageGroup = intPage.getParentProperty().getParentProperty().iterator();
                  for (int pageGroupIdx = 0; itPageGroup.hasNext();)
                  {
                    ++pageGroupIdx;
                    final ClipboardProperty cpIntPageRef = (ClipboardProperty)itPageGroup.next();
                    final ClipboardPage pgIntPage = cpIntPageRef.getPageValue();
                    final String thisSubscript = pgIntPage.getSubscript();

                    // this split entry's row comes first, so it gives no position
                    if (splitSubscript.equals(thisSubscript))
                      break;

                    if (pyIssuedFromSubscript.equals(thisSubscript))
                    {
                      // This is the position of this split entry in completedSplitPath, so the new
                      // entry goes in front of it. It is taken from the first split entry that
                      // produced a match.
                      if (insertIdx == 0)
                        insertIdx = cpSplit.indexOf();
                      break;
                    }
                  }
                }

                if (insertIdx > 0)
                  completedSplitPath.add(insertIdx, newSplitPathPage);
                else
                  completedSplitPath.add(newSplitPathPage);
              } // we didn't know the subscript of the flow.
            }
            else
            {
              // completed subflow info is held with the completed Flow row
              lastParentFlowPath.getProperty(".pyCompletedSubFlowPath").setValue(currentFlow.getProperty(".pyFlowPath"));
              lastParentFlowPath.getProperty(".pyFlowData.pyClassName").setValue(currentFlow.getString(".pyFlowInterestPageClass"));
              lastParentFlowPath.getProperty(".pyFlowData.pyInterestPage").setValue(currentFlow.getString(".pyFlowInterestPage"));
              lastParentFlowPath.getProperty(".pyFlowData.pyFlowType").setValue(currentFlow.getString(".pyFlowType"));
            }
          }
        } // if we found the last .pyFlowPath entry of the issuing flow
      } // if we found the issuing Flow to apply the .pyFlowPath to
    } // if we were told to save the .pyFlowPath

    // check for a companion flow
    final ClipboardProperty companionFlow = currentFlowRef.getPageValue().getIfPresent(".pyCompanionFlow");
    if (companionFlow != null)
      {
        final String companionFlowName = companionFlow.getStringValue();
        // Removal is recursive, so a companion flow that names a companion of its own is removed
        // too.
        RemoveFlow(workPage, companionFlowName, tools);
      }

    // The flow page itself is removed last, after its fields have been copied to the parent and
    // its companion has been handled.
    currentFlowRef.removeFromClipboard();
  } // if there is a flow to be removed
}


	private static final String[] pzMetadataString = { "RemoveFlow", "RULE-UTILITY-FUNCTION FLOW REMOVEFLOW #20180713T132449.491 GMT", "08-01-01", "20180713T132449.491 GMT", "Pega-ProCom", "Final" };

	@Override
	public final String[] pzGetMetaData() {
	 return pzMetadataString;
	}

/**
 * Returns the ruleset name and version from the metadata, in that order.
 */
public static String[] getRuleSetForUnqualifiedVersion()
{
  String[] lReturnArray = new String[2];
  lReturnArray[0] = pzMetadataString[4];
  lReturnArray[1] = pzMetadataString[2];
  return lReturnArray;
}

}
