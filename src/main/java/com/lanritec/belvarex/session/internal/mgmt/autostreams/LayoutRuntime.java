/*
 * Decides whether a collapsible layout is expanded and writes the HTML for its expand/collapse
 * header, wrapper table or div, and inspector spans into the output held by StreamBuilderTools.
 * setExpandParam builds a per-layout parameter name and stores it as the save value "expandParam",
 * and it may also set that parameter to "true". loadLayoutHeader, loadLayoutBody, getLayoutState
 * and the header builders later read that save value back, so setExpandParam has to run first for
 * a layout. The tools and auto runtime come in through setters and are passed on to a lazily
 * created CellRuntime, whose control is also cached here; clean drops all of these references.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ICellRuntime;
import com.lanritec.belvarex.priv.runtime.IControlRuntime;
import com.lanritec.belvarex.priv.runtime.ILayoutRuntime;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LayoutRuntime implements ILayoutRuntime {
    private static final String VERSION = ModuleVersion.register("$Id: LayoutRuntime.java 194575 2016-05-25 19:16:34Z DevAuthorA $");

    private StreamBuilderTools mTools;
    private AutoStreamRuntimeImpl mAuto;
    private CellRuntime mCell;
    private ControlRuntime mControl;
    /**
     * Non-greedy group that captures the text inside each pair of parentheses, e.g. reference
     * "Rows(2).Items(5)" yields the groups "2" and "5".
     */
    private static final String REPEATING_INDEX_PATTERN ="\\((.*?)\\)";
    private static final Pattern repeatingIndexPattern=Pattern.compile(REPEATING_INDEX_PATTERN);


    @Override
    public void setExpandParam(String id, String expandWhen, boolean isExpanded)
    {
        // The name is "EXPANDED" plus the id plus an optional index suffix, e.g. id "A1" during
        // template rendering on reference "Rows(2).Items(5)" gives "EXPANDEDA1_2_5".
        StringBuilder expandParam = new StringBuilder();
        expandParam.append("EXPANDED").append(id);
        // During template rendering the suffix comes from the step page reference; otherwise the
        // cross-scripting-filtered "index" parameter is appended, but only when expandRL is
        // "true".
        if (mAuto.getUIComponentRuntime().isTemplateRendering()) {
            String index = getRepeatIndex();
            expandParam.append(index);
        } else if ("true".equals(mTools.getParamValue("expandRL"))) {
            expandParam.append(StringUtils.crossScriptingFilter(mTools.getParamValue("index")));
        }
        // Saved so that the later header, body and wrapper calls for this layout use the same
        // parameter name.
        mTools.putSaveValue("expandParam", expandParam.toString());

        // With no when-condition, isExpanded only seeds a default when the parameter is still
        // empty, so a value that is already set is kept.
        if ((expandWhen == null) || ("".equals(expandWhen))) {
            if (isExpanded && ("".equals(mTools.getParamValue(expandParam.toString())))) {
                mTools.putParamValue(expandParam.toString(), "true");
            }
        } else {
            // The condition can only turn the parameter on; a false result leaves any existing
            // value as it is and does not clear it.
            boolean whenResult = false;
            whenResult = mAuto.evaluateWhen(expandWhen, null, false);
            if (whenResult) {
                mTools.putParamValue(expandParam.toString(), "true");
            }

        }
    }

    /**
     * Joins every parenthesised group of the step page reference, each prefixed with "_"; a
     * reference with no parentheses yields an empty string.
     */
    private String getRepeatIndex(){
        String reference=mTools.getStepPage().getReference();
        Matcher m=repeatingIndexPattern.matcher(reference);
        StringBuilder index = new StringBuilder();
        while(m.find()){
            index.append("_").append(m.group(1));
        }
        return index.toString();
    }

    @Override
    public boolean loadLayoutHeader() {
        String expandAll = mTools.getParamValue("EXPAND_ALL");
        String expandParam = mTools.getSaveValue("expandParam");
        String renderSingle = mTools.getParamValue("RenderSingle");

        if ("true".equals(expandAll) || ("true".equals(mTools.getParamValue(expandParam)) && ("".equals(renderSingle))) || (renderSingle.equals(expandParam))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean loadLayoutBody() {
        String expandParam = mTools.getSaveValue("expandParam");
        String renderSingle = mTools.getParamValue("RenderSingle");
        if ("".equals(renderSingle) || (renderSingle.equals(expandParam))) {
        	return true;
		}
		return false;

    }

    @Override
    public ICellRuntime getCell() {
        if (mCell == null) {
            mCell = new CellRuntime();
            mCell.setStreamTools(mTools);
            mCell.setAutoRuntime(mAuto);
        }
        return mCell;
    }

    @Override
    public IControlRuntime getControl() {
        if (mControl == null) {
            mControl = (ControlRuntime)getCell().getControl();
        }
        return mControl;
    }

    /**
     * @com.exclude
     */
    public void clean() {
        mTools = null;
        mAuto = null;
        // The cell is cleaned before its reference is dropped, so it can release its own
        // references too.
        if (mCell != null) {
            mCell.clean();
            mCell = null;
        }
        mControl = null;
    }

    /**
     *
     * @param tools instance of StreamBuilderTools used for this layout runtime
     *
     * @com.exclude
     */
    public void setStreamTools(StreamBuilderTools tools)
    {
        mTools = tools;
        // Keeps an already created cell on the same tools; a cell created later receives them in
        // getCell.
        if (mCell != null) {
            mCell.setStreamTools(tools);
        }
    }

    /**
     *
     * @param autoRuntime instance of Autoruntime used by layout runtime
     *
     * @com.exclude
     */
    public void setAutoRuntime(AutoStreamRuntimeImpl autoRuntime) {
        mAuto = autoRuntime;
        // Same propagation as setStreamTools, applied to the auto runtime.
        if (mCell != null) {
            mCell.setAutoRuntime(mAuto);
        }
    }

    @Override
    public String getTestIdIfEnabled(String testId) {
        return mAuto.getTestIdIfEnabled(testId);
    }
    
    @Override
    public String getTestIdIfEnabled(String testId, boolean ignoreDataTestId) {
        return mAuto.getTestIdIfEnabled(testId, ignoreDataTestId);
    }

    @Override
    public String getInspectorData(String subType) {
        return getInspectorData(subType, null);
    }
    
    @Override
    public String getInspectorData(String subType, String pgReference) {
        // An empty string is returned unless inspect mode or functional testing is on; "pgRef" is
        // added to the extra JSON only when a page reference is given.
        String response = "";

        if (mAuto.isInspectMode() || mAuto.isFunctionalTestingEnabled()) {
            HashMap hAdditionalJSON=new HashMap();
             if(pgReference!=null){
                 hAdditionalJSON.put("pgRef", pgReference);
             }
            response = mAuto.getInpectorData("Layout", subType, null, null, null, null,hAdditionalJSON);
        }

        return response;
    }
    

    @Override
    public void createECImgForDivHeader(boolean bAddEventsToHeader, String className, boolean bIsInHarness, boolean bAddExpHdrAction, boolean bAddIcon, String iconName, boolean bAddLoadDefer, String extraAttr) {
        // Fills the defaults of the full overload: an empty section title, no localization and an
        // empty unique layout id.
        createECImgForDivHeader(bAddEventsToHeader, className, "", bIsInHarness, bAddExpHdrAction, bAddIcon, iconName, bAddLoadDefer, false, "", extraAttr);
    }

    @Override
    public void createECImgForDivHeader(boolean bAddEventsToHeader, String className, String sectionTitle, boolean bIsInHarness, boolean bAddExpHdrAction, boolean bAddIcon, String iconName, boolean bAddLoadDefer, boolean bLocalize, String extraAttr) {
        createECImgForDivHeader(bAddEventsToHeader, className, sectionTitle, bIsInHarness, bAddExpHdrAction, bAddIcon, iconName, bAddLoadDefer, bLocalize, "", extraAttr);
    }
    
    @Override
    public void createECImgForDivHeader(boolean bAddEventsToHeader, String className, String sectionTitle, boolean bIsInHarness, boolean bAddExpHdrAction, boolean bAddIcon, String iconName, boolean bAddLoadDefer, boolean bLocalize, String uniqueLayoutId, String extraAttr){
        if (mTools != null) {
            String layoutIdentifier = "";
            // data-layout-id is uniqueLayoutId followed by the filtered RepeatDynamicIndex
            // parameter; it stays empty when no unique id is passed.
            if(!("".equals(uniqueLayoutId))) {
                String rptDynamicIdx = mTools.getParamValueCSF("RepeatDynamicIndex");
                layoutIdentifier = uniqueLayoutId + rptDynamicIdx;
            }

            StringBuffer ecImage = new StringBuffer();
            ecImage.append("<div class='collapsible " + className + " ' id='EXPAND-PLUSMINUS' name='' >");

            // The expanded state drives both aria-expanded and the prompt that prefixes the title.
            boolean bExpanded = loadLayoutHeader();
            // For example, a collapsed header titled "Details" becomes "Click to expand Details".
            sectionTitle = getLayoutState(bLocalize) + " " + sectionTitle;
            ecImage.append("<div class='header header-bar clearfix' tabindex=0 role='heading' "+extraAttr+" data-layout-id='" + layoutIdentifier + "' aria-expanded='" +  bExpanded +"' aria-label=\"" + sectionTitle + "\" id='RULE_KEY' node_type='HEADER'  ");

            // The keyboard handler gets 'harness' or 'section' when a header action is requested,
            // and null otherwise.
            if (bAddExpHdrAction) {
                ecImage.append(" onkeydown=\"expandHeader(this,event,'");
                if (bIsInHarness) {
                    ecImage.append("harness");
                } else {
                    ecImage.append("section");
                }
                ecImage.append("',true);\"");
            } else {
                ecImage.append(" onkeydown='expandHeader(this,event,null,true);'");
            }
            boolean addExpActionOnce = true;
		   

            // A collapsed header without a header action gets its plain click handler on the outer
            // header div, and the flag stops a second one being added below.
            if (!bAddExpHdrAction && !bExpanded) {
                ecImage.append(" onclick=\"setUserStart(id);expandHeader(this,event);\"");
                addExpActionOnce = false;
            }

            // When bAddEventsToHeader is false the header tag is closed here, so the onclick added
            // next lands on the header-left div; when it is true the tag closes only after that
            // onclick, so the onclick goes on the header div.
            if (!bAddEventsToHeader) {
                ecImage.append("><div class='header-left'");
            }

            if (bAddExpHdrAction) {
                ecImage.append(" onclick=\"expandHeader(this,event,'");
                if (bIsInHarness) {
                    ecImage.append("harness");
                } else {
                    ecImage.append("section");
                }
                ecImage.append("');\"");
            }
            else if(addExpActionOnce){
              ecImage.append(" onclick=\"setUserStart(id);expandHeader(this,event);\"");
            }

            if (bAddEventsToHeader) {
                ecImage.append("><div class='header-left'");
            }

            // iconName must not be null; an empty string means no name attribute is added.
            if (!iconName.equals("")) {
                ecImage.append(" name='" + iconName + "'");
            }

            if (bAddLoadDefer) {
                ecImage.append("data-defer='true'");
            }

            // The title repeats the prompt-prefixed section title and closes the header-left
            // opening tag.
            ecImage.append(" title=\""+sectionTitle+"\">");

            if (bAddIcon) {
                ecImage.append("<i class='icon icon-openclose'></i>");
            }

            // Only the header-left div is closed; the collapsible and header divs opened above are
            // left open.
            ecImage.append("</div>");
            mTools.appendString(ecImage.toString());
        }
    }
   
    @Override
    public String getLayoutState(boolean bLocalize) {
		// Without tools the result is always the collapse prompt; with bLocalize both prompts are
		// looked up under the same key, using the English text as the default.
		String clickToCollapse = "Click to collapse";
		if (mTools != null) {
			String clickToExpand = "Click to expand";
			if (bLocalize) {
				clickToExpand = mTools.getLocalizedTextForString("pyWorkPage.pyActionPrompt", "Click to expand");
				clickToCollapse = mTools.getLocalizedTextForString(
						"pyWorkPage.pyActionPrompt", "Click to collapse");
			}			
			if (loadLayoutHeader()) {
				return clickToCollapse;
			}
			return clickToExpand;
		}
		return clickToCollapse;
	}

    @Override
    public void createECImgForTableHeader(boolean bForJSRCompliance, String className, String iconName, String spanClassName, boolean bAddLoadDefer) {
        // Defaults to an empty section title and no localization.
        createECImgForTableHeader(bForJSRCompliance, className, iconName, spanClassName, bAddLoadDefer, "", false);
    }
    
    @Override
    public void createECImgForTableHeader(boolean bForJSRCompliance, String className, String iconName, String spanClassName, boolean bAddLoadDefer, String sectionTitle, boolean bLocalize) {
        if (mTools != null) {
            StringBuffer ecImage = new StringBuffer();
            ecImage.append("<td nowrap='nowrap' class='" + className +  "' id='EXPAND-PLUSMINUS' title='");
            // The title is the state prompt, a space and the section title, e.g. a collapsed
            // layout with an empty title gives "Click to expand " with a trailing space.
            ecImage.append(getLayoutState(bLocalize)+" "+sectionTitle + "'");

            // iconName and spanClassName must not be null; empty strings skip their attribute or
            // span.
            if (!iconName.equals("")) {
                ecImage.append(" name='" + iconName + "'");
            }

            if (bAddLoadDefer) {
                ecImage.append("data-defer='true'");
            }

            ecImage.append(">");

            if (bForJSRCompliance) {
                ecImage.append("-&nbsp;");
            }
            if (!spanClassName.equals("")) {
                ecImage.append("<span class='" + spanClassName + "'>&nbsp;</span>");
            }
            ecImage.append("</td>");
            mTools.appendString(ecImage.toString());
        }
    }

    @Override
    public void includeHeaderIcon(String sectionId, String strTDStyle) {

        // The opening cell and inner table are always written, and both are closed at the end
        // whichever branch runs.
        mTools.appendString("<td nowrap='nowrap' class='" + strTDStyle + "'><table cellpadding='0' cellspacing='0' align='right'><tr>");

        // Header buttons are emitted once per request, tracked by headerButtonsAdded, and only for
        // the section named in HeaderButtonSectionName or for any section when that parameter is
        // empty; every other call gets an empty cell.
        if (!(mTools.getParamValue("headerButtonsAdded").equals("true")) && ((mTools.getParamValue("HeaderButtonSectionName").equals(sectionId)) || (mTools.getParamValue("HeaderButtonSectionName").equals("")))) {

            // The spell checker include is emitted before the buttons, and only when the save
            // value bIncludeSpellChecker is "true".
            if (mTools.getSaveValue("bIncludeSpellChecker").equals("true")) {
                mAuto.emitIncludeStreamReference("SpellCheckerScriptInclude", null, "null", "Rule-HTML-Fragment", null);
            }

            // The script copies the HEADER_BUTTON_HTML element's markup into this cell unless a
            // modal dialog is open, and swallows any script error.
            mTools.appendString("<td id='HeaderButtonIconsTDId'>"
                    + "<script>try {var gHeaderButtonHTML=document.getElementById(\"HEADER_BUTTON_HTML\");if(!pega.u.d.bModalDialogOpen){document.getElementById('HeaderButtonIconsTDId').innerHTML = gHeaderButtonHTML.innerHTML;}} catch(e) {}</script></td>"
                    + "<td><input type=\"hidden\" id=\"HeaderButtonSectionIndicator\" value=\"" + sectionId + "\" /></td>");
            mTools.putParamValue("headerButtonsAdded", "true");
        } else {
            mTools.appendString("<td></td>");
        }

        mTools.appendString("</tr></table></td>");

    }
    
    private void generateUIInspectorSpan(String pyElementType) {
        // Nothing is written unless inspect mode or functional testing is on; "start" opens a span
        // carrying the inspector data and "end" closes it, so begin and end calls must be paired.
        if (mAuto.isInspectMode() || mAuto.isFunctionalTestingEnabled()) {
            if ("start".equalsIgnoreCase(pyElementType)) {
                 mTools.appendString("<span class=\"inspector-span\" " + getInspectorData(null) + ">");
            } else if ("end".equalsIgnoreCase(pyElementType)) {
                 mTools.appendString("</span>");
            }
        }
    }

    @Override
    public void beginUIInspectorSpan() {
        generateUIInspectorSpan("start");
    }

    @Override
    public void endUIInspectorSpan() {
        generateUIInspectorSpan("end");
    }

    @Override
    public void beginLayoutWrapperTable(String outerContainerStyle, String floatClass, String prefix, String sectionID, boolean upgradeHeader, boolean bLoadDeferred, boolean bUseJSPSyntax) {

    	   // upgradeHeader switches between a table and a div, both with id EXPAND-OUTERFRAME.
    	   if(!upgradeHeader)
    		   	mTools.appendString("<table " + outerContainerStyle + " cellspacing='0' cellpadding='0' id='EXPAND-OUTERFRAME' ");
    	   else
    		   	mTools.appendString("<div class='layout layout-outline layout-outline"+prefix+""+floatClass+"' id='EXPAND-OUTERFRAME' ");

            // A deferred load using JSP syntax carries the saved expand parameter and, when
            // expandRL is "true", the index; a deferred load without JSP syntax adds no
            // attributes.
            if (bLoadDeferred) {
                if (bUseJSPSyntax) {
                    mTools.appendString(" PARAM_NAME='");
                    mTools.appendString(mTools.getSaveValue("expandParam") + "'");
                    if (mTools.getParamValue("expandRL").equals("true")) {
                        mTools.appendString(" INDEX='");
                        mTools.appendParamCSF("index");
                        mTools.appendString("'");
                    }
                }
            } else {
                // A non-deferred load rebuilds the name from the section id, e.g. section "S1"
                // with index "2" gives PARAM_NAME="EXPANDEDS12".
                mTools.appendString(" PARAM_NAME=\"EXPANDED" + sectionID);
                mTools.appendString(mTools.getParamValueCSF("index"));
                mTools.appendString("\"");
            }

            mTools.appendString(">");

            // In table mode the row and cell stay open for the layout content;
            // endLayoutWrapperTable closes them.
            if(!upgradeHeader){
           	     mTools.appendString("<tr>");
                 mTools.appendString("<td>");
           }
    }

    @Override
    public void endLayoutWrapperTable(boolean upgradeHeader) {

    	// Must be called with the same upgradeHeader value as beginLayoutWrapperTable, or the
    	// closing tags will not match what was opened.
    	if(!upgradeHeader){
    		 mTools.appendString("</td>");
             mTools.appendString("</tr>");
             mTools.appendString("</table>");
    	}
    	else
    		mTools.appendString("\n\t\t\t</div>");
    }

}
