/*
 * Finds the assignment page that a flow page refers to. A flow marked virtual, or one with an
 * empty pxAssignmentKey, gives null without any lookup. Otherwise a clipboard page found by that
 * handle is reused only if it is not flagged temporary and its pxTaskName equals the flow's
 * pyLastFlowStep. If it is missing or rejected, the key is opened from the database. A
 * DatabaseException adds a message to the flow's top-level page and leaves the result null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class FindAssignment_080101_6606142292708747547 extends pega_processengine_flowutilities implements Function {

  private static final LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowutilities.class);
  
  public Object invoke(Object[] aArgs) throws Exception {
    ClipboardPage pzReturnValue = FindAssignment08_01_01((PublicAPI) aArgs[0], (ClipboardPage) aArgs[1]);
    return pzReturnValue;
  }

  final static public ClipboardPage FindAssignment08_01_01(PublicAPI tools, ClipboardPage currentFlow) {
    // A virtual assignment returns null before the key is read.
    if (currentFlow.getProperty(".pxAssignIsVirtual").toBoolean()) {
      return null;
    }
    String pxAssignmentKey = currentFlow.getString(".pxAssignmentKey");
    // An empty key skips both lookups and returns null.
    if (!pxAssignmentKey.equals("")) {
      ClipboardPage assignmentPage = tools.findPageByHandle(pxAssignmentKey);
      if (assignmentPage != null) {
        // getIfPresent lets a page without the flag count as not temporary.
        ClipboardProperty pzTempObject = assignmentPage.getIfPresent(".pzTemporaryObject"); 
        if (pzTempObject != null && pzTempObject.toBoolean()) {
          assignmentPage = null;
        } else {
          String assignTask = assignmentPage.getString(".pxTaskName");
          String flowTask = currentFlow.getString(".pyLastFlowStep");
          // A page whose task differs from the flow's last step, such as "Review" against
          // "Approve", is dropped so that the database copy is loaded instead.
          if (!assignTask.equals(flowTask)) {
            assignmentPage = null;
          }
        }
      }
      if (assignmentPage == null) {
        try {
          // Reached in three cases: no clipboard page was found, the page was temporary, or its
          // task did not match.
          assignmentPage = tools.getDatabase().open(pxAssignmentKey, false);
        }
        catch (DatabaseException ex) {
          // The message goes on the top-level page, not on the flow page itself; assignmentPage
          // stays null.
          ClipboardPage workPage = currentFlow.getTopLevelPage();
          workPage.addMessage(ex.getMessage());
        }
      }
      return assignmentPage;
    } else
      return null;
  }

  private static final String[] pzMetadataString = { "FindAssignment", "RULE-UTILITY-FUNCTION FLOWUTILITIES FINDASSIGNMENT #20180713T133139.044 GMT", "08-01-01", "20180713T133139.044 GMT", "Pega-ProcessEngine", "Final" };

  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  /**
   * Obtains the default ruleset to be used when one is not specified.
   * @return a RuleSet name followed by a version number.
   */
  static public String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
