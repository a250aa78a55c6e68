/*
 * Produces the JSON for a data transform action from the page held by clipboardProperty. The JSON
 * carries the transform's name under pyDataTransform, its parameters under pyDataTransformParams
 * and, when any were recorded, dynamic parameters under pyDataTransformDynamicParams. With a
 * non-null assembler it emits Java source that builds the same JSON when the generated code runs
 * and writes it through tools.appendFormatted. With a null assembler it builds the JSON at once
 * with Gson and hands the text to pzActionAppendConstant. Parameters of a navigation action are
 * copied as plain name/value strings, while all others go through pzActionAppendJsonValue.
 */
package com.belvarex.generated;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Generated from rule <i>Rule-Utility-Function
 * PZCONTROL.pzBuildDTAction</i>
 * </p>
 *
 **/
public class pzBuildDTAction_080301_3602057245908439944 extends pega_uiengine_pzcontrol implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  /**
   * {@inheritDoc}
   **/
  @Override
  public Object invoke(Object[] aArgs) throws Exception
  {
    // Slots 1, 3 and 6 are unboxed into boolean parameters, so a null in any of them throws
    // NullPointerException.
    pzBuildDTAction08_03_01((ClipboardProperty) aArgs[0], (Boolean) aArgs[1], (List) aArgs[2], (Boolean) aArgs[3], (ClipboardPage) aArgs[4], (ClipboardPage) aArgs[5], (Boolean) aArgs[6], (FirstUseAssembler) aArgs[7]);
    return null;
  }

  public static final void pzBuildDTAction08_03_01(ClipboardProperty clipboardProperty, boolean bIsNavigationAction, List propRefList, boolean bIsGrid, ClipboardPage pgActionAPI, ClipboardPage cellPage, boolean bIsRowAction, FirstUseAssembler assembler)
  {

    ClipboardPage pgDataTransform = clipboardProperty.getPageValue();

    // Name of the data transform.
    String strDTName = pgDataTransform.getString("pyName");

    // The mode depends only on the assembler: non-null means code generation, null means building
    // the value now.
    boolean isRunTime = true;

    if (assembler != null)
    {
      isRunTime = false;
    }

    // A blank or all-space name emits the empty quoted string instead of any JSON.
    if (strDTName.trim().length() > 0)
    {

      // In generation mode these stay null and are passed to pzActionAppendJsonValue as null,
      // together with the assembler.
      JsonObject jsonObject = null;
      JsonObject propRefJSON = null;

      if (!isRunTime)
      {

        // The emitted block opens its own scope, so the local names jObject, propRefJSON and
        // jObjectWithParam cannot clash if this code is emitted more than once in one method.
        assembler.addCode("{");
        assembler.addCode("com.google.gson.JsonObject jObject = new com.google.gson.JsonObject();");
        assembler.addCode("com.google.gson.JsonObject propRefJSON = new com.google.gson.JsonObject();");
        assembler.addCode("com.google.gson.JsonObject jObjectWithParam = new com.google.gson.JsonObject();");

      }

      if (isRunTime)
      {

        jsonObject = new JsonObject();
        propRefJSON = new JsonObject();

      }

      // output of PL - Temp PyDataTransformParams
      ClipboardProperty dtparams = pgDataTransform.getIfPresent("pyDataTransformParams");

      // With no parameter list the loop is skipped, and pyDataTransformParams ends up as an empty
      // object.
      if (dtparams != null)
      {

        Iterator itdtparams = dtparams.iterator();
        while (itdtparams.hasNext())
        {

          ClipboardProperty obj = (ClipboardProperty) itdtparams.next();

          ClipboardPage temp = obj.getPageValue();

          String name = temp.getString("pyName");
          String value = temp.getString("pyValue");

          // Entries with an empty name are skipped.
          if (!name.equals(""))
          {
            if (bIsNavigationAction)
            {

              if (!isRunTime)
              {

                // The value is written into the generated source between quotes exactly as it
                // stands.
                assembler.addCode("jObject.addProperty(\"" + name + "\", \"" + value + "\");");

              }
              else
              {
                // For example, Mode=edit on transform MyDT in run-time mode ends as
                // {"pyDataTransform":"MyDT","pyDataTransformParams":{"Mode":"edit"}}.
                jsonObject.addProperty(name, value);

              }

            }
            else
            {

              pzActionAppendJsonValue(value, name, jsonObject, propRefJSON, cellPage, bIsGrid, bIsRowAction, propRefList, false, assembler);

            }

          }

        }

      }

      if (!isRunTime)
      {

        // The generated code adds the dynamic parameters only when that object is non-empty, and
        // it adds them before the name, whereas run-time mode adds them last.
        assembler.addCode("if(!\"{}\".equals(propRefJSON.toString())){");
        assembler.addCode("jObjectWithParam.add(\"pyDataTransformDynamicParams\",propRefJSON);");
        assembler.addCode("}");
        assembler.addCode("jObjectWithParam.addProperty(\"pyDataTransform\", \"" + strDTName + "\");");
        assembler.addCode("jObjectWithParam.add(\"pyDataTransformParams\", jObject);");

        // Generate java code to print the JSON object.
        assembler.addCode("\n\t\ttools.appendFormatted(jObjectWithParam.toString(),StreamBuilder.FMT_NORMAL);");
        assembler.addCode("}");

      }
      else
      {

        JsonObject jObjectWithParam = new JsonObject();

        jObjectWithParam.addProperty("pyDataTransform", strDTName);
        jObjectWithParam.add("pyDataTransformParams", jsonObject);

        // An empty Gson object prints as exactly {}, so the dynamic key is left out when nothing
        // was added.
        if (!"{}".equals(propRefJSON.toString()))
        {
          jObjectWithParam.add("pyDataTransformDynamicParams", propRefJSON);

        }

        // Here the assembler is null, so pzActionAppendConstant receives the finished JSON text
        // together with a null assembler.
        pzActionAppendConstant(jObjectWithParam.toString(), assembler);

      }

    }
    else
    {
      pzActionAppendConstant("\"\"", assembler);
    }

  }

  // ///////////////////////////////////////////////////////////////////////////
  // //
  // Metadata structures - hooks to Pega Platform features //
  // //
  // Instance ID:
  // RULE-UTILITY-FUNCTION PZCONTROL PZBUILDDTACTION--(CLIPBOARDPROPE42DB21F900D3B3C81891D406B4B08598 #20190219T093521.991 GMT //
  // Last Update Timestamp: 20190219T093521.991 GMT //
  // //
  // ///////////////////////////////////////////////////////////////////////////
  private static final String[] pzMetadataString = { "pzBuildDTAction", //$NON-NLS-1$
    "RULE-UTILITY-FUNCTION PZCONTROL PZBUILDDTACTION--(CLIPBOARDPROPE42DB21F900D3B3C81891D406B4B08598 #20190219T093521.991 GMT", //$NON-NLS-1$
    "08-03-01", //$NON-NLS-1$
    "20190219T093521.991 GMT", //$NON-NLS-1$
    "Pega-UIEngine", //$NON-NLS-1$
    "Final" //$NON-NLS-1$
  };

  /**
   * {@inheritDoc}
   **/
  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
