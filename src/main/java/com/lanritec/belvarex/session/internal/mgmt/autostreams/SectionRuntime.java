/*
 * Renders a section rule either as a templated UI component tree or as raw HTML, chosen per call
 * by the auto-stream's UI component runtime. beginSection opens a section and endSection closes
 * it. In templating mode the section's component is pushed on sectionStack, its unique ID on
 * sectionUniqueIdStack and its stream hash into sectionsInProgress; otherwise an opening div is
 * written that endSection later closes. Gadget includes wrap this: preGadgetInclude sets up a
 * per-gadget myParamPage, includeGadget begins the section, and endGadget runs postGadgetInclude
 * to restore the outer parameter page before ending it. Many request parameters are read once and
 * then blanked so nested sections do not inherit them.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ICellRuntime;
import com.lanritec.belvarex.priv.runtime.IControlRuntime;
import com.lanritec.belvarex.priv.runtime.ILayoutRuntime;
import com.lanritec.belvarex.priv.runtime.ISectionRuntime;
import com.lanritec.belvarex.priv.runtime.ui.ISectionNode;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json.GadgetUIComponent;

import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Section-level runtime that shares mTools and mAuto with a lazily built LayoutRuntime, and gets
 * its cell and control helpers from that layout. It keeps one stack of open sections per instance,
 * so begin and end calls must nest.
 */
public class SectionRuntime extends AutoStreamRuleRuntime implements ISectionRuntime
{
    private static final String   VERSION = ModuleVersion.register("$Id: SectionRuntime.java 203710 2016-07-15 09:31:06Z jdoe $");
    /**
     * Cached from getLayout().getCell() on first use and cleared by clean().
     */
    private CellRuntime   mCell = null;
    /**
     * Created on first getLayout() call; every later cell or control lookup goes through this same
     * instance.
     */
    private LayoutRuntime mLayout = null;
	/**
	 * Cached from getLayout().getControl() on first use and cleared by clean().
	 */
	private ControlRuntime mControl = null;
	/**
	 * Open components, innermost on top. beginSection pushes real section components in templating
	 * mode, and includeGadget pushes GadgetUIComponent markers in harness-templatized mode.
	 * endSection and abortComponent pop them.
	 */
	private Deque<IUIComponent> sectionStack = new LinkedList<IUIComponent>();
	/**
	 * Unique IDs of open templated sections only, kept in step with the non-gadget entries of
	 * sectionStack. It is pushed in beginSection and popped in endSection or abortComponent, and
	 * getSectionUniqueId reads its top.
	 */
	private Deque<String> sectionUniqueIdStack = new LinkedList<String>();
	//Maintains a collection of all the sections that are currently under processing,
	//used to detect a section that is included again while it is still being processed.
	private Set<String> sectionsInProgress = new HashSet<String>();
    /**
     * Used only to log failures when a design-mode section parameter page cannot be parsed.
     */
    protected static final LogHelper oLog = new LogHelper(SectionRuntime.class);

    /**
     * Every style getter below picks its write or read variant from mTools.hasInputEnabled(), so
     * the result follows the input state at the moment of the call.
     */
    @Override
    public String getLabelStyle()
    {
        if(mTools.hasInputEnabled())
            return "dataLabelWrite";
        else
            return "dataLabelRead";
    }

    @Override
    public String getLabelForStyle()
    {
        if(mTools.hasInputEnabled())
            return "dataLabelForWrite";
        else
            return "dataLabelForRead";
    }

    @Override
    public String getValueStyle()
    {
        if(mTools.hasInputEnabled())
            return "dataValueWrite";
        else
            return "dataValueRead";
    }

    @Override
    public String getSeparatorStyle()
    {
        if(mTools.hasInputEnabled())
            return "dataSeparatorWrite";
        else
            return "dataSeparatorRead";
    }
    
    @Override
    public String getRepeatStyle()
    {
        if(mTools.hasInputEnabled())
            return "repeatReadWrite";
        else
            return "repeatReadOnly";    
    }
    
    @Override
    public String getRepeatPageStyle()
    {
        if(mTools.hasInputEnabled())
            return "repeatPageReadWrite";
        else
            return "repeatPageReadOnly";    
    } 
    
    @Override
    public String getCustomStyle(boolean isCellRO, String readOnlyWhen, String roClassName, String rwClassName)
    {
    	// Goes through getCell(), which may build the layout and cell helpers on first use.
    	return getCell().getCustomStyle(isCellRO, readOnlyWhen, roClassName, rwClassName);
    }
    
    @Override
    public void includeExpressions()
    {
    	ClipboardPage threadPage = this.mTools.getThread().getThreadPage();
    	// The configure-expressions stream is appended only when the thread page exists, its
    	// pzEnableExpCal value is exactly "true", and no expression targets are set yet. getString
    	// is called directly on the page, so a missing value must come back as a non-null string.
    	if( (threadPage != null) && (threadPage.getString("pzEnableExpCal").equals("true"))  && ( this.mTools.getExpressionTargets() == null ) )
     	{
     		StringMap keys = new HashStringMap();
     		keys.putString("pxObjClass", "Rule-HTML-Fragment");
     		keys.putString("pyStreamName", "Harness-ConfigureExpressions");
     		this.mTools.appendStream(keys);
     	}
    }
    
    @Override
    public String getDynamicAttributes()
    {
        // Builds the attribute text for the raw-HTML section div. It starts with a space, and each
        // attribute is written as name='value' plus a trailing space so it can be appended
        // straight after other attributes.
        StringBuilder buf = new StringBuilder();
        buf.append(" pyclassname='").append((String) mTools.getStreamProperties().get("pyClassName")).append("' ");
        buf.append("readonly='");
        if(!mTools.hasInputEnabled()) 
            buf.append("true' ");
        else
            buf.append("false' ");
        // section_base_ref already holds complete attribute text (the metadata variant strips
        // NAME='BASE_REF' BASE_REF=' from it), so it is appended without quoting.
        buf.append(mTools.getParamValue("section_base_ref"));
        
        // Reset section_base_ref once it has been read, so that the next
        // call to get this parameter does not return any value.
            
        mTools.putParamValue("section_base_ref", "");
                
        buf.append(" expandRL='").append(StringUtils.crossScriptingFilter(mTools.getParamValue("expandRL"))).append("' ");
        // INDEX is written only when expandRL is exactly "true"; any other value, including empty,
        // omits it.
        if("true".equals(mTools.getParamValue("expandRL")))
            buf.append("INDEX='").append(StringUtils.crossScriptingFilter(mTools.getParamValue("index"))).append("' ");
        buf.append("uniqueID='").append(mTools.getSaveValue("sectionUniqueID")).append("' ");
        String offlineSectionClassKey = mTools.getSaveValue("offlineSectionClassKey");
        // The data-offline-classkey attribute is added only when a class key was saved for this
        // section.
        if (!("".equals(offlineSectionClassKey))) {
            buf.append(" data-offline-classkey='").append(offlineSectionClassKey).append("' ");
        }
        //Below check verifies if the uicomponent status is in template mode then append the relative path of ui component file.
        if(mAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'A') {
            buf.append(mAuto.getUIComponentRuntime().getComponentRelativePath());
        }
        if(!"".equals(mTools.getParamValue("newSectionID")))
        {
            buf.append("outerGadget='").append(StringUtils.crossScriptingFilter(mTools.getParamValue("newSectionID"))).append("' ");
        }
        String paramhash = mTools.getParamValue("pyParamHash");
        // A non-blank parameter hash is emitted once and then blanked, so only the first section
        // reading it gets data-param-hash.
        if(!StringUtils.isBlank(paramhash))
        {
            buf.append("data-param-hash='").append(StringUtils.crossScriptingFilter(paramhash)).append("' ");
            mTools.putParamValue("pyParamHash", "");
        }
        String sectionActionString = mTools.getParamValue("section_actions_string");
        // Section actions are also one-shot: they are appended as raw attribute text and then
        // cleared.
        if (sectionActionString != null && !"".equals(sectionActionString)) {
        	buf.append(" ").append(sectionActionString).append(" ");
        	mTools.putParamValue("section_actions_string", "");
        }
        String sectionParamsList = mTools.getParamValue("section_params");
        // Unlike the values above, section_params is not cleared here, so later calls on the same
        // parameter page emit it again.
        if (sectionParamsList != null && !"".equals(sectionParamsList)) {
        	buf.append(" data-params=").append(sectionParamsList).append(" ");
        }
        return buf.toString();
    }
    
    /**
     * To add DynamicAttributes to metadata page if the uicomponent status is in template mode.
     */
    public void getDynamicAttributes(IUIComponentMetadata metadataPage, List<String> ctPropRefs)
    {
    	// Metadata counterpart of getDynamicAttributes(): it stores the same values as named
    	// metadata entries instead of HTML text. beginSection calls it in templating mode.
    	metadataPage.putString(UIComponentConstants.PYCUSTOMCLASS.getNormalizedName(), (String) mTools.getStreamProperties().get("pyClassName"));
		metadataPage.putString(UIComponentConstants.PXREADONLY.getNormalizedName(), (!mTools.hasInputEnabled())? "true": "false");
        String baseRef = mTools.getParamValue("section_base_ref");
        // Turns the attribute text into a bare reference. For example, "NAME='BASE_REF'
        // BASE_REF='Pg.X' " loses its prefix to become "Pg.X' ", loses its quotes to become "Pg.X
        // ", and trims to "Pg.X".
        baseRef = baseRef.replace("NAME='BASE_REF' BASE_REF='", "").replace("'", "").trim();        
    	metadataPage.putString(UIComponentConstants.BASEREF.getNormalizedName(), baseRef);
       // The parameter is removed outright so the next section on this parameter page does not
       // pick it up.
       mTools.getParameterPage().remove("section_base_ref");
           
    	metadataPage.putString(UIComponentConstants.EXPANDRL.getNormalizedName(), StringUtils.crossScriptingFilter(mTools.getParamValue("expandRL")));
		// As in the HTML variant, INDEX is stored only when expandRL is exactly "true".
		if("true".equals(mTools.getParamValue("expandRL")))
            metadataPage.putString(UIComponentConstants.INDEX.getNormalizedName(), StringUtils.crossScriptingFilter(mTools.getParamValue("index")));
		metadataPage.putString(UIComponentConstants.UNIQUEID.getNormalizedName(),  mTools.getSaveValue("sectionUniqueID"));
		String offlineSectionClassKey = mTools.getSaveValue("offlineSectionClassKey");
		if (!("".equals(offlineSectionClassKey))) {
			metadataPage.putString(UIComponentConstants.DATAOFFLINECLASSKEY.getNormalizedName(), offlineSectionClassKey);
		}
        String paramhash = mTools.getParamValue("pyParamHash");
        // The parameter hash is consumed once, the same way the HTML variant consumes it.
        if(!StringUtils.isBlank(paramhash))
        {
        	metadataPage.putString(UIComponentConstants.DATAPARAMHASH.getNormalizedName(), paramhash);
            mTools.putParamValue("pyParamHash", "");
        }
	}

    /**
     * Checks if one of the gadget params contained by this exist in data- memory, if so deletes the older param value
     * @param pyGadgets
     */
    @Override
    public void deleteOldAdvParams(ClipboardProperty pyGadgets) {
        // Entries are removed straight from the pyGadgets page through its live key set.
        ClipboardPage pg_Gadgets = pyGadgets.getPageValue();
        Set subscriptsKey = pg_Gadgets.keySet();
        // SectionIDList is a colon-separated list of entries such as "Sec1|G2|Pg", and each entry
        // is tested as a substring of every gadget key.
        String oldcontainerIDList = mTools.getParamValue("SectionIDList");
        if(!oldcontainerIDList.equals("")) {
            StringTokenizer st = new StringTokenizer(oldcontainerIDList,":");
            while(st.hasMoreTokens()) {
                String eachtoken = st.nextToken();
                Iterator iter_subscripts = subscriptsKey.iterator();
                while(iter_subscripts.hasNext()) {
                    String Key = (String)iter_subscripts.next();
                    // Matching is by substring, so token "S|1" also removes key "S|12". An empty
                    // SectionIDList removes nothing.
                    if(Key.indexOf(eachtoken) > -1)
                        pg_Gadgets.remove(Key);
                }
            }
        }
    }

    @Override
    public ILayoutRuntime getLayout()
    {
        if(mLayout == null) {
            // Stream tools are set before the auto runtime, so the layout has its tools as soon as
            // it exists.
            mLayout = new LayoutRuntime(); mLayout.setStreamTools(mTools);
            mLayout.setAutoRuntime(mAuto);
        }
        return mLayout;
    }

    @Override
    public ICellRuntime getCell()
    {
        if(mCell == null) {
            // Cast to CellRuntime because the layout returns the interface type; the result is
            // cached until clean().
            mCell = (CellRuntime)getLayout().getCell();
        }
        return mCell;
    }
    
    @Override
    public IControlRuntime getControl()
    {
        if(this.mControl == null)
        {
        	this.mControl = (ControlRuntime)getLayout().getControl();
        }
        return this.mControl;
    }
    
    public void clean()
    {
        // Drops every reference and cleans the layout. After this, getters rebuild helpers with
        // whatever mTools and mAuto are set next.
        mTools = null; mAuto = null;
        if(mLayout != null) {
            mLayout.clean(); mLayout = null;
        }
        mCell = null; mControl = null;
    }

    @Override
    public void setStreamTools(StreamBuilderTools tools)
    {
        mTools = tools;
        // Keeps the layout on the same tools as this section; if no layout exists yet, getLayout()
        // hands it the current mTools when it creates it.
        if(mLayout != null)
            mLayout.setStreamTools(mTools);
    }

    @Override
    public String getInspectorData()
    {
        // Fixed rule type "Rule-HTML-Section" with the current rule and class names. The subtype
        // variant below differs only in passing subType.
        return mAuto.getInpectorDataIfEnabled("Section", null, null, mAuto.getRuleName(), "Rule-HTML-Section", mAuto.getClassName());
    }
    
    @Override
    public String getInspectorData(String subType)
    {
        return mAuto.getInpectorDataIfEnabled("Section", subType, null, mAuto.getRuleName(), "Rule-HTML-Section", mAuto.getClassName());
    }
    
    private String getDataUIMetaValue() {
        // Builds single-quoted inspector metadata. For rule "S1" and handle "H" the result is
        // {'type':'Section','ruleName':'S1','insKey':'H'}.
        StringBuilder metaDataSb = new StringBuilder();
        metaDataSb.append("{'type':'Section','ruleName':'");
        metaDataSb.append(mAuto.getRuleName());
        metaDataSb.append("','insKey':'"); metaDataSb.append(mAuto.getHandle());
        metaDataSb.append("'}");
        return metaDataSb.toString();
    }

    @Override
    public void beginSection(String sectionName, int versionNumber, String objClass)
    {
        // Uses the default inspector metadata built from the current rule name and handle.
        beginSection(sectionName, versionNumber, objClass, getDataUIMetaValue());
    }

    @Override
    public void beginSection(String sectionName, int versionNumber, String objClass, String uiInspectorMetaValue)
    {
        // Templating path: builds a metadata page and opens a component instead of writing HTML,
        // and endSection must later pop what is pushed here.
        if(mAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {
            boolean isParentNT = mAuto.getUIComponentRuntime().isParentNonTemplate();
            String instanceId = null;
            IUIComponent sc = mAuto.getUIComponent(IUIComponent.ComponentType.SECTION);
            // The advanced-param flag set by includeGadget is consumed here and blanked so nested
            // sections do not inherit it.
            String isAdvancedParamSection = mTools.getParamValue("isAdvancedParamSection");
            if("true".equals(isAdvancedParamSection)) {
                sc.setAdvancedParamSection(true);
                mTools.putParamValue("isAdvancedParamSection", "");
            }       
            // Pushed before the metadata is filled in, so the component is on top while the rest
            // of beginSection runs.
            sectionStack.push(sc);
            IUIComponentMetadata metadataPage = mAuto.getUIComponentRuntime().createMetadata();
            // Inspector data is stored only in inspect mode or functional-testing mode.
            if(mAuto.isInspectMode()|| mAuto.isFunctionalTestingEnabled()) {
                metadataPage.putString(UIComponentConstants.PYINSPECTORDATA.getNormalizedName(), uiInspectorMetaValue);
            }
            if("true".equals(isAdvancedParamSection))
            {
            	metadataPage.putString(UIComponentConstants.ISADVPARAMSECTION.getNormalizedName(), "true");
            }
            String RWClasses = mTools.getParamValueCSF("RWClasses");
            if (!"".equals(RWClasses)) {
            	metadataPage.putString(UIComponentConstants.RWCLASSES.getNormalizedName(), RWClasses);
            }
            String pyHasActionClass = StringUtils.crossScriptingFilter(mTools.getParamValue("classForAction"));
            if(!"".equals(pyHasActionClass)) {
                metadataPage.putString(UIComponentConstants.HASACTIONCLASS.getNormalizedName(), pyHasActionClass);
            }
            // A saved instanceId is used once and then cleared. Without one, a section under a
            // non-template parent gets a fresh unique time-based ID, and any other section has
            // none.
            if(mAuto.getUIComponentRuntime().getRuntimeContextTree().getSaveValue("instanceId") != null) {
                instanceId = mAuto.getUIComponentRuntime().getRuntimeContextTree().getSaveValue("instanceId");
                metadataPage.putString("pyInstanceID",instanceId);
                mAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("instanceId", null);
            } else if(isParentNT) {
                instanceId = String.valueOf(mTools.getDateTimeUtils().currentTimeUnique());
                metadataPage.putString("pyInstanceID",instanceId);
                mAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("instanceId", null);
            }
            metadataPage.putString(UIComponentConstants.SECTIONNAME.getNormalizedName(), sectionName);
            metadataPage.putString(UIComponentConstants.VERSION.getNormalizedName(), Integer.toString(versionNumber));
            metadataPage.putString(UIComponentConstants.OBJCLASS.getNormalizedName(), objClass);
            // Fills the shared attributes and consumes section_base_ref and pyParamHash, so this
            // must run after the values above are read from the same parameters.
            getDynamicAttributes(metadataPage,null);
            String uniqueStreamHash = mAuto.getUIComponentRuntime().getRuntimeContextTree().getSaveValue("pxUniqueStreamHash");
            // Only sections with a stream hash become atomic and enter the context tree and
            // sectionsInProgress; a blank hash skips all of this.
            if(!(StringUtils.isBlank(uniqueStreamHash))) {
                sc.markAsAtomic();
                // Hash collisions get a nanoTime suffix so each open section has its own key.
                // Offline re-renders of an already processed hash are only renamed, while a hash
                // still in progress is also flagged as circular. For example, "h1" included inside
                // "h1" becomes "h1_<nanos>" and isCircularReferenced() then returns true.
                if (mAuto.getUIComponentRuntime().getRuntimeContextTree().isProcessed(uniqueStreamHash) && mAuto.isOffline()) {
					uniqueStreamHash = uniqueStreamHash + "_" + System.nanoTime();
				}
                //Circular dependency: the same section is already being processed.
                else if (sectionsInProgress.contains(uniqueStreamHash)) {
                	uniqueStreamHash = uniqueStreamHash + "_" + System.nanoTime();
					sc.markAsCircularReference();
				}  				
				// Removed again in endSection or abortComponent using the component's stored
				// unique hash, which includes any suffix added above.
				sectionsInProgress.add(uniqueStreamHash);
                sc.setUniqueHash(uniqueStreamHash);
                String contextHash;
                // Read before the context tree's beginSection below, so this is the node of the
                // include that brought the section in.
                ISectionNode node = mAuto.getUIComponentRuntime().getRuntimeContextTree().getCurrentSectionNode();
                if(node != null) {
                    if(!StringUtils.isBlank((String)node.getSectionIncludeInfo().get("pyExpressionId"))) {
                        metadataPage.putString(UIComponentConstants.EXPRID.getNormalizedName(), (String)node.getSectionIncludeInfo().get("pyExpressionId"));
                    }
                    contextHash = node.getContextHash();
                    sc.setSectionContextHash(contextHash);
                }
                String isNonTemplateStream = mAuto.getUIComponentRuntime().getRuntimeContextTree().getSaveValue("pxIsNonTemplateStream");
                String isCircumstanced = mAuto.getUIComponentRuntime().getRuntimeContextTree().getSaveValue("pxIsCircumstanced");
                // The node is marked non-auto when either the non-template-stream flag or the
                // circumstanced flag is "true". abortComponent relies on this mark to decide
                // whether to pop.
                mAuto.getUIComponentRuntime().getRuntimeContextTree().beginSection(sectionName, uniqueStreamHash, "true".equals(isNonTemplateStream) || "true".equals(isCircumstanced), instanceId);
                // These one-shot context values are cleared so nested sections compute their own.
                mAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxUniqueStreamHash", null);
                mAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxIsNonTemplateStream", null);
                mAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("pxIsCircumstanced", null);
            }
            // Pushed even when the hash was blank, which keeps this stack aligned with the
            // sectionStack entries that endSection pops.
            sectionUniqueIdStack.push(metadataPage.getString("uniqueID"));
            sc.beginComponent("pxSection", metadataPage);
        } else {
            // Raw-HTML path: writes an opening div that stays open until endSection writes the
            // matching "</div>".
            mTools.appendString("<div ");
        	String RWClasses = mTools.getParamValueCSF("RWClasses");
        	String hasActionClass = StringUtils.crossScriptingFilter(mTools.getParamValue("classForAction"));
        	String pyInlineStyleSec = StringUtils.crossScriptingFilter(mTools.getParamValue("pyInlineStyleSec"));
        	mTools.appendString(mAuto.getDataUIMetaAttribute(uiInspectorMetaValue));
        	mTools.appendString(" class='sectionDivStyle");        	
        	mTools.appendString(" ");
        	mTools.appendString(hasActionClass+" ");
        	mTools.appendString(RWClasses);
        	mTools.appendString("' style='");
        	mTools.appendString(pyInlineStyleSec);
        	mTools.appendString("' id='RULE_KEY' node_type='MAIN_RULE' node_name='");
        	mTools.appendString(sectionName);
        	mTools.appendString("' data-node-id='");
        	mTools.appendString(sectionName);
        	mTools.appendString("' version='");
        	mTools.appendString(Integer.toString(versionNumber));
        	mTools.appendString("' objclass='");
        	mTools.appendString(objClass);
        	mTools.appendString("' ");
        	// Must come after the fixed attributes; it also consumes the one-shot parameters it
        	// reads.
        	mTools.appendString(getDynamicAttributes());
        	String usingPageParams = mTools.getParamValue("decParamList"); //Passing Page Parameters as data attributes
    	    // Declared page parameters become data attributes, and both parameters are blanked
    	    // afterwards so an inner section does not repeat them.
    	    if (!"".equals(usingPageParams)) {
    	    	mTools.appendString("\n\t\t\t data-declare-params=\"");
    	    	mTools.appendString(StringUtils.crossScriptingFilter(usingPageParams));
    	    	mTools.appendString("\"");
        		String sectionPageNameBase = mTools.getParamValue("sectionPageNameBase");
            	if (!"".equals(sectionPageNameBase)) {
            		mTools.appendString("\n\t\t\t\t data-declarepage=\"");
            		mTools.appendString(StringUtils.crossScriptingFilter(sectionPageNameBase));
            		mTools.appendString("\"");
            	}
            	mTools.putParamValue("sectionPageNameBase", "");
            	mTools.putParamValue("decParamList", "");
            }
        	mTools.appendString(">");
        }
        // Runs in both modes, so every begun section registers the reload query strings.
        registerDefaultActions();
    }

    @Override
    public void endSection()
    {
        // With an empty stack, or a top entry that is not a templated section while templating is
        // off, only the closing div is written.
        if (!sectionStack.isEmpty()) {
			IUIComponent comp = sectionStack.peek();
			// A gadget marker pushed by includeGadget is popped, then control falls through to
			// close the div that preGadgetInclude opened.
			if (comp instanceof GadgetUIComponent) {
				sectionStack.pop();
			} else if(mAuto.getUIComponentRuntime().isTemplatingUIEnabled()) {
                // If setPostValueURL is set, an encrypted ReloadCell action URL for this section's
                // name is added to the metadata before the component is closed.
                if (!StringUtils.isBlank(mTools.getParamValue("setPostValueURL")) && comp.getMetadata() != null) {
                    String encryptedPostValueURL = "pzuiactionzzz=" + mTools.getPRCrypto().encryptURLActionString(mTools.getPublicAPI(), "Thread", "pyActivity=ReloadCell&StreamName="+ comp.getMetadata().getString(UIComponentConstants.SECTIONNAME.getNormalizedName()));
                    comp.getMetadata().put(UIComponentConstants.SECPOSTVALUEURL.getNormalizedName(), encryptedPostValueURL);
                }
                // Both stacks are popped together, then the component is ended and the context
                // tree section is closed. The early return skips the HTML closing tag.
                sectionUniqueIdStack.pop();
                comp = sectionStack.pop();
                comp.endComponent();
				mAuto.getUIComponentRuntime().getRuntimeContextTree().endSection();
				sectionsInProgress.remove(comp.getUniqueHash());
				return;
            }
		}
		mTools.appendString("</div>");
    }

    @Override
    public void endGadget()
    {
    	// Restores the outer myParamPage and newSectionID before the section ends, so the
    	// enclosing section sees its own parameters again.
    	postGadgetInclude();
    	endSection();
    }

    @Override
    public void abortComponent()
    {
        // Gadget markers are simply popped, and nothing happens when the stack is empty.
        if (!sectionStack.isEmpty() && sectionStack.peek() instanceof GadgetUIComponent) {
            sectionStack.pop();
        } else if (!sectionStack.isEmpty() && mAuto.getUIComponentRuntime().isTemplatingUIEnabled())
        {
        	ISectionNode secNode = mAuto.getUIComponentRuntime().getRuntimeContextTree().getCurrentSectionNode();
        	// The hash is released first, so a later include of the same section is not flagged as
        	// circular.
        	sectionsInProgress.remove(sectionStack.peek().getUniqueHash());
        	// A non-auto node's component is aborted but left on the stack.
        	if (secNode != null && secNode.isSectionNonAuto())
			{
        		sectionStack.peek().abortComponent();
			}
        	else
        	{
        		// An aborted advanced param section still needs its gadget include cleanup.
        		if (sectionStack.peek().isAdvancedParamSection()) {
        			// An aborted advanced-param section still gets its gadget include cleanup.
        			postGadgetInclude();
        		}
				// Otherwise both stacks are popped, matching what beginSection pushed.
				sectionUniqueIdStack.pop();
				sectionStack.pop().abortComponent();
			}
        }
    }

    /**
	 * Returns the UsingPage name for a target page
	 * 
	 * @param usingPage
	 * @param pg_usingPage
	 * @return 
	 */
    @Override
    public String getUsingPageName(String usingPage, ClipboardPage pg_usingPage)
    {
    	// Adds nothing to the inherited lookup.
    	return super.getUsingPageName(usingPage, pg_usingPage);
    }

    /**
    * Include a gadget section (or RL section)
    * @param sectionParamPageClass target page class
    * @param paramxml xml paramsPage as an XML string
    * @param pyHTMLVersion
    */
   @Override
   public void includeGadget(String sectionParamPageClass,String paramxml,Integer pyHTMLVersion)
   {
       // Uses the default inspector metadata for the current rule.
       includeGadget(sectionParamPageClass, paramxml, pyHTMLVersion, getDataUIMetaValue());
   }
    
    
   @Override
   public void includeGadget(String sectionParamPageClass,String paramxml,Integer pyHTMLVersion, String uiInspectorMetaValue)
   {
       try{
           // In design mode the passed XML is loaded into a fresh myParamPage of the target class
           // before the include logic runs.
           if("true".equals(mTools.getProperty("pxRequestor.pyPegaDesignMode").getStringValue())) {
               ClipboardPage pyDefaultParams = mTools.createPage(sectionParamPageClass, "myParamPage");
               pyDefaultParams.adoptXMLForm(paramxml);
           }
           String sectionName = mAuto.getRuleName();
           // preGadgetInclude reads sectionName, so it must be set before that call.
           mTools.getParameterPage().putParamValue("sectionName", sectionName);
           preGadgetInclude();
           // With status 'Y' the gadget becomes a templated advanced-param section through
           // beginSection, and preGadgetInclude has written no HTML.
           if(mAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y') {
               mTools.getParameterPage().putParamValue("isAdvancedParamSection", "true");
               beginSection(sectionName, pyHTMLVersion, "Rule-HTML-Section", uiInspectorMetaValue);
           }
           else {
               if (mAuto.getUIComponentRuntime().isHarnessTemplatized()) {
                   // The marker lets endSection pop it and still write the closing div.
                   sectionStack.push(new GadgetUIComponent());
                   mAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue("instanceId", null);
            }
            // Completes the div tag that preGadgetInclude left open (it writes no '>'), so these
            // appends must follow that call directly.
            mTools.appendString(" version='");
            mTools.appendString(Integer.toString(pyHTMLVersion));
            mTools.appendString("' objclass='");
            mTools.appendString("Rule-HTML-Section");
            mTools.appendString("' pyclassname='");
            mTools.appendString(mAuto.getClassName());
            mTools.appendString("' insHandle='");
            mTools.appendString(mAuto.getHandle());
            mTools.appendString("' ");
            mTools.appendString(" expandRL='");
            mTools.appendString(mTools.getParamValueCSF("expandRL"));
            mTools.appendString("' ");
            if("true".equals(mTools.getParamValue("expandRL"))) {
                mTools.appendString(" INDEX='");
                mTools.appendString(mTools.getParamValueCSF("index"));
                mTools.appendString("' ");
            } else {
                mTools.appendString(" ");
            }
            mTools.appendString(" uniqueID='");
            mTools.appendString(mTools.getSaveValue("sectionUniqueID"));
            mTools.appendString("' ");
            mTools.appendString(mAuto.getDataUIMetaAttribute(uiInspectorMetaValue));
            mTools.appendString(">");
            // Offline rendering switches templating status back to 'Y' once this raw gadget markup
            // is written.
            if(mAuto.isOffline()) {
                mAuto.getUIComponentRuntime().resetTemplatingUIStatus('Y');
            }
           }
       }catch(InvalidStreamError e){
           // A stream error is rethrown unchecked with the rule name; the message is concatenated
           // without a separator.
           throw new PRRuntimeException("Gadget '"+mAuto.getRuleName()+"' inclusion error"+e.getMessage()); 
       }
   }

    @Override
    public void preGadgetInclude()
    {
        // In design mode a non-empty pySectionParamPage is parsed into a new myParamPage. Parse
        // errors are only logged, and the include goes on.
        if("true".equals(mTools.getString("pxRequestor.pyPegaDesignMode"))) {
            String pySectionParamPage = mTools.getParamValue("pySectionParamPage");
        
            if(!"".equals(pySectionParamPage)) {
                ClipboardPage pyDefaultParams = mTools.createPage("", "myParamPage");
                try {
                    pyDefaultParams.adoptXMLForm(pySectionParamPage);
                }catch(Exception e) {
                    oLog.error(e);
                }
            }   
        }
        String mySectionName = StringUtils.crossScriptingFilter(mTools.getParamValue("sectionName"));
        String tempGadgetID = "";
        String currentUsingPage = StringUtils.crossScriptingFilter(mTools.getParamValue("UsingPage"));
        String oldContainedSectionIDList = mTools.getParamValue("SectionIDList");
        tempGadgetID = StringUtils.crossScriptingFilter(mTools.getParamValue("newSectionID"));
        // With no explicit newSectionID, the gadget ID is looked up in SectionIDList. Entries are
        // "section|id" or "section|id|usingPage", and later matches override earlier ones.
        if("".equals(tempGadgetID) && !"".equals(oldContainedSectionIDList)) {
            StringTokenizer st = new StringTokenizer(oldContainedSectionIDList,":");
            while(st.hasMoreTokens()) {
                String eachtoken = st.nextToken();
                StringTokenizer stpipe = new StringTokenizer(eachtoken,"|");
                String secName = "";
                String oldid = "";
                String usingPage = "";
                // countTokens shrinks as tokens are read, so a three-part entry fully consumed
                // here does not also match the two-part check below.
                if (stpipe.countTokens() == 3) {
                    secName = stpipe.nextToken();
                    oldid = stpipe.nextToken();
                    usingPage = stpipe.nextToken();
                }
                if (stpipe.countTokens() == 2) {
                    secName = stpipe.nextToken();
                    oldid = stpipe.nextToken();
                }
                if(secName.equals(mySectionName)) {
                    // For example, with SectionIDList "Sec1|G1:Sec1|G2|Pg", sectionName Sec1 and
                    // UsingPage "Pg", the first entry has an empty using page and is skipped,
                    // while the second sets the ID to G2. With UsingPage empty, the last matching
                    // entry wins.
                    if("".equals(currentUsingPage) || (!"".equals(currentUsingPage) && currentUsingPage.equals(usingPage))) {
                        tempGadgetID = oldid;
                    }
                }
            }
        }

        // A known gadget ID makes the harness document the owner of a new myParamPage.
        if(!"".equals(tempGadgetID)) {
            ClipboardPage pyDocuments = mTools.findPage("pyDocuments", false);
            ClipboardProperty pyDocument = pyDocuments.getProperty("pyDocument");
            String harnessID = mTools.getParamValue("pzHarnessID"); 
            if (!"".equals(harnessID)) {
                ClipboardProperty myDocProp = pyDocument.getPropertyValue(harnessID);
                ClipboardProperty pyGadgets = myDocProp.getProperty("pyGadgets");
                // An empty document for this harness is added to pyDocument before its gadgets are
                // read.
                if(myDocProp.isEmpty()) {
                    pyDocument.add(harnessID, pyGadgets);
                }
                
                ClipboardPage myGadgetPage = pyGadgets.getPageValue(tempGadgetID);
                String className = myGadgetPage != null ? myGadgetPage.getString("pxObjClass") : "";
                ClipboardPage myParamPage = mTools.findPage("myParamPage");
                // For nested gadgets we need to save individual myparampages in docpage stack
                if(myParamPage != null) {
                    ClipboardPage pyDocumentPg = myDocProp.getPageValue();
                    Stack paramPageStack = (Stack) pyDocumentPg.getObject("paramPageStack");
                    if(paramPageStack == null) {
                        paramPageStack = new Stack();
                        pyDocumentPg.putObject("paramPageStack", paramPageStack);
                    }
                    ClipboardPage tempParamPage = mTools.createPage(className, "");
                    tempParamPage.putAll(myParamPage);
                    paramPageStack.push(tempParamPage);
                }
                // Replaces myParamPage with a page of the gadget's class, filled from the stored
                // gadget page when it exists, or empty otherwise.
                myParamPage =  mTools.createPage(className, "myParamPage");
                if(myGadgetPage != null) {
                    myParamPage.putAll(myGadgetPage,(byte)1);
                }
            }
        }
        // Outside status 'Y' this opens the gadget div without closing the tag; includeGadget
        // writes the rest of the attributes and the '>'.
        if(mAuto.getUIComponentRuntime().getTemplatingUIStatus() != 'Y') {
            mTools.appendString("<input type='hidden' id='PEGAGADGET'/><div id='RULE_KEY'"+mTools.getParamValue("section_base_ref")+" node_type='MAIN_RULE' node_name='"+mySectionName+"' containedSectionID='"+tempGadgetID+"' isAdvParamSection='true' outerGadget='"+StringUtils.crossScriptingFilter(mTools.getParamValue("newSectionID"))+"'");
            mTools.putParamValue("section_base_ref", "");
        }
    }

    /*
     *  Post gadget include method to manage stack of myparampages
     */
    @Override
    public void postGadgetInclude()
    {
        // Blanked first, and set again below only when an outer param page is restored.
        mTools.putParamValue("newSectionID", ""); // reset the parameter
        ClipboardPage myParamPage = mTools.findPage("myParamPage");
        ClipboardPage pyDocuments = mTools.findPage("pyDocuments");
        if(pyDocuments != null && myParamPage != null) {
            ClipboardProperty pyDocument = pyDocuments.getIfPresent("pyDocument");
            String harnessID = mTools.getParamValue("pzHarnessID"); 
            if (!"".equals(harnessID)) {
                ClipboardProperty myDocProp = pyDocument.getPropertyValue(harnessID);
                ClipboardPage myDocPage = myDocProp.getPageValue();
                Stack paramPageStack = (Stack) myDocPage.getObject("paramPageStack");
                // Pops the saved outer myParamPage, restores newSectionID from its pxSubscript,
                // and renames it back into place. With nothing saved, or no harness ID, the
                // current myParamPage is removed instead.
                if(paramPageStack != null && !paramPageStack.empty()) {
                    myParamPage = (ClipboardPage) paramPageStack.pop();
                    mTools.putParamValue("newSectionID", myParamPage.getString("pxSubscript"));
                    myParamPage.rename("myParamPage");
                }
                else {
                    myParamPage.removeFromClipboard();
                }
            } else myParamPage.removeFromClipboard();
        }
    }

    /**
     * Registers three reload query strings under the thread's name: section reload, cell reload
     * and target lookup. beginSection calls this on every section.
     */
    public void registerDefaultActions() 
    {
        //Register the query strings of the default section reload actions
        IPRThread prThread = (IPRThread) this.mTools.getThread();
        
        Map<String, String> config = new HashMap<String, String>();
        config.put("pyActivity","ReloadSection");
        prThread.registerQueryString(prThread.getName(),config);
        
        config = new HashMap<String, String>();
        config.put("pyActivity","pzRunActionWrapper");
        config.put("pzActivity","pzReloadCells");
        config.put("pySubAction","runAct");                
        prThread.registerQueryString(prThread.getName(),config);
        
        config = new HashMap<String, String>();
        config.put("pyActivity","pzRunActionWrapper");
        config.put("pzActivity","GetTargets");
        config.put("pySubAction","runAct");
        prThread.registerQueryString(prThread.getName(),config);
    }
    
    @Override
    public String getSectionUniqueId() {
    	// The innermost templated section's ID is used first; outside templated sections the saved
    	// sectionUniqueID is returned.
    	if(sectionUniqueIdStack != null && !sectionUniqueIdStack.isEmpty()) {
    		return sectionUniqueIdStack.peek();
    	}
    	return this.mTools.getSaveValue("sectionUniqueID");
    }
    
    /**
	 * Check if current component is circular referenced or not.
	 * 
	 * @return true - If current component is circular referenced.
	 * @return false - otherwise
	 */
	@Override
	public boolean isCircularReferenced() {
		// Reports the flag beginSection set when it found the hash already in progress, checked on
		// the top component only. An empty stack gives false.
		boolean result = false;
		if (!sectionStack.isEmpty()) {
			IUIComponent comp = sectionStack.peek();
			result = comp.isCircularReference();
		}
		return result;
	}

}
