/*
 * Turns one menu element clipboard page into entries on a JSON object, with doProcess receiving
 * the page and the target object. doProcess copies the badge, disabled, checked, radio-group and
 * separator flags. It then hands off to updateImageSource for icon fields, addActiveWhen to
 * register the element's active-when expression, and generateBehavior to render each behavior into
 * an action string. Along the way it writes back to the clipboard page: the expression id, a
 * defaulted image source and icon style, and an entry handle used when sub-elements are deferred
 * or visible. The tools and auto runtime given to the constructor are shared by these helpers,
 * while the localize and grid flags are only passed on to the behavior routine.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context.listener;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.AutoStreamRuntimeImpl;

import java.util.Iterator;

public class MenuContextProcessor implements IContextListener
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  protected StreamBuilderTools mTools;
  private AutoStreamRuntimeImpl mAuto;
  private boolean bLocalize;
  private boolean bIsGrid;

  public MenuContextProcessor(StreamBuilderTools tools, AutoStreamRuntimeImpl autoRuntime, boolean bLocalize,
                              boolean bIsGrid)
  {
    mTools = tools;
    mAuto = autoRuntime;
    this.bIsGrid = bIsGrid;
    this.bLocalize = bLocalize;
  }

  @Override
  public void doProcess(Object... args)
  {
    // args must hold the element page at index 0 and the target JsonObject at index 1; a shorter
    // array or a wrongly typed argument fails here with an exception.
    ClipboardPage pyElements = (ClipboardPage) args[0];
    JsonObject stepObject = (JsonObject) args[1];
    // The badge format is trimmed and lowercased before the emptiness check, so " Count " is
    // written as "count" and an all-blank value adds nothing.
    String pyBadgeFormat = pyElements.getString("pyBadgeFormat").trim().toLowerCase();
    if (pyBadgeFormat.trim().length() > 0)
      stepObject.add("pyBadgeFormat", new JsonPrimitive(pyBadgeFormat));
    updateImageSource(pyElements, stepObject);
    // Only a true disabled flag is written; a false one is left out of the JSON rather than sent
    // as false.
    boolean bDisabled = pyElements.getBoolean("pyDisabled");
    if (bDisabled)
      stepObject.add("pyDisabled", new JsonPrimitive(Boolean.valueOf(bDisabled)));
    addActiveWhen(pyElements, stepObject);
    ClipboardProperty cp_pySubElements = pyElements.getIfPresent("pyElements");
    boolean bVisibleSubElements = false;
    ClipboardPage pg_pySubElement = null;
    if(cp_pySubElements != null)
    {
    	// Clipboard lists are indexed from 1 here, so the loop runs from 1 to size inclusive and
    	// stops at the first sub-element whose pyHidden is false.
    	for(int i=1;i<=cp_pySubElements.size();i++)
    	{
    		pg_pySubElement = cp_pySubElements.getPageValue(i);
            if(! pg_pySubElement.getBoolean("pyHidden"))
            {
            	bVisibleSubElements = true;
            	break;
            }  		
    	}
    	
    }
    String pyDeferLoadProperty = pyElements.getString("pyDeferLoad");
    // When deferred load is the string "true", the top-level page is flagged too, and the
    // element's entry handle is copied from its parent property and emitted. This branch wins over
    // the sub-element branch below, even for a disabled element.
    if ("true".equals(pyDeferLoadProperty))
    {
      pyElements.getTopLevelPage().putString("pyDeferLoad", "true");
      stepObject.add("pyDeferLoad", new JsonPrimitive(pyDeferLoadProperty));
      pyElements.getProperty("pxEntryHandle").setValue(pyElements.getParentProperty().getEntryHandle());
      String entryHandle = pyElements.getString("pxEntryHandle");
      stepObject.add("pxEntryHandle", new JsonPrimitive(entryHandle));
    }
    else
       if (cp_pySubElements != null && cp_pySubElements.size() > 0 && !bDisabled && bVisibleSubElements)
       {
         // Reached only for an enabled element with at least one visible sub-element. The list
         // handle ends with "$ppyElements", and cutting that suffix leaves this element page's
         // handle, so X$ppyElements becomes X.
         String entryHandle = cp_pySubElements.getEntryHandle();
         entryHandle = entryHandle.substring(0, entryHandle.length() - "$ppyElements".length());
         pyElements.getProperty("pxEntryHandle").setValue(entryHandle);
         // The value is read back from the page rather than reusing the local string, so the JSON
         // carries what the property stored.
         entryHandle = pyElements.getString("pxEntryHandle");
         stepObject.add("pxEntryHandle", new JsonPrimitive(entryHandle));
       }
    ClipboardProperty cp_Group = pyElements.getProperty("pyGroup");
    // Presence of either pyIsGroup or pyGroupID on the group page marks the item as a radio item.
    if ((cp_Group != null) && (((cp_Group.getPageValue().getStringIfPresent("pyIsGroup") != null)) || (cp_Group.getPageValue().getStringIfPresent("pyGroupID") != null)))
      stepObject.add("pyRadio", new JsonPrimitive(Boolean.valueOf(true)));
    // pyChecked is written as true whenever the property exists on the page, whatever its stored
    // value.
    if (pyElements.getIfPresent("pyChecked") != null)
      stepObject.add("pyChecked", new JsonPrimitive(Boolean.valueOf(true)));
    String pyType = pyElements.getString("pyType");
    // A separator is recognised either by its type or by a special icon style marker, and in both
    // cases only the type Separator is emitted.
    if ("Separator".equals(pyType) || "__PEGA__SEPARATOR__".equals(pyElements.getString("pyIconStyle")))
      stepObject.add("pyType", new JsonPrimitive("Separator"));
    generateBehavior(pyElements, stepObject);
  }

  /**
   * Registers a non-empty active-when expression under an id and records that id on both the page
   * and the JSON. A missing id is made from a unique current time value. Client-side expressions
   * go to the expression evaluator under the bare id. Server-side ones get the prefix "EXP=" and
   * go to the runtime context tree, so an id of 42 is stored and emitted as EXP=42.
   */
  private void addActiveWhen(ClipboardPage pyElements, JsonObject stepObject)
  {
    String activeWhenExpr = pyElements.getString("pyActiveWhenExpr");
    // check if the when is not empty. If it is not empty, process it
    if ((activeWhenExpr != null) && !"".equals(activeWhenExpr))
    {
      String expressionId = pyElements.getString("pyExpressionId");
      if ((expressionId == null) || "".equals(expressionId))
      {
        expressionId = Long.toString(mTools.getDateTimeUtils().currentTimeUnique());
      }
      String clientActiveWhen = pyElements.getString("pyIsClientActiveWhen");

      if ("true".equals(clientActiveWhen))
      {
        // store the complete client side when text as is
        mAuto.getUIComponentRuntime().getExpressionEvaluator().addExpression("activeWhen", activeWhenExpr, expressionId);
      }
      else
      {
        // this will be a server side when. Register it with the runtime context tree
        expressionId = "EXP=" + expressionId;
        mAuto.getUIComponentRuntime().getRuntimeContextTree().addWhen(activeWhenExpr, expressionId);
      }
      // Update the clip board property with this new expression id
      pyElements.getProperty("pyExpressionId").setValue(expressionId);
      stepObject.add("pyExpressionId", new JsonPrimitive(expressionId));
    }
  }

  /**
   * A non-empty image source other than none is copied. The field matching image, property or
   * styleclass is then copied if it is non-empty. Matching ignores case, so "Image" also selects
   * pySimpleImage. With no image source but a non-empty pyImage, the element becomes a styleclass
   * icon on both page and JSON; pyImage "x" yields pyImageSource styleclass and pyIconStyle x.
   */
  private void updateImageSource(ClipboardPage pyElements, JsonObject stepObject)
  {
    String pyImageSource = pyElements.getString("pyImageSource");
    if (!"".equals(pyImageSource))
    {
      if (!"none".equalsIgnoreCase(pyImageSource))
      {
        stepObject.add("pyImageSource", new JsonPrimitive(pyImageSource));
      }
      if ("image".equalsIgnoreCase(pyImageSource))
      {
        String pySimpleImage = pyElements.getProperty("pySimpleImage").getStringValue();
        if (!"".equalsIgnoreCase(pySimpleImage))
          stepObject.add("pySimpleImage", new JsonPrimitive(pySimpleImage));
      }
      else if ("property".equalsIgnoreCase(pyImageSource))
      {
        String pyIconProperty = pyElements.getProperty("pyIconProperty").getStringValue();
        if (!"".equalsIgnoreCase(pyIconProperty))
          stepObject.add("pyIconProperty", new JsonPrimitive(pyIconProperty));
      }
      else if ("styleclass".equalsIgnoreCase(pyImageSource))
      {
        String pyIconStyle = pyElements.getProperty("pyIconStyle").getStringValue();
        if (!"".equalsIgnoreCase(pyIconStyle))
          stepObject.add("pyIconStyle", new JsonPrimitive(pyIconStyle));
      }
    }
    else
    {
      String pyImage = pyElements.getString("pyImage");
      if (!"".equals(pyImage))
      {
        pyElements.getProperty("pyImageSource").setValue("styleclass");
        pyElements.getProperty("pyIconStyle").setValue(pyImage);
        stepObject.add("pyImageSource", new JsonPrimitive("styleclass"));
        stepObject.add("pyIconStyle", new JsonPrimitive(pyImage));
      }
    }
  }

  /**
   * Renders each behavior page into an action string by invoking a library routine that writes to
   * the shared output stream. The refresh layout of pyExecute is read once and passed to every
   * call. Nothing is emitted for a disabled element or one with no behaviors.
   */
  private void generateBehavior(ClipboardPage pyElements, JsonObject stepObject)
  {
    ClipboardProperty cp_Behaviors = pyElements.getProperty("pyBehaviors");
    ClipboardPage pgExecute = pyElements.getPage("pyExecute");
    String pyRefreshLayout = pgExecute.getString("pyRefreshLayout");
    boolean bDisabled = pyElements.getBoolean("pyDisabled");
    if (cp_Behaviors.size() > 0 && !bDisabled)
    {
      Iterator<ClipboardProperty> behaviorsIt = cp_Behaviors.iterator();

      JsonArray behaviorsArr = new JsonArray();

      while (behaviorsIt.hasNext())
      {
        JsonObject behaviorsObj = new JsonObject();
        ClipboardProperty cp_behavior = behaviorsIt.next();
        ClipboardPage pgBehavior = cp_behavior.getPageValue();
        // Direct streaming is switched off around the call, and afterwards it is forced back on
        // only if it was on before.
        boolean directStream = mTools.isDirectStreaming();
        if (directStream)
          mTools.disableDirectStreaming();

        // The stream text is captured before and after the library call. The later text becomes
        // this behavior's action string, and the earlier text is appended back through
        // appendString.
        String currentStream = mTools.getCurrentStream();

        mTools.invokeLibraryRuntime("pega_uiengine_pzcontrol", "pzGenerateMenuAction--(Clipboard8ddab6e7ebb992e09881d7701287edaf", new Object[] { pgBehavior, mAuto, this.bLocalize, this.bIsGrid, pyRefreshLayout });

        String returnString = mTools.getCurrentStream();
        mTools.appendString(currentStream);
        if (directStream)
        {
          mTools.forceDirectStreaming();
        }
        behaviorsObj.add("pyActionString", new JsonPrimitive(returnString));
        behaviorsArr.add(behaviorsObj);
      }
      stepObject.add("pyBehaviors", behaviorsArr);
    }
  }
}
