/*
 * Turns one control's behavior list into Java source text that, when run at render time, writes
 * HTML attributes such as data-click='[...]' carrying the control's actions. The static method
 * reads the pyBehaviors list on the mode page and groups the behavior pages by a normalized DOM
 * event name. It works out grid, simple-layout and section context from the ancestors of the cell
 * page. It then emits code through the FirstUseAssembler stored on the generation page, passing
 * each action to a pzAction* helper of the superclass. Parameters on the thread's parameter page
 * carry flags between this method and the emitted code. Sub-section and include subscriptions, and
 * the design-time warning, are called through linked call sites cached in a four-cell atomic
 * array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Exposes the static generator through the Function interface, so a caller can run it with a
 * positional argument array.
 */
public class pzGenerateControlAction_080501_24747294338468419 extends pega_uiengine_pzcontrol implements Function{
   private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

/**
 * Unpacks four positional arguments in order: cell page, mode page, localize flag and generation
 * page. All output goes to the assembler, so the return is always null. A null aArgs[2] fails when
 * the Boolean is unboxed.
 */
public Object invoke(Object[] aArgs)
        throws Exception
{
   pzGenerateControlAction08_05_01(
      (ClipboardPage) aArgs[0],
      (ClipboardPage) aArgs[1],
           (Boolean) aArgs[2],
      (ClipboardPage) aArgs[3]
   );
   return null;
}

/**
 * Needs modePage and pyGenJava to be non-null, and pyGenJava must hold a FirstUseAssembler under
 * pyFUAInstance. cellPage may be null, which leaves out all section context, the required and
 * read-only condition, and the design-time warning.
 */
public static final void pzGenerateControlAction08_05_01(
        final ClipboardPage cellPage,
        final ClipboardPage modePage,
        boolean bLocalize,
        ClipboardPage pyGenJava
) {


        PublicAPI tools;

        // The thread's PublicAPI reads and writes the shared parameter page. Flags set there
        // (bIncludeSpellChecker, hasPostValueBehavior, addedWhenTokens, addedScriptlet,
        // uniqueIdForLocalAction) are visible to the other generation steps on the same thread.
        PRThread thrHandle = ThreadContainer.get();
        tools = thrHandle.getPublicAPI();
        FirstUseAssembler assembler = null;
        
        // A value under pyFUAInstance that is not a FirstUseAssembler throws ClassCastException
        // here, before any code is emitted.
        assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");

/**
 *  The spell checker is not generated here, so the bIncludeSpellChecker
 *  param is hard coded to false.
 */

tools.putParamValue("bIncludeSpellChecker", "false");

    /**
     * Extract the behavior details - there may be one or more.
     */

        ClipboardProperty   behaviorProp     =   modePage.getProperty("pyBehaviors");


        // nothing to generate when no behaviors are defined
        if (behaviorProp.size()==0){
          // Returning here emits nothing, not even the enclosing braces, so a control with an
          // empty behavior list adds no attributes.
          return;
        }

        Iterator behaviorPropIter = behaviorProp.iterator();

        ClipboardProperty   cp_thisRow       =   null;

        String bodyType = "";
        boolean bOptimizeGrid = false;
        // Climbs six parent levels: cell, pyCells, row, pyRows, table, section body. If any level
        // is missing, a NullPointerException is swallowed by the catch below, leaving bodyType as
        // "" and bOptimizeGrid as false.
        if (cellPage != null) {
          try {
            ClipboardProperty   cp_thisCell       =   cellPage.getParentProperty();
            ClipboardProperty   cp_pyCells        =   cp_thisCell.getParentProperty();
            cp_thisRow        =   cp_pyCells.getParentProperty();
            ClipboardProperty   cp_pyRows         =   cp_thisRow.getParentProperty();
            ClipboardProperty   cp_pyTable        =   cp_pyRows.getParentProperty();
            ClipboardProperty   cp_pySectionBody  =   cp_pyTable.getParentProperty();
            
            if (cp_pySectionBody != null && cp_pySectionBody.isPage()) {
              ClipboardPage pg_pySectionBody  =   cp_pySectionBody.getPageValue();
              bodyType = pg_pySectionBody.getString("pyBodyType"); 
              ClipboardProperty cpGridProps = pg_pySectionBody.getProperty("pyGridProps");
              if (cpGridProps != null) {
               // The comparison ignores case, so a pyNextGenGrid value of "TRUE" also turns on the
               // optimized grid form of the required condition.
               bOptimizeGrid =  cpGridProps.getStringValue("pyNextGenGrid").equalsIgnoreCase("true") ? true : false;
              }
            }
          }
          catch (Exception e) { /* no problem */ }
        }

        // Example: pzIsGrid true, strRepeatDirection "Vertical" and bodyType "" give true.
        // Changing the direction to "Horizontal", or the body type to "ACTION", gives false.
        boolean bIsGrid = (tools.getParamAsBoolean('T',"pzIsGrid") || 
            tools.getParamAsBoolean('T',"pzFromGrid"))
                && !"Horizontal".equals(tools.getParamValue("strRepeatDirection"))
				// an ACTION body type is not treated as a grid, but as an inner section
                && !"ACTION".equals(bodyType); 
        // A simple layout suppresses the section lookup below. It also forces the "no cell" flag
        // passed to the helpers to false.
        boolean bIsSimpleLayout = tools.getParamAsBoolean('T',"bSimpleLayoutActions");

            String strPageListProperty = "";
            String strRuleName = "";
            boolean bPageGroup = false;
            List propRefList = new ArrayList();
            // The two refresh-harness flags together detect any action that follows a refresh of
            // the current harness. They feed the design-mode warning after the loops.
            boolean bIsRefHarNotLastAct = false;
            boolean bIsRefHarness = false;
            // Stays null unless the section walk below succeeds. The cancel branch only climbs
            // from it when it is set.
            ClipboardProperty cpSections = null;

        // Section-level details (page list property, page group mode, rule name) are gathered only
        // for non-grid, non-simple layouts that have a cell. Otherwise strRuleName stays "" and
        // cpSections stays null.
        if ((bIsGrid == false) && (bIsSimpleLayout == false) && (cellPage != null)){

            // This walk has no try block. Once this branch is taken, a cell not nested under
            // cells, row, rows and table properties throws out of the whole method.
            ClipboardProperty   cpPyCell = cellPage.getParentProperty();
            ClipboardProperty   cpPyCells = cpPyCell.getParentProperty();
            ClipboardProperty   cpPyRow = cpPyCells.getParentProperty();
            ClipboardProperty   cpPyRows = cpPyRow.getParentProperty();
            ClipboardProperty   cpPyTable = cpPyRows.getParentProperty();

            // Skips tables with a blank name and the header table, so cells in a header never read
            // section rule details.
            if (    (cpPyTable != null) &&
                    (cpPyTable.getName() != null) &&
                    (!"".equals( cpPyTable.getName().trim()) )  &&
                    (!"pyHeaderTable".equalsIgnoreCase(cpPyTable.getName()) ) ) {
                if (cpPyTable.getParentProperty()!=null) {
                    ClipboardProperty   cpPySectionBody =   cpPyTable.getParentProperty();
                    ClipboardPage       pgPySectionBody =   cpPySectionBody.getPageValue();

                    ClipboardProperty   cpParentSectionBody =   cpPySectionBody.getParentProperty();
                    // Climbs two levels above the parent of the section body to reach the property
                    // whose parent page is the section rule. That page supplies the class used for
                    // the dictionary lookup and the rule name.
                    cpSections = cpParentSectionBody.getParentProperty().getParentProperty();
                    ClipboardPage       pgSectionRule   =   cpSections.getParentPage();

                    String strSectionClass  = pgSectionRule.getString("pyClassName");
                    strRuleName = pgSectionRule.getStringIfPresent("pyRuleName");


                    strPageListProperty = pgPySectionBody.getString("pyPageListProperty");
                    
                    pgPySectionBody.getString("pyPageListPropertyClass");

                    // check whether the page list property is a group of pages
                    ClassInfo classInfo;
                    // Looks up the page list property in the section's class. A property in page
                    // group mode sets bPageGroup; a missing class or property leaves it false.
                    classInfo    =    tools.getDictionary().getClassInfo(strSectionClass);
                    if(classInfo != null) {
                        ImmutablePropertyInfo propertyInfo;
                        
                        propertyInfo = classInfo.getImmutableTerminalPropertyInfo(strPageListProperty);

                        if( propertyInfo != null) { 
                            if( propertyInfo.isModePageGroup()) {
                                bPageGroup = true;
                            } 
                            else if ( propertyInfo.isModeStringList()) {
                            }
                        }
                    }
                
                    pgPySectionBody.getString("pyAppendActivity");

                    pgPySectionBody.getString("pyDeleteActivity");

                    pgPySectionBody.getString("pyBodyType");

                    if (    (!"true".equals(tools.getParamValue("PartialRefresh"))) &&
                            (bPageGroup) ) {
                    }
                }
            }
        }

    /**
     *  fill required and readonly params
     */
        String              strReadOnly         =   "";
        String              strReadOnlyCondition =   "";
        String			    strRequired			= 	"";
        String			    strRequiredNew		= 	"";
        String			    strRequiredWhen		= 	"";
        // Gathers the Java expression text for "is required", which is passed to
        // pzGenerateCondition for every action.
        StringBuffer 		requiredCondBuffer	= 	new StringBuffer();

        if( null != cellPage ) {
            strReadOnly      = cellPage.getString("pyReadOnly");    // track readonly property on cell definition
            strReadOnlyCondition = cellPage.getProperty("pyUserData").getPageValue().getString("pyReadOnlyCondition");
            strRequired      = cellPage.getString("pyRequired");

        }

        // Outcomes: pyRequired not "true" gives "false". A pyRequiredNew other than "true" or
        // "truewhn", or an empty pyRequiredWhen, gives "true". Otherwise the result is either an
        // escaped condition for the optimized grid, or a runtime WhenTag call.
        if ("true".equals(strRequired)) {
	        strRequiredNew 	= modePage.getString("pyRequiredNew");
	        if ("true".equals(strRequiredNew) || "truewhn".equals(strRequiredNew)) {
		        strRequiredWhen = modePage.getString("pyRequiredWhen");
			        if (!"".equals(strRequiredWhen)){
			        	// In the optimized grid form, "truewhn" conditions are escaped unchanged,
			        	// while "true" conditions get a fixed marker prefix before escaping.
			        	if(bOptimizeGrid) {
							if("truewhn".equals(strRequiredNew)){
								// the required when condition is generated as is
						        requiredCondBuffer.append(StringUtils.escapeIntoJavaString(strRequiredWhen));
					        }else{
						        requiredCondBuffer.append(StringUtils.escapeIntoJavaString("#~exp~#"+strRequiredWhen));
					        }
					    }else{
			        		// Example: the when name IsManager produces the text
			        		// com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,"IsManager",
			        		// null, false).
			        		requiredCondBuffer.append(new StringBuilder("com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,")
		                    .append("\"").append(StringUtils.escapeIntoJavaString(strRequiredWhen))
		                    .append("\", null, false)").toString());		
				       }
		       } else {
		            requiredCondBuffer.append("true");	 
		       }       
	        } else {
	            requiredCondBuffer.append("true");
	        }
         } else {
	        requiredCondBuffer.append("false");
        }
        
        // Stays empty when there is no cell page. Otherwise each action replaces it with the
        // result of pzGenerateCondition, and that text is emitted after the action's own code.
        StringBuffer conditionBuffer = new StringBuffer();
        // Maps a normalized event name to the behavior pages for that event, in list order.
        // Because it is a HashMap, the events are emitted in hash order, not in the order they
        // were defined.
        Map eventActionsMap = new HashMap();
        String pyUIElement = modePage.getString("pyUIElement");
        while (behaviorPropIter.hasNext()) {
            ClipboardProperty   cpbehavior      =   (ClipboardProperty) behaviorPropIter.next();
            ClipboardPage       pgBehavior      =   cpbehavior.getPageValue();
            String eventType = pgBehavior.getString("pyEvent");
            // Behaviors with a null or empty pyEvent are dropped and never reach the map.
            if (eventType != null && ! "".equals(eventType) ) {
                if ("keyboard".equals(eventType)) {
                    String keyCode = pgBehavior.getString("pyKeyCode");
                    // In a grid, a key code other than tab, esc or enter is replaced by
                    // pyGridKeyCode before the event is chosen.
                    if (bIsGrid && !keyCode.matches("^(tab|esc|enter)$")){
                        keyCode = pgBehavior.getString("pyGridKeyCode");
                    }
                    // Example: in a grid, pyKeyCode "F2" with pyGridKeyCode "enter" becomes
                    // "enter". That first gives keydown, and the grid-and-enter rule then turns it
                    // into keyup. Outside a grid, "F2" gives keyup.
                    eventType = keyCode.matches("^(tab|esc|enter)$")
                     ? "keydown" : "keyup";
                    if (bIsGrid && keyCode.matches("^(enter)$"))
                        eventType = "keyup";
                } else if ("doubleclick".equals(eventType)) {
                    eventType = "dblclick";
                }
                
                // For attachment controls, a click behavior is regrouped under "upload", and
                // change behaviors are skipped entirely by the continue.
                if ( pyUIElement.equalsIgnoreCase("attachment") ) {
                        if ("click".equals(eventType
                        )){
                          eventType="upload";
                        }	else if("change".equals(eventType)) {
                        	continue;
                        }
                	}

                // The first behavior for an event creates its list, so every list in the map holds
                // at least one page.
                if (eventActionsMap.containsKey(eventType)) {
                    List actionsList = (List) eventActionsMap.get(eventType);
                    actionsList.add (pgBehavior);
                } else {
                    List actionsList = new ArrayList ();
                    actionsList.add(pgBehavior);
                    eventActionsMap.put(eventType,actionsList);
                }

            }
        }

        // Applies only when both click and change behaviors exist. Index 0 below is therefore
        // always present in both lists.
        if (eventActionsMap.containsKey("click") &&
                eventActionsMap.containsKey("change")) {
            String uiElement = modePage.getString("pyUIElement");

            // radio button in radio group needs both change and click event
            if (uiElement.equalsIgnoreCase("radiogroup") ) {
                List clickActionsList = new ArrayList ();
                clickActionsList = (List) eventActionsMap.get("click");
                List changeActionsList = new ArrayList ();
                changeActionsList = (List) eventActionsMap.get("change");

                // if the first click and change actions are the same,
                // discard the click event

                if (    clickActionsList.get(0) != null &&
                        changeActionsList.get(0) != null &&
                        ((ClipboardPage) (clickActionsList.get(0))). getString("pyAction").equals(
                		((ClipboardPage)(changeActionsList.get(0))).
                                getString("pyAction") ) ) {
                    eventActionsMap.remove("click");
                }
            }

        }
        StringBuffer eventActionStr;
        eventActionStr = new StringBuffer();

        // Rises once per event and once per action. Example: the first action of the first event
        // sees 2, which is the id passed to pzActionRunScript.
        int uniqueID = 0;
        Map.Entry eventAction;
        Iterator eventActionsIter = eventActionsMap.entrySet().iterator();

        // Opens the emitted block that is closed after all events. It scopes the isBehaviorAdded
        // variable declared next.
        assembler.addCode("\n\t\t{");

        // The declaration is emitted only when at least one event exists, because only then does
        // emitted code assign to it.
        if(eventActionsIter.hasNext() == true) {
            assembler.addCode("boolean isBehaviorAdded = false;");
        }

        // Each event emits data-<event>='[ followed by its actions and a closing ]'. The actions
        // are comma-separated at render time through isBehaviorAdded.
        while (eventActionsIter.hasNext()){
            uniqueID ++;
            eventAction = (Map.Entry) eventActionsIter.next();
            String event = (String) eventAction.getKey();

            List actions= (List) eventAction.getValue();
            ClipboardPage pgBehavior;
            ClipboardPage pgActionAPI = null;
            ClipboardProperty   cpActionAPI;
            Iterator actionItr= actions.iterator();

            boolean actionDefined = false;
            if ("change".equals(event)) {
                String lazyonchange = tools.getParamValue("lazyonchange");
                // Only the exact value "true" adds the data-change-lazy attribute, and only ahead
                // of the change event's attribute.
                if ((lazyonchange != null) && ("true".equals(lazyonchange))) {
                    assembler.addCode("\n\t\ttools.appendString(\" data-change-lazy='false'\");");
                }
            }
            // An onLoad event first generates push subscriptions for a sub-section or include
            // cell. It is then renamed to "message", and its attribute is wrapped in a runtime
            // push-enabled check that is closed after the event.
            if ("onLoad".equals(event)) {
            	if (cellPage != null) {
	            	String cellType = cellPage.getStringIfPresent("pyType");
                	if(cellType != null && "SUB_SECTION".equalsIgnoreCase(cellType)){ 
	            		// Reads the first section and its first section body. A sub-section cell
	            		// without them fails here.
	            		ClipboardPage pg_thisSectionBody = cellPage.getProperty("pySections(1)").getPageValue().getProperty("pySectionBody(1)").getPageValue();
	                	//Invoke this method for Sub-section
      					invokeSubscriptionForSection(pg_thisSectionBody,pyGenJava);
	            	} 
	            	// Applies only when pyType is absent. A cell that has a type never takes the
	            	// include path.
	            	if (cellType == null && cellPage.getString("pyBodyType").equalsIgnoreCase("INCLUDE")){
	            		ClipboardPage pg_thisSectionBody = cellPage.getProperty("pySectionIncludeProps").getPageValue();
	                	//Invoke this method for Include
      					invokeSubscriptionForInclude(pg_thisSectionBody,pyGenJava);
	            	}
            	}
                event = "message";
                assembler.emitln("if(((PegaAPI)tools).getUIEngine().getPushServiceUtils().isPushEnabled()){");
            }
            // Resetting per event means the first action of each event never gets a leading comma.
            assembler.addCode("isBehaviorAdded = false;");
            assembler.addCode(new StringBuilder("\n\t\ttools.appendString(\" data-")
                .append(event).append("='[\");").toString());
            while (actionItr.hasNext()){
                uniqueID ++;

            // Once a refresh-harness action has been seen, the next action of any event sets this
            // flag. A refresh that is truly last leaves it false.
            if (bIsRefHarness == true)
            {
                bIsRefHarNotLastAct = true;
            }

            pgBehavior  =   (ClipboardPage) actionItr.next();
            String              action = pgBehavior.getString("pyAction");

            cpActionAPI         =   pgBehavior.getProperty("pyActionAPI");
            // The cast assumes every behavior carries a pyActionAPI page. The helpers below read
            // their settings from it.
            pgActionAPI         =   (ClipboardPage) cpActionAPI.getPageValue();

          if (null != cellPage) {
            // The returned buffer replaces conditionBuffer for this action only. eventActionStr is
            // passed along so that pzGenerateCondition can work with it.
            conditionBuffer = pzGenerateCondition (
                       (ClipboardPage) pgBehavior, strReadOnly, strReadOnlyCondition, requiredCondBuffer.toString(), eventActionStr, pyGenJava, bOptimizeGrid);
          }

          // Assumed true here and reset to false only by the final else, so unknown actions emit
          // no condition or closing bracket.
          actionDefined = true;

          // For a non-empty action name, the emitted guard adds a comma only when an earlier
          // action of this event was already added. An empty name emits "&& false", which never
          // adds one.
          assembler.addCode(new StringBuilder("if(isBehaviorAdded && ")
              .append((action.equals(""))?false:true).append("){ tools.appendString(\",\"); }").toString());

          // Action names mostly match ignoring case, but showMenu, takeAction and
          // launchFlowInModal match exactly. The repeated argument "bIsSimpleLayout ? false :
          // cellPage==null" is true only outside a simple layout when no cell page exists.
          if(action.equalsIgnoreCase("createWork")){
            pzActionCreateNewWork(pgActionAPI, cellPage ,
                    bIsSimpleLayout ? false : cellPage==null,
                    bIsGrid,false , propRefList,null,
                    pyGenJava, conditionBuffer);
          }else if(action.equalsIgnoreCase("addWork")){
           pzActionAddWork(null,false,pyGenJava);
          }else if(action.equalsIgnoreCase("openWorkItem")){
            pzActionOpenWorkItem(null,pgActionAPI, cellPage ,
                    bIsSimpleLayout ? false : cellPage==null,
                    bIsGrid,false , propRefList, 
                    pyGenJava, conditionBuffer);
          }else if(action.equalsIgnoreCase("openWorkByHandle")){
            pzActionOpenWorkByHandle(null,pgActionAPI, cellPage , 
                    bIsSimpleLayout ? false : cellPage==null,
                    bIsGrid,false , propRefList, 
                    pyGenJava, conditionBuffer);
          }else if(action.equalsIgnoreCase("openAssignment")){
            pzActionOpenAssignment(null,pgActionAPI, cellPage , 
                bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava, conditionBuffer);
          }else if(action.equalsIgnoreCase("addRow")){
           pzActionAddRow(pgActionAPI, cellPage ,bIsGrid,false ,null,
           pyGenJava);
          }else if(action.equalsIgnoreCase("deleteRow")){
           pzActionDeleteRow(pgActionAPI, cellPage ,bIsGrid,false ,null,
           pyGenJava);
          }else if(action.equalsIgnoreCase("addChild")){
           pzActionAddChild(false,null,pyGenJava);
          }else if(action.equalsIgnoreCase("openLocalAction")){
           pzActionListOpenLocalAction(pgActionAPI, false,null,
           pyGenJava);
          }else if(action.equalsIgnoreCase("refreshList")){
           pzActionRefreshList(pgActionAPI, false,pyGenJava);
          }else if(action.equalsIgnoreCase("refreshRows")){
           pzActionRefreshRows(pgActionAPI, false,pyGenJava);
          }else if(action.equalsIgnoreCase("setFocus")){
           pzActionListSetFocus(pgActionAPI, false,pyGenJava);
          }else if(action.equalsIgnoreCase("applyConditions")){
           pzActionApplyCondition(false,pyGenJava);
          }else if(action.equalsIgnoreCase("editItem")){
           pzActionEditItem(false,pyGenJava);
          }else if(action.equalsIgnoreCase("open")){
           pzActionOpenSelectedItem(false,null,pyGenJava);
          }else if(action.equalsIgnoreCase("openLanding")){
           pzActionOpenLanding(pgActionAPI, cellPage , 
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava);
          }else if(action.equalsIgnoreCase("openWizard")){
           pzActionOpenWizard(pgActionAPI, cellPage , 
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava);
          }else if(action.equalsIgnoreCase("openRule")){
           pzActionOpenRule(pgActionAPI, cellPage , 
            bIsSimpleLayout ? false : cellPage==null,
                    bIsGrid,false , propRefList,
                pyGenJava);
          }else if(action.equalsIgnoreCase("openRuleByClassAndName")){
           pzActionOpenRuleByClassAndName(pgActionAPI, cellPage , 
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava);
          }else if(action.equalsIgnoreCase("openRuleByKeys")){
           pzActionOpenRuleByKeys(pgActionAPI, cellPage , 
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava);
          }else if(action.equalsIgnoreCase("getDirections")){
           pzActionGetDirections(pgActionAPI, cellPage , 
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava);
          }else if(action.equalsIgnoreCase("guidedTour")){
           pzActionGuidedTour(pgActionAPI, cellPage , 
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava);
          }else if(action.equalsIgnoreCase("scanCode")){
           pzActionScanCode(pgActionAPI, cellPage , 
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava);
          }else if(action.equalsIgnoreCase("openUrlInWindow")){
           pzActionOpenUrlInWindow(pgActionAPI, cellPage , 
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava);
          }else if(action.equalsIgnoreCase("reportDefinition")){
           pzActionReportDefinition(pgActionAPI, cellPage , 
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava);
          }else if(action.equalsIgnoreCase("flowLocation")){
           pzActionFlowAction(false,pyGenJava);
          }else if(action.equalsIgnoreCase("reOpenScreen")){
            // In design mode, some actions first check the cell's .pyStatusLabel against an
            // expected label. Here the label is Opening.
            if ("true".equals(tools.getParamValue("bDesignMode"))) {
              pzValidateFieldValue(".pyStatusLabel", "Opening", cellPage , 
                          tools);
            }
           pzActionReopenScreen(false,pyGenJava);
          }else if(action.equalsIgnoreCase("update")){
           pzActionUpdate(false,pyGenJava);
          }else if(action.equalsIgnoreCase("viewAttachments")){
           pzActionViewAttachments(false,pyGenJava);
          }else if(action.equalsIgnoreCase("viewHistory")){
           pzActionViewHistory(false,pyGenJava);
          }else if(action.equalsIgnoreCase("nextWork")){
           pzActionGetNextWork(null,pgActionAPI, cellPage ,
           bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList, 
                pyGenJava, conditionBuffer );
          }else if(action.equalsIgnoreCase("reOpenWorkItem")){          
           pzActionReOpenWorkItem(pgActionAPI,false,
           pyGenJava);
          }else if(action.equalsIgnoreCase("expandCollapse")){
           pzActionExpandCollapse(false,pyGenJava);
          }else if(action.equalsIgnoreCase("print")){
           pzActionPrint(false,pyGenJava);
          }else if(action.equalsIgnoreCase("spellChecker")){
           pzActionSpellChecker(false,pyGenJava);
          }else if(action.equalsIgnoreCase("localAction")){
           pzActionLocalAction(pgActionAPI,false,pyGenJava,cellPage);
          }else if(action.equalsIgnoreCase("closeContainer")){
           pzActionCloseContainer(false,pyGenJava,null);
          }else if(action.equalsIgnoreCase("logOff")){
           pzActionLogOff(false,pyGenJava);
          }else if(action.equalsIgnoreCase("switchPortalMode")){
           pzActionSwitchPortalMode(null,false,pyGenJava);
          }else if(action.equalsIgnoreCase("cancel")){
            // When the section walk found no rule name but did reach the sections property, this
            // climbs further ancestors. It stops at the first pySections property that yields a
            // rule name, or when the chain ends.
            if (strRuleName==null && cpSections!=null) {
             ClipboardProperty cpRightSection = cpSections.getParentProperty();
             while(cpRightSection != null && strRuleName==null) {
              if ("pySections".equals(cpRightSection.getName())) {
               ClipboardPage   cpRightSectionRule   =   cpRightSection.getParentPage();
                         strRuleName = cpRightSectionRule.getStringIfPresent("pyRuleName");
                        }
                        cpRightSection = cpRightSection.getParentProperty();
                    }
            }
           // The dirty-check flag is true only when the resolved rule name equals
           // pyDirtyCheckConfirm, ignoring case.
           pzActionCancel(pgActionAPI, "pyDirtyCheckConfirm".equalsIgnoreCase(strRuleName)  ,false,pyGenJava, conditionBuffer );
          }else if(action.equalsIgnoreCase("contents")){
           pzActionContents(false,pyGenJava);
          }else if(action.equalsIgnoreCase("enableActionSection")){
            if ("true".equals(tools.getParamValue("bDesignMode"))) {
              pzValidateFieldValue(".pyStatusLabel", "Applying", cellPage , 
                          tools);
            }
           pzActionEnableActionSection(false,pyGenJava);
          }else if(action.equalsIgnoreCase("explore")){
           pzActionExplore(false,pyGenJava);
          }else if(action.equalsIgnoreCase("finishAssignment")){
            if ("true".equals(tools.getParamValue("bDesignMode"))) {
              pzValidateFieldValue(".pyStatusLabel", "Submitting", cellPage , 
                          tools);
            }
           pzActionFinishAssignment(pgActionAPI,false,pyGenJava,null, conditionBuffer);
          }else if(action.equalsIgnoreCase("review")){
            if ("true".equals(tools.getParamValue("bDesignMode"))) {
              pzValidateFieldValue(".pyStatusLabel", "Opening", cellPage , 
                          tools);
            }
           pzActionReview(false,pyGenJava);
          }else if(action.equalsIgnoreCase("showList")){
           pzActionShowList(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava);
          }else if(action.equalsIgnoreCase("save")){
           pzActionSave(pgActionAPI, false,pyGenJava, conditionBuffer);
          }else if(action.equalsIgnoreCase("changeStyle")){
           pzActionSetStyle(pgActionAPI, false,pyGenJava);
          }else if(action.equalsIgnoreCase("showSmartInfo")){
           pzActionSmartInfo(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false,bLocalize,
                propRefList, pyGenJava);
          }else if(action.equalsIgnoreCase("showSmartTip")){
           pzActionSmartTip(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false,bLocalize,
                propRefList, pyGenJava);
          }else if(action.equalsIgnoreCase("showHarness")){
           pzActionShowHarness(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList, 
                pyGenJava, conditionBuffer);
          }else if(action.equalsIgnoreCase("refresh")){

           // A refresh aimed at currentharness sets bIsRefHarness, which arms the warning if any
           // action follows it.
           String target = pgActionAPI.getString("pyTarget");

           if (target!=null && target.equals("currentharness"))
            bIsRefHarness = true;

           pzActionRefresh(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList, 
                pyGenJava, null);
          }else if(action.equalsIgnoreCase("runScript")){
           pzActionRunScript(pgActionAPI, cellPage ,
              bIsGrid,false ,uniqueID, propRefList, 
                pyGenJava);
          }else if(action.equalsIgnoreCase("setValue")){
           pzActionSetValue(pgActionAPI, cellPage ,bIsGrid,
            bIsSimpleLayout ? false : cellPage==null,
                false , propRefList, 
                pyGenJava);
          }else if(action.equalsIgnoreCase("refreshRowItem")){
           pzActionRefreshRowDisplay(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList, 
                pyGenJava);
          }else if(action.equalsIgnoreCase("setItemFocus")){
           pzActionSetItemFocus(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList, 
                pyGenJava);
          }else if("showMenu".equals(action)){
           pzActionShowMenu(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList, 
                pyGenJava);
          }else if("takeAction".equals(action)){
           pzActionTakeAction(pgActionAPI, false,pyGenJava);
          }else if(action.equalsIgnoreCase("runActivity")){
           pzActionRunActivity(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false,
                null, propRefList, 
                pyGenJava);
          }else if(action.equalsIgnoreCase("runDataTransform")){
           pzActionRunDataTransform(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList, 
                pyGenJava, null);
          }else if("launchFlowInModal".equals(action)){
           pzActionLaunchFlowInModal(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList, 
                pyGenJava);
          }else if("postvalue".equalsIgnoreCase(action)){
            pzActionPostValue(false,pyGenJava,cellPage);
            // Records on the parameter page that this control has a post-value behavior, for later
            // generation steps to read.
            tools.putParamValue("hasPostValueBehavior", "true");
          }else if("invokeAction".equalsIgnoreCase (action)){
          /* Mark the runtime context tree as dynamic while rendering a template */
          assembler.addCode("if(pzAuto.getUIComponentRuntime().isTemplateRendering()){pzAuto.getUIComponentRuntime().getRuntimeContextTree().markAsDynamic();}");
          String cbPageName =  pgActionAPI.getString("pyClipboardPage"); 
          // Emits the invoke call inline instead of through a helper. Example: page D_X in a grid,
          // with a cell and no localizing, gives
          // pega_uiengine_pzcontrol.pzActionInvoke("D_X",true,false, pzAuto, false);
          assembler.addCode(new StringBuilder("pega_uiengine_pzcontrol.pzActionInvoke(\"").append(cbPageName).append("\",")
              .append(bIsGrid).append(",").append(bIsSimpleLayout?false:cellPage==null)
              .append(", pzAuto, ").append(bLocalize).append(");").toString());  
          }else if(action.equalsIgnoreCase("openMobileApp")){
           pzActionOpenMobileApp(null,pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList, 
                pyGenJava);
          }else if(action.equalsIgnoreCase("showSearch")){
           pzActionShowSearch(null,pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList, 
                pyGenJava);
          }else if(action.equalsIgnoreCase("section")){
           pzActionLaunchSection(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava,null, conditionBuffer);
          }else if(action.equalsIgnoreCase("home")){
           pzActionShowHome(pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                bIsGrid,false , propRefList,
                pyGenJava,null, conditionBuffer);
          }else if(action.equalsIgnoreCase("showMobileView")){
           pzActionShowMobileView(null,pgActionAPI, cellPage ,
            bIsSimpleLayout ? false : cellPage==null,
                 bIsGrid,false , propRefList,
                 pyGenJava);
          }else{

           // Unknown action names fall through here. Their comma guard has already been emitted,
           // but isBehaviorAdded is never set for them.
           actionDefined = false;
          }
          if (actionDefined ){
              assembler.addCode(conditionBuffer.toString());
              // Key events end each action with the key code. If no condition text was emitted, a
              // comma placeholder comes first, so the key code keeps its position, for example
              // ,"enter".
              if(event.matches("^key(up|down|press)$")){
                 if(conditionBuffer.toString().length() == 0){
                     assembler.addCode("\n\t\ttools.appendString(\",\");");
                 }
                 // In a grid, a non-empty pyGridKeyCode takes precedence over pyKeyCode for the
                 // emitted key.
                 if(bIsGrid && !pgBehavior.getString("pyGridKeyCode").equals("")){
                  assembler.addCode(new StringBuilder("\n\t\ttools.appendString(\",\\\"")
                     .append(pgBehavior.getString("pyGridKeyCode")).append("\\\"\");").toString());
                 }else{
                  assembler.addCode(new StringBuilder("\n\t\ttools.appendString(\",\\\"")
                     .append(pgBehavior.getString("pyKeyCode")).append("\\\"\");").toString());
                 }
              }
              assembler.addCode("\n\t\ttools.appendString(\"]\");");
              assembler.addCode("isBehaviorAdded = true;");
              
              // Both parameter flags are reset to false after each defined action, so a flag set
              // while handling one action closes only that action's when token or scriptlet brace.
              if(tools.getParamValue("addedWhenTokens").equals("true"))
                 assembler.addCode("tools.appendString(\"$WHENEND$\");");

              tools.putParamValue("addedWhenTokens", "false");

              if(tools.getParamValue("addedScriptlet").equals("true"))
                 assembler.addCode("\n\t\t}");

              tools.putParamValue("addedScriptlet", "false");

          }

        } // end while actionItr
      // Closes the attribute value opened for this event, whether or not any of its actions were
      // defined.
      assembler.addCode("\n\t\ttools.appendString(\"]' \");");
      if ("message".equals(event)) {
        assembler.emitln("}");
      }
    }// end while eventActionsIter
    // Cleared once after all events, so the next control starts with an empty
    // uniqueIdForLocalAction.
    tools.putParamValue("uniqueIdForLocalAction", "");
    
    assembler.addCode("\n\t\t}");
            
    // The warning needs a cell page, design mode, and a refresh-harness action followed by another
    // action. It is attached to the cell's top-level page with severity 3.
    if (null != cellPage) {
        if ( "true".equals(tools.getParamValue("bDesignMode")) ) {
            if (bIsRefHarness && bIsRefHarNotLastAct) {
                invokeAddWarning("Refresh Harness", "Refresh harness should be the last action specified on a control. Any action on the control following refresh harness will not be executed." , "", "Configuration Issue", 3,
                                cellPage.getTopLevelPage(), "");
            }
        } 
    }    
    // A hover behavior adds a mouseover handler in addition to its data-hover attribute.
    if ( eventActionsMap.containsKey("hover") ){
    	assembler.addCode("\n\t\ttools.appendString(\" onmouseover = 'pega.c.cbe.processHoverEvent(event)' \");"); 
    }
    // This method only passes propRefList to the helpers, so every entry comes from them. The
    // emitted code tracks each property's changes under the request's AJAXTrackID, and any
    // exception is swallowed at render time.
    if (!propRefList.isEmpty()) {
        Iterator caPropRefList = propRefList.iterator();
        assembler.addCode("\n\t\ttry{if(tools.getParamValue(\"AJAXTrackID\") != null && !tools.getParamValue(\"AJAXTrackID\").equals(\"\")){com.lanritec.belvarex.priv.runtime.IStreamChangeTracker ct_controlAction = pzAuto.getChangeTracker(tools.getParamValue(\"AJAXTrackID\"));");
        
        while(caPropRefList.hasNext()) {
            assembler.addCode(new StringBuilder("\n\t\t\tct_controlAction.trackValueChanges(tools.getProperty(\"")
              .append((String)caPropRefList.next()).append("\"), -1);").toString());
        }
        assembler.addCode("\n\t\t}}catch(Exception e){}");
    }
}

/**
 * Index 0 holds the function name, index 2 the version and index 4 the ruleset name. The last two
 * are paired by getRuleSetForUnqualifiedVersion.
 */
private static final String[] pzMetadataString = {
     "pzGenerateControlAction" // [0]
   , "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATECONTROLACTION--(CLIPBOB48B86F24D2B45DD052F71A16FDC5D4F #20200623T114924.831 GMT" // [1]      
   , "08-05-01" // [2]
   , "20200623T114924.831 GMT" // [3]
   , "Pega-UIEngine" // [4]
   , "Final" // [5]
 }; 
   
/**
 * Returns the shared array itself, so a caller that changes an element changes it for every later
 * caller.
 */
public final String[] pzGetMetaData(){
   return(pzMetadataString);
}


/**
 * Returns a new two-element array, ruleset first and version second.
 */
public static String[] getRuleSetForUnqualifiedVersion() {
  return new String[] {pzMetadataString[4], pzMetadataString[2]};
}

// Calls pega_uiengine_harness.pzGenerateMessageSubscription for a sub-section through a call site linked once and cached in cell 0
private static void invokeSubscriptionForSection(ClipboardPage sectionBodyPage, ClipboardPage genJavaPage) {
    // Links on first use and caches the result, or the linking error, in cell 0. Later calls reuse
    // the call site, or rethrow the same error without linking again.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            linked = Linkage.keep(0,
                    Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateMessageSubscription", subscriptionType(),
                    "pega_uiengine_harness", "pzGenerateMessageSubscription--(ClipboardPage,ClipboardPage)"), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
        }
    }
    // invokeExact needs the static argument types to match (ClipboardPage, ClipboardPage)void
    // exactly. site() has already checked the target against that type.
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(sectionBodyPage, genJavaPage);
    } catch (Throwable thrown) {
        // Rethrows whatever the target threw, including checked exceptions, without wrapping it.
        throw Linkage.pass(thrown);
    }
}

// Bootstrap method of the library call linkage, cached in cell 1
private static MethodHandle linkFunctionHandle() {
    // The bootstrap handle is shared by cells 0, 2 and 3, so it is looked up at most once. A
    // failed lookup is remembered as a LinkageError.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()),
                    null);
        } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are converted to the matching LinkageError, so get() can
            // rethrow them unchecked.
            linked = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
    // The bootstrap signature is (Lookup, String, MethodType, Object[]) returning CallSite, the
    // shape findStatic requires of linkFunction.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
}

/**
 * The type of both subscription calls. site() compares each call site's target against it.
 */
private static MethodType subscriptionType() {
    Class<?>[] parameters = {ClipboardPage.class, ClipboardPage.class};
    return MethodType.methodType(void.class, parameters);
}

// Calls pega_uiengine_harness.pzGenerateMessageSubscription for an include, cached in cell 2
private static void invokeSubscriptionForInclude(ClipboardPage includePropsPage, ClipboardPage genJavaPage) {
    // Same pattern as the section call, but cached in cell 2, so the include path links its own
    // call site separately.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
        try {
            linked = Linkage.keep(2,
                    Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateMessageSubscription", subscriptionType(),
                    "pega_uiengine_harness", "pzGenerateMessageSubscription--(ClipboardPage,ClipboardPage)"), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(includePropsPage, genJavaPage);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

// Calls pega_wb_default.addWarning, cached in cell 3
private static void invokeAddWarning(String name, String description, String detail, String category, int severity,
        ClipboardPage topLevelPage, String extra) {
    // Cached in cell 3. A linking failure here makes each later design-time warning rethrow the
    // stored error.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
        try {
            linked = Linkage.keep(3,
                    Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "addWarning", addWarningType(), "pega_wb_default",
                    "addWarning--(String,String,Strin17efa3ad67777a89f05e533178c74628"), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(name, description, detail, category, severity, topLevelPage, extra);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Describes addWarning as taking four Strings, an int severity, a ClipboardPage and a trailing
 * String, and returning void.
 */
private static MethodType addWarningType() {
    Class<?>[] parameters = {String.class, String.class, String.class, String.class, int.class, ClipboardPage.class,
            String.class};
    return MethodType.methodType(void.class, parameters);
}

// Holds a linked value or the linkage error that occurred while linking it
private static final class Linkage {
    /**
     * Cells: 0 is the section subscription, 1 the bootstrap handle, 2 the include subscription, 3
     * the warning. A null cell means not yet linked.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet keeps whichever Linkage was stored first. A thread that loses a race returns
     * the winner's entry, so all threads share one outcome per cell.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    /**
     * Rethrows the stored LinkageError on every call instead of retrying the link.
     */
    Object get() {
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * arguments[2] must be the expected MethodType. A result that is not a CallSite, or a target
     * of a different type, is wrapped in BootstrapMethodError, while Errors from the bootstrap
     * pass through unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return made;
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /**
     * Requires a bootstrap taking at least two parameters with a Lookup first. Its result is
     * passed through an identity handle of the class in arguments[2], and a failure is wrapped the
     * same way as in site().
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise illegal access, missing
     * method and missing field map to their Error types, and any other exception becomes
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
        if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
        }
        if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
        }
        if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
        }
        // The new error's cause is the original cause when there is one, or the reflective
        // exception itself.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable escapes unchanged. The
        // RuntimeException return type lets callers write "throw pass(...)" to satisfy flow
        // analysis.
        throw (T) thrown;
    }
}

}
