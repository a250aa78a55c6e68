/*
 * Finds the assignment page for a flow page. It prefers the clipboard page named "newAssignPage",
 * but keeps it only when that page has a class name and its database handle equals the flow's
 * pxAssignmentKey. Otherwise it opens the key from the database. An empty key gives null. Both
 * catch blocks handle errors the same way: they add a message to the primary page when there is
 * one, and otherwise log through oLog.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class FindAssignment_080101_836848660890859594 extends pega_procom_flow implements Function {

  private static final LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_procom_flow.class);
  
  public Object invoke(Object[] aArgs) throws Exception {
    ClipboardPage pzReturnValue = FindAssignment08_01_01((PublicAPI) aArgs[0], (ClipboardPage) aArgs[1]);
    return pzReturnValue;
  }

  final static public ClipboardPage FindAssignment08_01_01(PublicAPI tools, ClipboardPage currentFlow) {
    String newAssignHandle;
    String pxAssignmentKey = currentFlow.getString(".pxAssignmentKey");
    if (!pxAssignmentKey.equals("")) {
      ClipboardPage assignmentPage = tools.findPage("newAssignPage");
      if (assignmentPage != null) {
        // A page with an empty class name is not reused and counts as absent.
        if (assignmentPage.getClassName().equals("")) {
          assignmentPage = null;
        } else {
          // Starting from "" means a getHandle failure makes the comparison below fail, so the
          // database is read instead of reusing the page.
          newAssignHandle = "";
          try {
            newAssignHandle = tools.getDatabase().getHandle(assignmentPage);
          }
          catch (DatabaseException ex) {
            // getPrimaryPage is called again for the message, so both calls must agree for the
            // message to land.
            if (tools.getPrimaryPage() != null) {
              tools.getPrimaryPage().addMessage(ex.getMessage());
            } else {
              oLog.error("Error encountered getting handle in FindAssignment", ex);
            }
          }
          // Comparing handles stops a leftover "newAssignPage" for another assignment from being
          // returned.
          if (!newAssignHandle.equals(pxAssignmentKey)) {
            assignmentPage = null;
          }
        }
      }
      // Reached when the named page is missing, has no class, or its handle does not match.
      if (assignmentPage == null) {
        try {
          assignmentPage = tools.getDatabase().open(pxAssignmentKey, false);
        }
        catch (DatabaseException ex) {
          if (tools.getPrimaryPage() != null) {
            tools.getPrimaryPage().addMessage(ex.getMessage());
          } else {
            oLog.error("Error encountered opening assignment in FindAssignment", ex);
          }
        }
      }
      // Null if the database open failed.
      return assignmentPage;
    } else
      return null;
  }

  private static final String[] pzMetadataString = { "FindAssignment", "RULE-UTILITY-FUNCTION FLOW FINDASSIGNMENT #20180713T132447.807 GMT", "08-01-01", "20180713T132447.807 GMT", "Pega-ProCom", "Final" };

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
