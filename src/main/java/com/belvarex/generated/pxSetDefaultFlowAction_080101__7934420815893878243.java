package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class pxSetDefaultFlowAction_080101__7934420815893878243 extends pega_processengine_flowutilities implements Function
{

  private static final LogHelper oLog = new LogHelper( pega_processengine_flowutilities.class );

  /**
    * <p>
    *  Function invocation entry point from the execution engine.
    * </p>
    *
    * @param aArgs  The array of arguments passed by the caller.
    *
    * @return       Invocation result.
    *
    * @throws       Exception if an error occurs.
    */
  public Object invoke( Object [] aArgs ) throws Exception
  {
    // The Integer argument is auto-unboxed, so a null index throws NullPointerException.
    pxSetDefaultFlowAction08_01_01( ( ClipboardPage ) aArgs[0],
( Integer ) aArgs[1],
( ClipboardPage ) aArgs[2] );


    return null;
  }

  /**
    * <p>
    *  Sets the default task action on a work pages assignment.
    * </p>
    *
    * @param newAssignPage The assignment page to update
    * @param actionIndex The index of the default action
    * @param pgAction The page holding the action details
    *
    */
  public static final  void pxSetDefaultFlowAction08_01_01(ClipboardPage newAssignPage, int actionIndex, ClipboardPage pgAction)
  {
        // A missing assignment page is ignored, but pgAction must be present when it is not.
        if (newAssignPage == null)
        {
            return;
        }

        // The index is stored as text, for example 2 becomes "2".
        newAssignPage.putString(".pyDefaultActionIndex", actionIndex + "");
        newAssignPage.putString(".pyDefaultTaskStatus", pgAction.getString(".pyActionName"));
        newAssignPage.putString(".pyDefaultTaskHTML", pgAction.getString(".pyActionHTML"));
        // Name and HTML are joined with five underscores, for example "Approve_____<b>Go</b>".
        newAssignPage.putString(".pyDefaultTaskValue",
                                pgAction.getString(".pyActionName") + "_____" + pgAction.getString(".pyActionHTML"));
        newAssignPage.putString(".pyDefaultTaskInstructions", pgAction.getString(".pyActionInstructions"));
        newAssignPage.putString(".pyDefaultTaskInstructionsCaption", pgAction.getString(".pyActionInstructionsCaption"));
        newAssignPage.putString(".pyDefaultTaskNextAssignment", pgAction.getString(".pyActionNextAssignment"));
  }


  // Rule metadata
  private final static String[] pzMetadataString =
    {
        "pxSetDefaultFlowAction",
        "RULE-UTILITY-FUNCTION FLOWUTILITIES PXSETDEFAULTFLOWACTION #20180713T133139.107 GMT",
        "08-01-01",
        "20180713T133139.107 GMT",
        "Pega-ProcessEngine",
        "Final"
    };

  // Accessor for the above metadata
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  // Ruleset name and rule version
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    return new String []{ pzMetadataString[4], pzMetadataString[2] };
  }

}
