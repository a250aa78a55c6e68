/*
 * Collects the connectors that leave one named shape of a flow model and returns them in a Vector
 * ordered by likelihood, highest first. Each connector page under .pyModelProcess.pyConnectors is
 * checked against its source shape in .pyShapes. Qualifying connectors that carry a likelihood are
 * inserted in descending order while their likelihoods are summed. An Else connector is held
 * aside, given the remainder of 100 as its likelihood on its own page, and then inserted in order.
 * The Vector holds the ClipboardProperty entries themselves, not copies of their values.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;
import java.util.Vector;

public class getSortedConnectorsForDoc_080101_7854271981524781673 extends pega_processarchitect_pzprocessarchitect implements Function
{
  public Object invoke(Object[] aArgs) throws Exception
  {
    // aArgs[0] is the flow definition page and aArgs[1] the shape name that connectors must leave
    // from.
    Vector pzReturnValue = getSortedConnectorsForDoc08_01_01((ClipboardPage)aArgs[0],(String)aArgs[1]);
    return pzReturnValue;
  }
  private static final LogHelper oLog = new LogHelper(pega_processarchitect_pzprocessarchitect.class);

  public static final Vector getSortedConnectorsForDoc08_01_01 (ClipboardPage flowDefinitionPage, java.lang.String taskName) {

    Vector sortedToTasks = null;
    // Holds one Else connector only; if several qualify, the last one seen replaces the earlier
    // ones.
    ClipboardProperty cpElseConnector = null; 
    //Declare method variables
    ClipboardProperty pyConnectors = flowDefinitionPage.getProperty(".pyModelProcess.pyConnectors"); 
      ClipboardPage pg_ModelProcess = flowDefinitionPage.getProperty(".pyModelProcess").getPageValue(); 
      double likelihoodSum = 0;
      Iterator it = pyConnectors.iterator(); 
      sortedToTasks = new Vector(); 
      ClipboardPage pg_Connector = null;
     
      while (it.hasNext()) { 
        ClipboardProperty cpConnector = (ClipboardProperty)it.next(); 
        pg_Connector = cpConnector.getPageValue();
        String strFrom;
        String connId = pg_Connector.getStringIfPresent(".pyMOId"); 
        strFrom = pg_Connector.getStringIfPresent(".pyFrom");
        boolean bIsFromSplitJoin = false; 
        boolean bIsFromConnectTask = false;
        // Connectors that lack an id or a source shape are skipped entirely.
        if(connId != null && connId.length() > 0 && 
           strFrom != null && strFrom.length() > 0) {
          ClipboardPage pgFrom = pg_ModelProcess.getProperty(".pyShapes("+strFrom+")").getPageValue();
   
          // only connectors leaving the given task count; from a split-join only those it does not reference
          if(strFrom.equals(taskName)) {
            if(pega_rules_utilities.isOrInheritsFrom(null, pgFrom, "Data-MO-Container-SplitJoin")) {
              if(pgFrom.getIfPresent(".pyConnectorRefs("+connId+")") == null) {
                bIsFromSplitJoin = true;
              }
            }
            else {
              bIsFromConnectTask = true;
            }
          }
          
          if(bIsFromConnectTask || bIsFromSplitJoin) {
            String NextPropLikelihood = pg_Connector.getStringIfPresent(".pyLikelihood"); 
            String strConditionType = pg_Connector.getStringIfPresent(".pyConditionType");
            // The Else connector is set aside rather than sorted here, and its likelihood is not
            // added to likelihoodSum.
            if(strConditionType != null && strConditionType.equals("Else")) {
              cpElseConnector = cpConnector; 
            }
            else if(NextPropLikelihood != null && NextPropLikelihood.length() > 0) { 
              double nextPropInt = pg_Connector.getProperty(".pyLikelihood").toDouble();
              likelihoodSum += nextPropInt; 
              int insertBeforeIdx = -1; 
              double likelihood;
              // Scans for the first entry with a strictly lower likelihood and inserts before it,
              // so ties keep their arrival order. Example: inserting 30 into [60, 30] beats
              // neither entry, so it is appended, giving [60, 30, 30].
              for(int i=0; i<sortedToTasks.size(); ++i) { 
                ClipboardProperty sortedProp = (ClipboardProperty)sortedToTasks.elementAt(i); 
                likelihood = sortedProp.getPageValue().getProperty(".pyLikelihood").toDouble(); 
                if(nextPropInt > likelihood) { 
                  insertBeforeIdx = i; 
                  break; 
                } 
              } 
              if (insertBeforeIdx > -1) { 
                sortedToTasks.insertElementAt(cpConnector, insertBeforeIdx); 
              } 
              else 
              { 
                sortedToTasks.addElement(cpConnector); 
              } 
            } 
          } 
        } 
      }
      if(cpElseConnector != null) { 
        boolean bAddedElse = false; 
        // the else connector takes whatever likelihood the others leave over
        double elseLikelihood = 100 - likelihoodSum; 
        cpElseConnector.getPageValue().getProperty(".pyLikelihood").setValue(elseLikelihood); 
        // Uses the same descending insertion as above. Example: an Else of 40 into [50, 30] fails
        // against 50, beats 30, and is inserted at index 1, giving [50, 40, 30].
        for(int i=0; i<sortedToTasks.size(); ++i) { 
          ClipboardProperty cpConnector = (ClipboardProperty)sortedToTasks.elementAt(i); 
          ClipboardPage pgConnector = cpConnector.getPageValue(); 
          double nextPropInt = pgConnector.getProperty(".pyLikelihood").toDouble(); 
          if(elseLikelihood > nextPropInt) { 
            sortedToTasks.insertElementAt(cpElseConnector, i); 
            bAddedElse = true; 
            break; 
          } 
        } 
        // When no entry is lower, including when the list is empty, the Else connector goes last.
        if(! bAddedElse) { 
          sortedToTasks.addElement(cpElseConnector); 
        } 
        return sortedToTasks; 
      } 
      else {
        return sortedToTasks; 
      } 

  }
  private static final  String[] pzMetadataString = new String[]
  {
    "getSortedConnectorsForDoc",
    "RULE-UTILITY-FUNCTION PZPROCESSARCHITECT GETSORTEDCONNECTORSFORDOC #20180713T141333.056 GMT",
    "08-01-01",
    "20180713T141333.056 GMT",
    "Pega-ProcessArchitect",
    "Final"
  };
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    String[] pzRuleSet = new String[2];
    // Returns the name from index 4 and the version from index 2 in a new array on each call.
    pzRuleSet[0] = pzMetadataString[4];
    pzRuleSet[1] = pzMetadataString[2];
    return pzRuleSet;
  }
}
