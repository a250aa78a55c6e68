/*
 * Writes the outer markup of a harness page into a StreamBuilderToolKit stream. That markup covers
 * the harness DIV, the content DIV, and the main form with its hidden inputs, plus the portal
 * screen-layout regions, skip links and the change tracker's data element. Each begin method asks
 * the UI component runtime of the IAutoStreamRuntime whether templating is on, and then either
 * appends literal HTML or opens an IUIComponent that it keeps in a field. The matching end method
 * closes whichever of the two was opened, so begin and end calls must pair on one instance. Portal
 * methods read the entry for the current portal name in Declare_pyDisplay.pyDisplay, while the
 * tracker is made or reused in initHarnessTracker and written out and dropped in
 * includeChangeTrackerContent. State shared across calls includes the JSR flag set by
 * beginHarnessDIV, the held components, the tracker and the recorded AJAXTrackID.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IHarnessUIBuilder;
import com.lanritec.belvarex.priv.runtime.IStreamChangeTracker;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Targeted for Autostreams, this is an implementation of {@link IHarnessUIBuilder}.
 * <p>
 * It renders the harness, form and portal chrome markup, either as plain markup or through UI components
 * when templating is enabled, and sets up the harness change tracker.
 */
public class HarnessUIBuilder implements IHarnessUIBuilder {
	/**
	 * Registers this file's Id string with ModuleVersion when the class is loaded.
	 */
	private static final String				VERSION				= ModuleVersion
																		.register("$Id: HarnessUIBuilder.java 207622 2016-08-11 07:14:44Z builduser $");
	/**
	 * Shared logger; setTarget writes any caught exception's stack trace to it.
	 */
	protected static final LogHelper		oLog				= new LogHelper(
																		HarnessUIBuilder.class);
	/**
	 * Used both as the root parameter that is read and as the thread-page property that
	 * setMashupProperty writes.
	 */
	private final String					ISWEBMASHUP			= "isWebMashup";
	/**
	 * Compared with AJAXTrackID, portal and thread names and target values to tell whether a value
	 * was given at all.
	 */
	private final String					EMPTY_STRING		= "";
	/**
	 * Parameter holding the harness ID, which is passed to the change tracker only when a new one
	 * is created.
	 */
	private final String					HID					= "pzHarnessID";
	/**
	 * Parameter name for the window target; popup is the only value of it that this class acts on.
	 */
	private final String					TARGET				= "target";
	private final String					POPUP				= "popup";
	/**
	 * Tracker for the harness being rendered. It is null until initHarnessTracker creates or
	 * reuses one, and null again once includeChangeTrackerContent writes it out. While it is set,
	 * initHarnessTracker returns at once.
	 */
	private IStreamChangeTracker			tracker				= null;
	/**
	 * Components opened by the templated paths of beginHarnessDIV, beginForm and
	 * beginHarnessContent. The matching end method ends a held component, or writes a plain
	 * closing tag when the field is null.
	 */
	private IUIComponent					harnessDivComponent	= null;
	private IUIComponent					formComponent		= null;
	private IUIComponent					harnessContComponent	= null;
	/**
	 * Cache for isTemplatingEnabled: the runtime is asked once and the answer is kept for the life
	 * of the instance.
	 */
	private boolean							isTemplateStatusSet	= false;
	private boolean							isTemplateEnabled	= false;
	/**
	 * Set only on the non-templated path of beginHarnessDIV, from the metadata's JSR flag;
	 * otherwise it keeps its earlier value, false at first. beginHarnessContent and beginForm read
	 * it, so beginHarnessDIV must run first for them to see the current value.
	 */
	private boolean							isJSRCompliant		= false;

	/**
	 * AJAXTrackID found by initHarnessTracker. An empty value means the tracker was created for
	 * this harness, and only then does includeChangeTrackerContent write its values out.
	 */
	private String							recAjaxTrackID      = "";

	//initialize the harness implementation with stream toolkit
	private com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit	tools;
	/**
	 * Runtime that supplies UI components, sections, change trackers and device checks. It is
	 * derived from tools, so both must be kept in step (see setTools and setAutoStream).
	 */
	private com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime pzAuto;

	/**
	 * Takes the toolkit from the public API of the IPRThread held in ThreadContainer. It then gets
	 * the runtime by casting that toolkit to PegaStreamAPI, so the toolkit must also implement
	 * that interface.
	 */
	public HarnessUIBuilder() {
		this.tools = getTools();
		this.pzAuto = ((PegaStreamAPI) this.tools).getAutoStreamRuntime();
	}

	/**
	 * Lets a caller pass the toolkit and runtime directly instead of reading them from the current
	 * thread.
	 */
	protected HarnessUIBuilder(StreamBuilderToolKit aTools,
			IAutoStreamRuntime aAutoStreamRuntime) {
		this.tools = aTools;
		this.pzAuto = aAutoStreamRuntime;
	}
	

	
	/**
	 * Does nothing; no output is written for a generic begin or end call, only for the dedicated
	 * begin and end methods below.
	 */
	@Override
   public void begin(IUIComponentMetadata metadata) {
	      
   }
	
	@Override
   public void end(IUIComponentMetadata metadata) {
      
   }
	
	/**
	 * Asks the UI component runtime whether templating UI is enabled; the answer is cached after the first call.
	 * 
	 * @returns true if templating has to be used and false if not.
	 * 
	 */
   @Override
   public boolean isTemplatingEnabled() {
      // The first call asks the runtime and records that it asked. Later calls return the stored
      // answer even if the runtime's status has since changed, for example through
      // forceTemplateStatus in setTemplatingStatus.
      if (!isTemplateStatusSet) {
         isTemplateEnabled = this.pzAuto.getUIComponentRuntime().isTemplatingUIEnabled();
         isTemplateStatusSet = true;
      }

      return isTemplateEnabled;
   }

	/**
	 * Creates the HTML rendered to define the DIV that holds the rest of the entire harness' HTML output.
	 */
   @Override
   public void beginHarnessDIV(IUIComponentMetadata metadata) {

      // nothing is rendered without metadata
      if(metadata == null)
         return;
      
      // A root parameter isRemoteCase with the exact text true adds the thread_name attribute and
      // the pega_scripts block carrying the form action URL. Any other value, including empty,
      // omits both.
      boolean isRemoteCase = "true".equals(this.tools.getRootParamValue("isRemoteCase"));

      // The runtime is asked afresh here rather than through the cached isTemplatingEnabled, so a
      // status forced after that cache was filled still takes effect.
      if (this.pzAuto.getUIComponentRuntime().isTemplatingUIEnabled() == false) {
         StringBuffer markup = new StringBuffer();

         // define the standard markup
         markup.append("<div id='PEGA_HARNESS' ");
         // insert dataattributes
         markup.append(metadata.getString(UIComponentConstants.PYINSPECTORDATA.getNormalizedName()));

         // Each attribute value is copied as is from the metadata under the constant's normalized
         // name and wrapped in single quotes.
         markup.append(" verison='").append(metadata.getString(UIComponentConstants.PYHTMLVERSION.getNormalizedName())).append("'");

         markup.append(" node_type='MAIN_RULE'");

         markup.append(" node_name='").append(metadata.getString(UIComponentConstants.PYSTREAMNAME.getNormalizedName())).append("'");

         markup.append(" objclass='Rule-HTML-Harness'");

         markup.append(" classname='").append(metadata.getString(UIComponentConstants.PYCLASSNAME.getNormalizedName())).append("'");

         markup.append(" inshandle='").append(metadata.getString(UIComponentConstants.PYINSHANDLE.getNormalizedName())).append("'");

         markup.append(" style='").append(metadata.getString(UIComponentConstants.PYINLINESTYLE.getNormalizedName())).append("'");
 
         markup.append(" data-primary-page-class='").append(metadata.getString(UIComponentConstants.PYPRIMARYPAGECLASS.getNormalizedName())).append("'");
      
         if (isRemoteCase) {
            markup.append(" thread_name='").append(metadata.getString(UIComponentConstants.THREADNAME.getNormalizedName())).append("'");
         }
         // Kept on the instance because beginHarnessContent and beginForm choose their markup from
         // it later.
         this.isJSRCompliant = "true".equals(metadata.getString(UIComponentConstants.PYJSRCOMPLIANT.getNormalizedName()));
         String escapedClassStringForHeader;
         if(this.isJSRCompliant){
            // The browser class string comes from a library function resolved by name and called
            // reflectively with the runtime. It is placed before the metadata's CSS class, so
            // browser string B and CSS class C give class='B C'.
            escapedClassStringForHeader = (String) LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetBrowserClassString--(IAutoStreamRuntime)",
                  new Object[] { this.pzAuto });
            markup.append(" class='").append(escapedClassStringForHeader +" "+ metadata.getString(UIComponentConstants.PYCSSCLASS.getNormalizedName())).append("'");
         }
         else{
            markup.append(" class='").append(metadata.getString(UIComponentConstants.PYCSSCLASS.getNormalizedName())).append("'");
         }   
       
         // Ends only the opening tag; the DIV stays open until endHarnessDIV writes its closing
         // tag.
         markup.append(">");

         if (isRemoteCase) {
            // This hidden script block sits inside the harness DIV. It sets pega.u.d.url to the
            // long form of the action URL, which carries no pyActivity query part.
            markup.append("<div id=\"pega_scripts\"  style=\"display:none\">");
            markup.append("pega.u.d.url = '").append(getFormActionURL("long")).append("';");
            markup.append("</div>");
         }

         // The opening markup is built completely in the buffer and appended in one call.
         this.tools.appendString(markup.toString());
      }

      // use UI components when templating is in use
      else {

         // pega-scripts - only add it in a remote case
         if (isRemoteCase) {
            // In templated mode the script block is written before the harness component begins,
            // rather than after an already opened DIV as on the plain path.
            this.tools.appendString("<div id=\"pega_scripts\"  style=\"display:none\">");
            this.tools.appendString("pega.u.d.url = '" + getFormActionURL("long") + "';");
            this.tools.appendString("</div>");
         }

         // create the component
         this.harnessDivComponent = this.pzAuto.getUIComponent();

         // add a dependent JS file
         this.harnessDivComponent.addDependentScripts("pzpega_ui_template_harness.js");


         // begin the component
         this.harnessDivComponent.beginComponent("Harness", metadata);

      

      }
   }

   /**
    * Opens the HARNESS_CONTENT container. This is either a DIV whose class depends on the JSR flag
    * from beginHarnessDIV, or a container component held for endHarnessContent. Nothing happens
    * without metadata.
    */
   @Override
   public void beginHarnessContent(IUIComponentMetadata metadata) {
      // nothing is rendered without metadata
      if(metadata == null)
         return;
      

      // The work-area style is trimmed and given one leading space so it can follow the base class
      // name. For example, '  wide ' becomes ' wide' and yields class="harnessContent wide". A
      // value that is all blank is appended unchanged.
      String workAreaContentDivStyle = metadata.getString(UIComponentConstants.WACONTDIVSTYLE.getNormalizedName());
      if(!workAreaContentDivStyle.trim().isEmpty()){
         workAreaContentDivStyle = " "+ workAreaContentDivStyle.trim();
      } 
      if(!this.pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()){
         this.tools.appendString("<div id=\"HARNESS_CONTENT\" class=\"");
         // wpsPortletBack replaces harnessContent only when beginHarnessDIV found the harness JSR
         // compliant.
         this.tools.appendString((isJSRCompliant) ? "wpsPortletBack" : "harnessContent");
         this.tools.appendString(workAreaContentDivStyle);
         this.tools.appendString("\">");
      }
      else{
         // On the templated path the style computed above is not used. The container component
         // receives the metadata and is held until endHarnessContent.
         this.harnessContComponent = pzAuto.getUIComponent(IUIComponent.ComponentType.CONTAINER);
         this.harnessContComponent.addDependentScripts("pzpega_ui_template_harnesscontent.js");         
         this.harnessContComponent.beginComponent("pxHarnessContent", metadata);
      }         
   }

   @Override
   public void endHarnessContent(IUIComponentMetadata metadata) {
      // A null component means the plain DIV path ran, so a closing tag is written. Otherwise the
      // component is ended and released, so a later harness on this instance starts clean.
      if (this.harnessContComponent == null) {
         this.tools.appendString("</div>");
      } else {
         this.harnessContComponent.endComponent();
         this.harnessContComponent = null;
      }
   }

   /**
    * Writes the main form's opening markup with its hidden inputs, the modal dialog shell and the
    * dirty-check confirmation, or the matching components when templating is on. Nothing happens
    * without metadata or when the RenderSingle parameter is non-empty.
    */
   @Override
   public void beginForm(IUIComponentMetadata metadata) {

      // nothing is rendered without metadata
      if(metadata == null)
         return;
      

      // Only an empty RenderSingle parameter renders the form; any other value skips both the
      // plain and the templated output.
      if ("".equals(this.tools.getParamValue("RenderSingle"))) {
         if (this.pzAuto.getUIComponentRuntime().isTemplatingUIEnabled() == false) {
            StringBuffer markup = new StringBuffer();
            // The form opening has three variants, tried in order. A framed harness posts to its
            // action URL with target _parent. Otherwise, a JSR-compliant harness whose step page
            // passes the IsPortalUser when rule posts to a <PORTLETURL> placeholder. Every other
            // harness posts to the metadata action URL and adds a pyCustomErrorSection field.
            if("true".equals(metadata.getString(UIComponentConstants.PYHASFRAME.getNormalizedName()))){
               markup.append("<form autocomplete=\"off\" method=\"post\" name =\"main\" action=\"").append(metadata.getString(UIComponentConstants.PYFROMACTIONURL.getNormalizedName()))
                     .append("\" target=\"_parent\">");
            }else if (this.isJSRCompliant && evaluateWhenRule("IsPortalUser")) {
               // The action is written as the literal <PORTLETURL> text. The hidden fields that
               // follow carry the activity, the primary page name, the transaction ID from
               // pxClientExchange and the thread's HTML frame.
               markup.append("<form autocomplete=\"off\" method=\"post\" name =\"main\" action=\"").append("<PORTLETURL>").append("\">");
               markup.append("<input type=\"hidden\" name=\"pyActivity\" value=\"Show-Harness\" />");
               markup.append("<input type=\"hidden\" name=\"pzPrimaryPageName\" value=\"").append(this.tools.getPrimaryPage().getName()).append("\" />");
               markup.append("<input type=\"hidden\" name=\"pzTransactionID\" value=\"")
                     .append(this.tools.getThread().getRequestorPage().getString("pxClientExchange")).append("\" />");
               markup.append("<input type=\"hidden\" name=\"pzFormFrame\" value=\"").append(this.tools.getThread().getThreadPage().getString("pyHTMLFrame")).append("\" />");
            }
            else{
               markup.append("<form autocomplete=\"off\" method=\"post\" name =\"main\" action=\"").append(metadata.getString(UIComponentConstants.PYFROMACTIONURL.getNormalizedName())).append("\" >");
               markup.append("<input type=\"hidden\" id=\"pyCustomErrorSection\"  value=\"").append(metadata.getString(UIComponentConstants.PYCUSTOMERRORSECTION.getNormalizedName())).append("\" />");
            }
            // From here on the hidden inputs are written for all three form variants alike.
            markup.append("<input type=\"hidden\" id=\"pzHarnessID\" value=\"").append(metadata.getString(UIComponentConstants.PZHARNESSID.getNormalizedName())).append("\" />");
            markup.append("<input type=\"hidden\" name=\"Purpose\" value=\"").append(metadata.getString(UIComponentConstants.PYSTREAMNAME.getNormalizedName())).append("\" />");
            markup.append("<input type=\"hidden\" id=\"ReadOnly\" name=\"ReadOnly\" value=\"").append(metadata.getString(UIComponentConstants.PXREADONLY.getNormalizedName())).append("\" />");
            // provide the HarnessPurpose
            markup.append("<input type=\"hidden\" id=\"HarnessPurpose\" name=\"HarnessPurpose\" value=\"").append(metadata.getString(UIComponentConstants.PYSTREAMNAME.getNormalizedName()))
                  .append("\" />");
            // for portals
            markup.append("<input type=\"hidden\" name=\"FolderKey\" value=\"").append(metadata.getString(UIComponentConstants.FOLDERKEY.getNormalizedName())).append("\" />");
            // Parameter to capture input enabling/disabling at harness render
            // time
            markup.append("<input type=\"hidden\" name=\"InputEnabled\" value=\"").append(metadata.getString(UIComponentConstants.INPUTENABLED.getNormalizedName())).append("\" />");

            // CSRF token of the form
            markup.append("<input type=\"hidden\" id=\"pzCTkn\" name=\"pzCTkn\" value=\"").append(metadata.getString(UIComponentConstants.XCSRFTOKEN.getNormalizedName())).append("\" />");

            // browser fingerprint
            markup.append("<input type=\"hidden\" id=\"pzBFP\" name=\"pzBFP\" value=\"").append(((PegaAPI)this.tools).getBrowserFingerprint()).append("\" />");

            // add a pyFormPost only for those harness that define one
            if (metadata.getString(UIComponentConstants.PYFORMPOST.getNormalizedName()) != null) {
               // Unlike the other inputs, the metadata value becomes the field's name and its
               // value is left empty. The input is skipped when the metadata returns null for
               // PYFORMPOST.
               markup.append("<input type=\"hidden\" id=\"pyFormPost\" name=\"").append(metadata.getString(UIComponentConstants.PYFORMPOST.getNormalizedName())).append("\" value=\"\" />");
            }
            
            // Geolocation tracking: the requestor's latitude and longitude are posted with the form as hidden inputs
            if("true".equals(metadata.getString(UIComponentConstants.PYISGEOLOCTRACKINGENABLED.getNormalizedName()))){
               // The metadata supplies the field names, and the requestor page's pyLatitude and
               // pyLongitude supply the values. Both inputs are added only when the tracking flag
               // is the exact text true.
               markup.append("<input type=\"hidden\" id=\"pxRequestorPyLatitude\" name=\"").append(metadata.getString(UIComponentConstants.PYLATITUDE.getNormalizedName())).append("\" value=\""+this.tools.getRequestor().getRequestorPage().getString("pyLatitude") + "\" />");
               markup.append("<input type=\"hidden\" id=\"pxRequestorPyLongitude\" name=\"").append(metadata.getString(UIComponentConstants.PYLONGITUDE.getNormalizedName())).append("\" value=\""+this.tools.getRequestor().getRequestorPage().getString("pyLongitude") + "\" />");
            }
            
            // pySpecialtyComponentData hidden input on the harness, named after the component data
            if (metadata.getString(UIComponentConstants.PYCOMPONENTDATA.getNormalizedName()) != null) {
               // Same pattern as pyFormPost: the component data becomes the field name and the
               // value stays empty.
               markup.append("<input type=\"hidden\" id=\"pySpecialtyComponentData\" name=\"").append(metadata.getString(UIComponentConstants.PYCOMPONENTDATA.getNormalizedName())).append("\" value=\"\" />");
               
            }
            // Only a target of popup adds a hidden target input; any other target value is ignored
            // here.
            String strTarget = metadata.getString(UIComponentConstants.TARGET.getNormalizedName());
            if (StringUtils.isNotBlank(strTarget) && POPUP.equals(strTarget)) {
               markup.append("<input type=\"hidden\" id=\"target\" name=\"target").append("\" value=\"").append(POPUP).append("\" />");
            }
            
            // Standards mode is reported by a library function resolved by name. Its result is
            // cast and unboxed, so the function must return a non-null Boolean.
            boolean isStandardsMode = (Boolean) LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness","pzInStandardsMode--()",new Object[] {});
            
            if(isStandardsMode){
               // Standards mode gets a nested overlay holding an alignment table, a cell, a dialog
               // wrapper and an empty modalContent DIV. Otherwise a hidden modaldialog DIV is
               // written, with corner b elements, a body and a footer.
               markup.append("<div class=\"modal-overlay\" id=\"modalOverlay\">");
               markup.append("<div class=\"modal-align-table\">");
               markup.append("<div class=\"modal-align-cell\">");
               markup.append("<div class=\"modal-wrapper\" id=\"modalWrapper\" role=\"dialog\" aria-labelledby=\"modaldialog_hd_title\">");
               markup.append("<div class=\"modal-content\" id=\"modalContent\">");
               markup.append("</div>");
               markup.append("</div>");
               markup.append("</div>");
               markup.append("</div>");
               markup.append("</div>");
            }else{
               markup.append("<div style=\"display:none\" id=\"modaldialog\" role=\"dialog\" aria-labelledby=\"modaldialog_hd_title\"><b class=\"b1\" id=\"mCurve\"></b><b class=\"b2\" id=\"mCurve\"></b><b class=\"b3\" id=\"mCurve\"></b><b class=\"b4\" id=\"mCurve\"></b><div class=\"bd\" id=\"modaldialog_bd\" style=\"overflow-x:auto;padding:0px\"></div><div class=\"ft footer\" id=\"modaldialog_ft\" style=\"height:10px\"></div><b class=\"b4b\" id=\"mCurve\"></b><b class=\"b3b\" id=\"mCurve\"></b><b class=\"b2b\" id=\"mCurve\"></b><b class=\"b1b\" id=\"mCurve\"></b></div>");
            }

            // The dirty-confirm DIV is opened in the buffer and the buffer is flushed. The
            // pyDirtyCheckConfirm section stream is then appended, and the DIV is closed, so the
            // section lands inside the hidden DIV. Reordering these calls would place it outside.
            markup.append("<div id=\"dirty-confirm-div\" style=\"display: none;\">");
            
            // inserts the stream pyDirtyCheckConfirm into the hidden dirty-confirm-div
            this.tools.appendString(markup.toString());
            this.tools.appendString(this.pzAuto.getSection().getSectionStream("pyDirtyCheckConfirm", "", false, ""));
            
            this.tools.appendString("</div>");

         }

         // begin a use of the UI component
         else {
            // create the component
            this.formComponent = this.pzAuto.getUIComponent();

            // add a dependent JS file
            this.formComponent.addDependentScripts("pzpega_ui_template_form.js");

            // begin the component
            this.formComponent.beginComponent("Form", metadata);

            
            // a dirty check confirm component is produced along with the form
            IUIComponent dirtycheck = this.pzAuto.getUIComponent();
            
            // add dependent script
            dirtycheck.addDependentScripts("pzpega_ui_template_dirtycheckconfirm.js");

            // The dirty-check component begins with fresh metadata from the runtime and ends as
            // soon as its section is loaded. The form component, by contrast, stays open until
            // endForm.
            dirtycheck.beginComponent("pyDirtyCheckConfirm", this.pzAuto.getUIComponentRuntime().createMetadata()); 
            {
               Map<String, Object> secIncInfo = new HashMap<>();
               secIncInfo.put("readOnly", false);
               // Loads the DirtyCheckSection section under the pyDirtyCheckConfirm name into the
               // runtime context tree, with readOnly false, while the dirty-check component is
               // open.
               this.pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadSection("DirtyCheckSection", "pyDirtyCheckConfirm", secIncInfo);
            }
            dirtycheck.endComponent();
            // end the component
         }
      }
   }

   /**
    * Closes what beginHarnessDIV opened: a plain closing tag when no component is held, or else
    * the held component is ended. The field is cleared in both cases.
    */
   @Override
   public void endHarnessDIV(IUIComponentMetadata aMetadata) {
      if (this.harnessDivComponent == null) {
         this.tools.appendString("</div>");
      } else
         this.harnessDivComponent.endComponent();
      this.harnessDivComponent = null;

   }

   /**
    * Closes the main form opened by beginForm. On the plain path it first writes a hidden DIV
    * holding a text input with tabindex -1, then the closing form tag. On the templated path the
    * form component is ended and released.
    */
   @Override
   public void endForm(IUIComponentMetadata aMetadata)
   {
      if (this.formComponent == null) {
         this.tools.appendString("<div style=\"display:none;\">" + "<input type=\"text\" tabindex=\"-1\" />" + "</div>");
         this.tools.appendString("</form>");
      } else {
         this.formComponent.endComponent();
         this.formComponent = null;
      }
   }

   /**
    * Marks the thread page as a web mashup when the root parameter isWebMashup is true.
    */
   @Override
   public void setMashupProperty() {
      // Only the exact text true on the root frame sets the flag. Nothing is written otherwise, so
      // any earlier value on the thread page stays.
      if ("true".equals(this.tools.getRootParamValue(ISWEBMASHUP))) {
         this.tools.getThread().getThreadPage().putString(ISWEBMASHUP, "true");
      }
   }

   /**
    * Handles the definition of the skip links.
    */
   @Override
   public void includeSkipLinks() {
      // A true skipPortalChrome suppresses the skip links before any portal lookup is made.
      boolean skipPortalChrome = this.tools.getParamAsBoolean('S', "skipPortalChrome");
      if (skipPortalChrome) {
         return;
      }

      boolean portalLaunch = this.tools.getParamAsBoolean('S', "portalLaunch");
      boolean sdmSelfLaunch = isSDM();

      // Skip links are written for a portal launch, or for a portal whose display mode makes isSDM
      // true. The section is rendered with true as the third argument of getSectionStream.
      if (sdmSelfLaunch || portalLaunch) {
         this.tools.appendString(this.pzAuto.getSection().getSectionStream("pySkipLinksToTarget", "", true, ""));
      }
   }

   /**
    * Handles the definition of the harness tracker.
    * 
    * 1. Reuse the tracker of an existing AJAXTrackID if one is given.
    * 2. Otherwise create a tracker; on a portal launch it consumes proxy tracks.
    * 3. Note the portal thread (or current thread) name on the tracker.
    * 4. Track the client exchange, client frame, document key and document title values.
    * 5. Place the tracker ID in the AJAXTrackID parameter
    */
   @Override
   public void initHarnessTracker() {
      // if one already exists, don't re-initialize
      if (tracker != null) {
         // A tracker already held makes this call a no-op, so repeated calls within one render
         // keep the same tracker.
         return;
      }
      // if there is no primary page - return
      if (this.tools.getPrimaryPage() == null) {
         // No primary page means no tracker; the document key and title tracked below are read
         // from that page.
         return;
      }

      // Skipping portal chrome also skips tracker setup; includeChangeTrackerContent applies the
      // same check.
      if ("true".equals(this.tools.getParamValue("skipPortalChrome"))) {
         return;
      }

      // The current frame's AJAXTrackID wins, and a blank one falls back to the root frame's. For
      // example, an empty current value and a root value T1 give T1.
      String ajaxTrackID = this.tools.getParamValue("AJAXTrackID");
      if (StringUtils.isBlank(ajaxTrackID)) {
         ajaxTrackID = this.tools.getRootParamValue("AJAXTrackID");
      }
      // Remembered so includeChangeTrackerContent can tell a reused tracker from one created here.
      recAjaxTrackID = ajaxTrackID;
      if (!EMPTY_STRING.equals(ajaxTrackID)) {
         // On the reuse path the tracker is looked up by ID, its own ID is written back to the
         // parameter, and setup stops. The portal thread name and tracked values stay as the
         // existing tracker has them.
         tracker = this.pzAuto.getChangeTracker(ajaxTrackID);
         this.tools.putParamValue("AJAXTrackID", tracker.getID());
         return;
      }
      // A new tracker is keyed by the empty track ID, the primary page name and the pzHarnessID
      // parameter; the steps below configure it.
      tracker = this.pzAuto.getChangeTracker(ajaxTrackID, this.tools.getPrimaryPage().getName(), this.tools.getParamValue(HID));
     
      // a portal launch consumes proxy tracks
      if (this.tools.getParamValue("portalLaunch").equalsIgnoreCase("true")) {
         tracker.setConsumesProxyTracks(true);
      } else {
         tracker.setConsumesProxyTracks(false);
      }

      // The portal thread name comes from the portalThreadName parameter. When that parameter is
      // empty, it comes from pyActionInfo.pyPortalThreadName if that page exists.
      String portalThreadName = this.tools.getParamValue("portalThreadName");
      String threadName = this.tools.getThread().getName();
      
      //load portal thread name from pyActionInfo page 
      ClipboardPage actionInfoPage = this.tools.findPage("pyActionInfo", true);
      if(null != actionInfoPage){
         String portalNameFromActionInfoPage = actionInfoPage.getString("pyPortalThreadName");
         if("".equals(portalThreadName)){
            portalThreadName = portalNameFromActionInfoPage;
         }
      }

      // When a portal thread name was found, it is set only for a harness that is neither a popup
      // nor offline. A popup or offline harness then gets no name at all, not the current
      // thread's. The current thread's name is used only when no portal thread name was found.
      if (!EMPTY_STRING.equals(portalThreadName)) {
         if (!isPopupWindow() && !this.pzAuto.isOffline()) {
            tracker.setPortalThreadName(portalThreadName);
         }
      } else if (!EMPTY_STRING.equals(threadName)) {
         tracker.setPortalThreadName(threadName);
      }
      tracker.enablePathCompression();
      // The tracker records changes to four values: client exchange and client frame on pxThread,
      // and document key and document title on the primary page.
      tracker.trackValueChanges(this.tools.getProperty("pxThread.pxClientExchange"), -1L);
      tracker.trackValueChanges(this.tools.getProperty("pxThread.pxClientFrame"), -1L);
      tracker.trackValueChanges(this.tools.getProperty(this.tools.getPrimaryPage().getName() + ".pzDocumentKey"),-1L);
      tracker.trackValueChanges(this.tools.getProperty(this.tools.getPrimaryPage().getName() + ".pyDocumentTitle"),-1L);
      // Publishes the new tracker's ID in AJAXTrackID for the rest of the render.
      this.tools.putParamValue("AJAXTrackID", tracker.getID());
   }

   /**
    * When the current target parameter is empty, copies a popup target from the parameter page of
    * the frame after the stack root into the current parameters.
    */
   @Override
   public void setTarget() {
      String strTarget = this.tools.getParamValue(TARGET);
      try {
         if ("".equals(strTarget)) {
            // Any exception while walking the stack, such as a missing next frame, is caught
            // below. It is logged with its stack trace and swallowed, so rendering goes on.
            PRStackFrame stackFrame = this.tools.getStackFrame().getRootOfStack().getNext();
            StringMap stackFrameParamPage = stackFrame.getParameterPage();
            if (stackFrameParamPage != null) {
               // A null from the frame's page keeps the current empty value, and only popup is
               // then copied. For example, a frame target of popup sets target=popup, while a
               // frame target of _blank changes nothing.
               strTarget = stackFrameParamPage.getString(TARGET) != null ? stackFrameParamPage.getString(TARGET) : strTarget;
               if (!EMPTY_STRING.equals(strTarget) && POPUP.equals(strTarget)) {
                  this.tools.putParamValue(TARGET, strTarget);
               }
            }
         }
      } catch (Exception e) {
         oLog.error("Exception in executing StackFrame in GenerateHarnessHTML : " + StackTrace.getStackTrace(e));
      }
   }

   /**
    * Evaluates the named when rule against the class of the current step page.
    */
   @Override
   public boolean evaluateWhenRule(String whenRule) {
      return evaluateWhenRule(whenRule, null /* use the step page's class */);
   }

   /**
    * Builds the rule key from the Rule-Obj-When class, the applies-to class and the rule name,
    * then asks the toolkit to evaluate it. A null class falls back to the step page's class.
    */
   private boolean evaluateWhenRule(String whenRule, String whenClass) {
      StringMap keys = new HashStringMap();

      if (whenClass == null) {
         whenClass = this.tools.getStepPage().getClassName();
      }
      keys.putString("pxObjClass", "Rule-Obj-When");
      keys.putString("pyClassName", whenClass);
      keys.putString("pyBlockName", whenRule); // setup the pyBlockName
      return this.tools.evaluateWhen(keys);
   }  


   /**
    * Classify the user's browser to get class name for <body> tag
    * 
    * @return classString String
    */

   @Override
   public String getClassStringForHeader() {
      // escaped class string for the header
      String escapedClassStringForHeader = (String) LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_harness", "pzGetBrowserClassString--(IAutoStreamRuntime)",
            new Object[] { this.pzAuto });
      // Device suffixes are appended in a fixed order, each with a leading space. For example,
      // browser string B on an Android phone yields 'B android phone'.
      if (this.pzAuto.isIOS()) {
         escapedClassStringForHeader += " iOS";
      }
      if (this.pzAuto.isAndroid()) {
         escapedClassStringForHeader += " android";
      }

      if (this.pzAuto.isMSMobile()) {
         escapedClassStringForHeader += " microsoft";
      }

      if (this.pzAuto.isMobilePhone()) {
         escapedClassStringForHeader += " phone";
      }

      if (this.pzAuto.isTablet()) {
         escapedClassStringForHeader += " tablet";
      }
      if (this.pzAuto.isMSMobile()) {
         escapedClassStringForHeader += " pega-hybrid";
      }

      return escapedClassStringForHeader;
   }

   /**
    * Reads the toolkit from whichever thread ThreadContainer holds at the moment of the call.
    */
   private StreamBuilderToolKit getTools()
   {
      return (StreamBuilderToolKit) ((IPRThread) ThreadContainer.get()).getPublicAPI();
   }

   /**
    * Determines the window title to use from the primary page, localizes it if requested and, when a work ID
    * is appended, pushes the title into the associate requestor.
    */
   @Override
   public String getTitle(String aTitle, boolean bLocalize) {

      // Title precedence runs in this order: a non-empty pyElementName, then a non-empty
      // pyWindowTitle, then the class label plus the work ID when pyID is set, and last the
      // caller's aTitle. Values read from the page pass through crossScriptingFilter; aTitle is
      // used as given.
      String windowTitle = "";
      String workID = "";

      if (!this.tools.getPrimaryPage().getString("pyElementName").isEmpty()) {
         windowTitle = StringUtils.crossScriptingFilter(this.tools.getPrimaryPage().getString("pyElementName"));
      } else if (this.tools.getPrimaryPage().getString("pyWindowTitle").isEmpty()) {
         if (!this.tools.getPrimaryPage().getString("pyID").isEmpty()) {
            // The pyLabel defined for the page's pxObjClass becomes the title. pyID is held apart
            // so that it is added after localization and is not itself localized.
            windowTitle = StringUtils.crossScriptingFilter(this.tools.getDictionary().fromDefinition(this.tools.getPrimaryPage().getString("pxObjClass"), "pyLabel"));
            workID = StringUtils.crossScriptingFilter(this.tools.getPrimaryPage().getString("pyID"));
         } else
            windowTitle = aTitle;
      } else
         windowTitle = StringUtils.crossScriptingFilter(this.tools.getPrimaryPage().getString("pyWindowTitle"));

      // if we're supposed to localize, do so for what we've got
      if (bLocalize)
         windowTitle = this.tools.getLocalizedTextForString(".pyCaption", windowTitle);

      // The work ID is joined with a space after localization, so a label of Request and a pyID of
      // W-12 give 'Request W-12'. Only this case updates the associate requestor.
      if (workID.isEmpty() == false) {
         windowTitle = windowTitle + " " + workID;
         // put pxRequestor.pxWorkLabel into associate requestor
         populateTitleIntoAssociateRequestor(windowTitle);
      }

      return windowTitle;

   }

   /**
    * 
    * 1. Check to see if the Requestor is an Association Requestor
    * 2. if it is, check that its main requestor thread name is the current thread's name
    * 3. if they match, put the title into pxRequestor.pxWorkLabel
    *
    * @param windowTitle
    */
   private void populateTitleIntoAssociateRequestor(String windowTitle) {
      // The requestor is cast to IPRRequestor to ask about associate status. The label is written
      // only when the main requestor thread's name equals the current thread's name and a
      // pxRequestor page exists.
      IPRRequestor requestor = (IPRRequestor) this.tools.getRequestor();
      ClipboardPage pxRequestorPage = this.tools.findPage("pxRequestor", true);
      if (requestor.isAssociateRequestor() && requestor.getMainRequestorThreadName().equals(this.tools.getThread().getName())) {
         if (null != pxRequestorPage) {
            pxRequestorPage.putString(".pxWorkLabel", windowTitle);
         }
      }

   }

   /**
    * Returns the value of the given parameter from the parameter page of the stack frame next to the
    * root of the stack, or "" if that frame has no parameter page.
    */
   @Override
   public String getParameterFromRootStackFrame(String propRef) {
      // Defaults to empty when the frame after the root has no parameter page; otherwise it is
      // whatever that page's getString returns for propRef.
      String value = "";

      PRStackFrame stackFrame = this.tools.getStackFrame().getRootOfStack().getNext();
      StringMap stackFrameParamPage = stackFrame.getParameterPage();
      if (stackFrameParamPage != null) {
         value = stackFrameParamPage.getString(propRef);
      }
      return value;
   }

   /**
    * Checks whether the target parameter marks this as a popup window.
    */
   @Override
   public boolean isPopupWindow() {
      // Only the current frame's target parameter is compared. A popup target held on the frame
      // after the root counts here only after setTarget has copied it down.
      boolean bIsPopWindow = false;
      if (POPUP.equals(this.tools.getParamValue(TARGET))) {
         bIsPopWindow = true;
      }
      return bIsPopWindow;
   }

   /**
    * Get the source stream for portal harness component
    * 
    * @return portalHarnessScriptStream
    */
   private String getPortalHarnessScripts() {
      // Resolves the portal's display page. For a non-popup request that has a pyLayout list and a
      // pyActionInfo page, it renders the portal harness with only its scripts and styles;
      // otherwise it returns an empty string.
      String portalName = getPortlaName();
      ClipboardPage d_pyDisplay = this.tools.findPage("Declare_pyDisplay");
      ClipboardProperty cp_pyDisplay = d_pyDisplay.getIfPresent("pyDisplay");

      if (cp_pyDisplay != null && StringUtils.isNotBlank(portalName)) {
         ClipboardPage opg_pyDisplay = cp_pyDisplay.getPageValue(portalName);
         ClipboardProperty cp_pydisplayLayout = opg_pyDisplay.getIfPresent("pyLayout");

         ClipboardPage pyActionInfo = this.tools.findPage("pyActionInfo",true);
         
         if (cp_pydisplayLayout != null && !isPopupWindow() && pyActionInfo != null) {// get the script stream for portal harness
            // Marks the template metadata page as a screen layout before the portal harness
            // renders.
            this.tools.findPage("D_UITemplateMeta",false).putString("pzIsScreenLayout", "true");

            // Get portal harness section details
            String portalHarnessName = opg_pyDisplay.getString("pyPortalHarnessInsName");
            // pyPortalHarnessInsName is split at the first character whose code is 33. The part
            // before it is the harness class, and the part after it is the stream name.
            String portalHarnessClass = portalHarnessName.substring(0, portalHarnessName.indexOf(33));
            portalHarnessName = portalHarnessName.substring(portalHarnessName.indexOf(33) + 1);

            if (portalHarnessName != null && !"".equals(portalHarnessName.trim())) {
               StringMap portalKeys = new HashStringMap();
               portalKeys.putString("pxObjClass", "Rule-HTML-Harness");
               portalKeys.putString("pyClassName", portalHarnessClass);
               portalKeys.putString("pyStreamName", portalHarnessName);
               // Asks the harness render to include only scripts and styles; the parameter stays
               // set after the call.
               this.tools.putParamValue("includeOnlyScriptsAndStyles", "true");
               // The harness stream renders against a new page named pyPortalHarness, created in
               // the harness class.
               return this.tools.getStream(portalKeys, tools.createPage(portalHarnessClass, "pyPortalHarness"));
            }
         }

      }

      return "";
   }

   /**
    * True only for an SDM portal outside a popup with portal chrome not skipped;
    * processPortalHarness returns nothing without it.
    */
   @Override
   public boolean isSDMSelfNavigation() {
      return isSDM() && !isPopupWindow() && !isSkipPortalChrome();
   }
   private boolean isSkipPortalChrome(){

      return this.tools.getParamAsBoolean('S', "skipPortalChrome");
   }

   /**
    * Get the portal name
    * 1. Check whether the "portalName" parameter is set.
    * 2. If it not set use pxThread.pxPortal. 
    * @return
    */
   private String getPortlaName(){
      // The portalName parameter takes precedence; an empty or null value falls back to
      // pxThread.pxPortal.
      String portalName = this.tools.getParamValue("portalName");
      if(portalName==null || "".equals(portalName)){ 
         portalName = this.tools.findPage("pxThread").getString("pxPortal");
      }
      return portalName;
   }

   /**
    * Get portal data model
    * @return
    */
   @Override
   public ClipboardPage getPortalDataModel(){
      // Looks up the entry named after the portal in the pyDisplay page group of
      // Declare_pyDisplay. The result is null when that property is absent or the portal name is
      // blank. Declare_pyDisplay itself must be found, because it is used without a null check,
      // and the other portal methods build on this lookup.
      String portalName= getPortlaName();

      ClipboardPage d_pyDisplay = this.tools.findPage("Declare_pyDisplay");
      ClipboardProperty cp_pyDisplay = d_pyDisplay.getIfPresent("pyDisplay");

      ClipboardPage opg_pyDisplay = null;

      if (cp_pyDisplay != null && StringUtils.isNotBlank(portalName)) {
         opg_pyDisplay = cp_pyDisplay.getPageValue(portalName);
      }
      return opg_pyDisplay;
   }   

   /**
    * Get portal layout property 
    * @return
    */
   @Override
   public ClipboardProperty getPortalLayout(){
      // Returns the pyLayout property of the portal's display page, or null when there is no
      // display page or it has no pyLayout.
      ClipboardPage pyDisplay = getPortalDataModel();
      ClipboardProperty pyLayouts = null;
      if(pyDisplay!=null){
         pyLayouts = pyDisplay.getIfPresent("pyLayout");
      }

      return pyLayouts;
   }  

   /**
    * Create the HTML element containing the portal data model
    */
   @Override
   public void createHTMLElementForDataModel(){
      // The display page's pyUIElements are serialized to JSON inside a hidden docsRecreateInfo
      // textarea; nothing is written without a display page.
      ClipboardPage pyDisplay = getPortalDataModel();
      if(pyDisplay!=null){
         this.tools.appendString("<textarea id='docsRecreateInfo' style='display:none'>");
         String jsonObj= pyDisplay.getJSON("pyUIElements", true);
         this.tools.appendString(jsonObj);
         this.tools.appendString("</textarea>");
      }
   }

   /**
    * Create the HTML element containing LazyLoadInfo 
    */
   @Override
   public void includeLazyLoadInfo(){
      // An empty lazyLoadInfo parameter writes nothing. Otherwise the value is written through
      // getParamValueCSF, not the raw value that the check reads.
      if(!"".equals(this.tools.getParamValue("lazyLoadInfo"))){
         this.tools.appendString("<span style='display:none' id='lazyLoadInfo'>" + this.tools.getParamValueCSF("lazyLoadInfo") + "</span>");   
      }
   }

   @Override
   public void includeChangeTrackerContent(){
      // Without a tracker from initHarnessTracker there is nothing to write.
      if (tracker == null) {
         return;
      }
      if ("true".equals(this.tools.getParamValue("skipPortalChrome"))) {
         return;
      }
      // only a tracker created for this harness writes out its current values
      if (EMPTY_STRING.equals(recAjaxTrackID) && tracker != null){
         // XSS encoding is switched off before the JSON is read, and the quote characters are then
         // escaped by hand below.
         tracker.disableXSSEncoding();
         String trackerJson = tracker.getCurrentValuesAsJSON();
         String threadName = this.tools.getThread().getName();    
         // For example, JSON text it's &quot;x&quot; is written as it&#39;s \&quot;x\&quot; inside
         // the single-quoted attribute.
         this.tools.appendString("<div id='AJAXCT' data-json='");
         // The JSON is placed in a single-quoted data-json attribute. Single quotes become "&#39;"
         // so they cannot end the attribute, and each "&quot;" is prefixed with a backslash.
         this.tools.appendString(org.apache.commons.lang.StringUtils.replace(org.apache.commons.lang.StringUtils.replace(trackerJson,"&quot;","\\&quot;"),"'","&#39;"));
         // CTTHREAD is added when the root isMDC is true, or when the root isDCSPA is true and the
         // thread name starts with DCSPA, because && binds tighter than ||.
         if ("true".equals(this.tools.getRootParamValue("isMDC")) || "true".equals(this.tools.getRootParamValue("isDCSPA")) && (threadName != null && threadName.startsWith("DCSPA"))){
            this.tools.appendString("' CTTHREAD='"+threadName);
         }
         this.tools.appendString("'></div>");
         // save it off for later
         this.tools.putParamValue("pxCurrentTrackerValues", trackerJson);
         // Blanks the current AJAXTrackID that initHarnessTracker set, after the JSON has been
         // saved for later use.
         this.tools.putParamValue("AJAXTrackID", ""); 
         tracker.clearChangeList();
         tracker = null;
      }else if(!"true".equals(this.tools.getParamValue("skipPortalChrome")) && "true".equals(this.tools.getRootParamValue("isDCSPA"))){
         StringMap keys = new HashStringMap();	
         keys.putString("pxObjClass", "Rule-Obj-HTML");			
         keys.putString("pyStreamName", "pzTrackerChanges");			
         this.tools.appendStream(keys);
      }
   }

   /**
    * Check whether the application is SDM
    * @return
    */
   @Override
   public boolean isSDM(){
      // SDM means the portal display page's pyMode is NoIFrame or NoFrame, ignoring case. A
      // missing pyDisplay or a blank portal name gives false.
      boolean isSDM = false;
      String portalName= getPortlaName();
      ClipboardPage d_pyDisplay = this.tools.findPage("Declare_pyDisplay");
      ClipboardProperty cp_pyDisplay = d_pyDisplay.getIfPresent("pyDisplay");

      if (cp_pyDisplay != null && StringUtils.isNotBlank(portalName)) {
         ClipboardPage opg_pyDisplay = cp_pyDisplay.getPageValue(portalName);
         String mode = opg_pyDisplay.getString("pyMode");
         if ("NoIFrame".equalsIgnoreCase(mode) || "NoFrame".equalsIgnoreCase(mode)) {
            isSDM = true;
         }
      }
      return isSDM;
   }


   /**
    * Create portal chrome for each region when header/left/footer/center/right layouts are present  
    * @param pyLayout layout of the region
    * @param position region position (MAIN, TOP, LEFT, CENTER, RIGHT or BOTTOM)
    * @param isStart start or end tag generation
    * @param metaData markup attributes added to the region's element
    */

   @Override
   public void createPortalChrome(ClipboardProperty pyLayout, String position, boolean isStart, String metaData) {
      // Dispatches on the exact upper-case position, and any other value writes nothing. Each
      // region writes its opening tags when isStart is true and its closing tags otherwise, so
      // callers pair the two calls per region and nest them in MAIN.
      if ("MAIN".equals(position)) {
         createScreenLayoutDiv(pyLayout, isStart,metaData);
      }else if ("TOP".equals(position)) {
         createTopPanel(pyLayout,isStart,metaData);
      }else if ("LEFT".equals(position)) {
         createLeftPanel(pyLayout,isStart,metaData);
      }else if ("CENTER".equals(position)) {
         createCenerPanel(pyLayout,isStart,metaData);
      }else if ("RIGHT".equals(position)) {
         createRightPanel(pyLayout,isStart,metaData);
      }else if ("BOTTOM".equals(position)) {
         createBottomPanel(pyLayout,isStart,metaData);
      }
   }

   /* Create screen layout div to hold all the dynamic layout-regions
    * @param pyLayout layout of the screen
    * @param isStart Is start tag?
    * @param metaData markup attributes added to the div
    */
   private void createScreenLayoutDiv(ClipboardProperty pyLayout, boolean isStart, String metaData) {
      StringBuffer markup = new StringBuffer();
      if (isStart) {
         /*DOM used to load harness for rendering the portal*/
         String portalInlineClass = "";
         String portalInlineStyle = "";
         String portalHarnessInsName = "";
         String screenLayoutFormat="";
         boolean bIsFlexboxScreenLayout = false;

         // The portal's class, style, harness name, layout type and flexbox mode come from the
         // display page. Without one they stay empty, and the flex prefix is omitted.
         ClipboardPage pyDisplay = getPortalDataModel();

         if(pyDisplay!=null){
            portalInlineClass = pyDisplay.getString("pyPortalInlineClass");
            portalInlineStyle = pyDisplay.getString("pyPortalInlineStyle");
            portalHarnessInsName = pyDisplay.getString("pyPortalHarnessInsName");
            screenLayoutFormat = pyDisplay.getString("pyScreenLayoutType");
            bIsFlexboxScreenLayout = "Flexbox".equals(pyDisplay.getString("pyPortalLayoutMode")); 
         }

         /*Create flow metadata to local/offline bootstrap*/
         ClipboardPage pyWorkPage = this.tools.findPage("pyWorkPage", true);
         String data_offline = "";

         if(pyWorkPage!=null){
            String strFlowKey = pyWorkPage.getString("pyFlowKey");
            String strFlowName = pyWorkPage.getString("pyFlowName");
            String strFlowClass = pyWorkPage.getString("pxObjClass");
            ClipboardPage pg_flowParams = this.tools.createPage("","TmpFlowParams");
            pg_flowParams.putString("pyFlowKey", strFlowKey);
            pg_flowParams.putString("pyFlowName", strFlowName);
            pg_flowParams.putString("pyFlowClass", strFlowClass);
            data_offline=pg_flowParams.getJSON(true);
            data_offline = "  data-ui-offline='"+data_offline+"'";
            pg_flowParams.removeFromClipboard();
         }

         // When the runtime is online, the frameless dynamic container script fragment is appended
         // straight to the output, so it comes before the screen-layout DIV markup appended at the
         // end.
         IAutoStreamRuntime pzAuto = ((PegaStreamAPI) tools).getAutoStreamRuntime();
         if (!pzAuto.isOffline()){               
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", "Rule-HTML-Fragment");
            keys.putString("pyStreamName", "pzDynamicContainerScriptFrameLess");
            this.tools.appendStream(keys);
         }

         markup.append("<div ").append(metaData).append(data_offline);
         markup.append(" data-portalHarnessInsName='").append(portalHarnessInsName).append("'");
         // For example, flexbox mode, layout type Header and inline class my give class='flex
         // screen-layout screen-layout-Header my'.
         markup.append(" class='"+((bIsFlexboxScreenLayout) ?"flex ":"")+"screen-layout screen-layout-").append(screenLayoutFormat).append(" ").append(portalInlineClass).append("'");
         markup.append(" style='").append(portalInlineStyle).append(" '>");

      }else{
         // The closing call writes only the DIV end tag; neither the display page nor the work
         // page is read.
         markup.append("</div>");          
      }
      this.tools.appendString(markup.toString());
   }
   
   /**
    * Header region l1. resizable is read from the layout's pyResize before the branch, so both
    * calls need a non-null layout. Opening adds the resize class, and closing adds a south resize
    * handle.
    */
   private void createTopPanel(ClipboardProperty pyLayout,boolean isStart,String metaData){
      boolean resizable = pyLayout.getStringValue("pyResize").equals("true");
      StringBuffer markup = StringBufferFactory.acquire(1024);
      if(isStart){
         String resizeClass= "";
         String arialabel = "aria-label='"+this.tools.getLocalizedTextForString(".pyCaption", "Top Panel") + "' ";
         String role = "role='banner'  ";
         if(resizable){
            resizeClass = " screen-layout-region-resize";   
         }
         // The screen-layout mask DIV is written just before the header. createCenerPanel writes
         // it only when there is no TOP layout, so it appears once either way.
         markup.append("<div id='screen-layout-mask'></div><header id='l1' "); 
         markup.append(" class='screen-layout-region screen-layout-region-header not-nav "+resizeClass+"' " +role+ arialabel+">");
         markup.append("<div class='screen-layout-region-content'>");
         // A navigation toggle is added for each side panel present: one for LEFT controlling
         // sidebar-region-one, and one for RIGHT controlling sidebar-region-two, each with a
         // localized label.
         if(hasLayout("LEFT")){
            markup.append("<a href=\"#\" onclick=\"pd(event);\" class=\"nav-toggle-one\" id=\"appview-nav-toggle-one\" aria-label='"+this.tools.getLocalizedTextForString(".pyCaption", "Toggle Navigation\tLeft")+"' role=\"button\" aria-expanded=\"false\" aria-controls=\"sidebar-region-one\"></a>");
         }
         if(hasLayout("RIGHT")){
            markup.append("<a href=\"#\" onclick=\"pd(event);\" class=\"nav-toggle-two\" id=\"appview-nav-toggle-two\" aria-label='"+this.tools.getLocalizedTextForString(".pyCaption", "Toggle Navigation\tRight")+"' role=\"button\" aria-expanded=\"false\" aria-controls=\"sidebar-region-two\"></a>");
         }         
         
      }else{
         markup.append("</div>");
         if(resizable){
            markup.append("<div class='ui-resizable-handle ui-resizable-s' id='sidebar-collapse-header'></div>");
         }
         markup.append("</header>");                   
      }
      this.tools.appendString(markup.toString());
   }
   
   /**
    * Left aside region sidebar-region-one. It carries metaData and the complementary role, and it
    * is the skip target for navigation.
    */
   private void createLeftPanel(ClipboardProperty pyLayout,boolean isStart,String metaData){
      boolean resizable = pyLayout.getStringValue("pyResize").equals("true");
      StringBuffer markup = StringBufferFactory.acquire(1024);

      if(isStart){
         String resizeClass= "";
         String arialabel = " aria-label='"+this.tools.getLocalizedTextForString(".pyCaption", "Left Panel") + "' ";
         String role = " role='complementary'  ";
         if(resizable){
            resizeClass = " screen-layout-region-resize";   
         }
         markup.append("<aside  data-skip-target=\"navigation\" id='sidebar-region-one' "+metaData); 
         markup.append(" class='screen-layout-region screen-layout-region-main screen-layout-region-main-sidebar1 "+resizeClass+"' " + arialabel);
         markup.append(role);
         markup.append(">");
         markup.append("<div class='screen-layout-region-content'>");
         
      }else{  
         
         markup.append("</div>");
         if(resizable){

            // A resizable left panel gets its handle on the west edge in right-to-left
            // orientation, and on the east edge otherwise.
            if(this.pzAuto.isOrientationRTL()){
               markup.append("<div class='ui-resizable-handle ui-resizable-w' id='sidebar-collapse-left'></div>");
            }
            else{
               if(resizable){
                  markup.append("<div class='ui-resizable-handle ui-resizable-e' id='sidebar-collapse-left'></div>");
               }
            }
         }

         markup.append("</aside>");            
      }
      this.tools.appendString(markup.toString());
   }
   /**
    * Center main region l2, which carries metaData and is the skip target for main content.
    */
   private void createCenerPanel(ClipboardProperty pyLayout,boolean isStart,String metaData){
      StringBuilder markup = new StringBuilder(1024);

      if(isStart){
         /*Without a top panel the screen-layout-mask is added here instead of in the header.*/
         if(!hasLayout("TOP")){
            markup.append("<div id='screen-layout-mask'></div>");
         }
         markup.append("<main data-skip-target=\"main\" ").append(metaData);
         markup.append(" id='l2' class='screen-layout-region screen-layout-region-main screen-layout-region-main-middle not-nav' ");
         markup.append(" aria-label='").append(this.tools.getLocalizedTextForString(".pyCaption", "Center Panel")).append("' ");
         markup.append(" role='main'  ").append("><div class='screen-layout-region-content' ");
         // The screen-layout-center ID on the content DIV is added only when the runtime reports
         // accessibility.
         if(this.pzAuto.isAccessible()){
            markup.append(" id='screen-layout-center'");
         }
         markup.append(">");
         // Without a header, the left navigation toggle is placed here instead, so it is written
         // once whichever regions exist.
         if(!hasLayout("TOP") && hasLayout("LEFT")){
            markup.append("<a href=\"#\" onclick=\"pd(event);\" class=\"nav-toggle-one\" id=\"appview-nav-toggle-one\" aria-label='"+this.tools.getLocalizedTextForString(".pyCaption", "Toggle Navigation\tLeft")+"' role=\"button\" aria-expanded=\"false\" aria-controls=\"sidebar-region-one\"></a>");
         }
      }else{
         markup.append("</div></main>");
      }
      this.tools.appendString(markup.toString());
   }

   
   /**
    * Right aside region sidebar-region-two. Its label and role are computed for both calls but
    * used only when opening.
    */
   private void createRightPanel(ClipboardProperty pyLayout,boolean isStart,String metaData){
      boolean resizable = pyLayout.getStringValue("pyResize").equals("true");
      StringBuffer markup = StringBufferFactory.acquire(1024);
      String resizeClass= "";
      String arialabel = " aria-label='"+this.tools.getLocalizedTextForString(".pyCaption", "Right Panel")+"' "; 
      String role = " role='complementary'  ";
      if(isStart){
         if(resizable){
            resizeClass = " screen-layout-region-resize";   
         }
         markup.append("<aside  data-skip-target=\"navigation\" "+metaData); 
         markup.append(" id='sidebar-region-two' class='screen-layout-region screen-layout-region-main screen-layout-region-main-sidebar2 not-nav "+resizeClass+"' ");
         markup.append(arialabel +role+ ">");

         markup.append("<div class='screen-layout-region-content'>");

      }else{
         markup.append("</div>");
         // When closing, the handle goes on the east edge in right-to-left orientation, and on the
         // west edge for a resizable panel otherwise.
         if(this.pzAuto.isOrientationRTL()){
            markup.append("<div class='ui-resizable-handle ui-resizable-e' id='sidebar-collapse-right'></div>");
         }
         else if(resizable){
            markup.append("<div class='ui-resizable-handle ui-resizable-w' id='sidebar-collapse-right'></div>");
         }

         markup.append("</aside>");            
      }
      this.tools.appendString(markup.toString());
   }

   /**
    * Footer region l3 with the contentinfo role; a resizable footer gets a north resize handle
    * when it is closed.
    */
   private void createBottomPanel(ClipboardProperty pyLayout,boolean isStart,String metaData){
      boolean resizable = pyLayout.getStringValue("pyResize").equals("true");
      StringBuffer markup = StringBufferFactory.acquire(1024);

      if(isStart){
         String resizeClass= "";
         String arialabel = " aria-label='"+this.tools.getLocalizedTextForString(".pyCaption", "Bottom Panel") + "' ";
         String role = " role='contentinfo'  ";
         if(resizable){
            resizeClass = " screen-layout-region-resize";   
         }
         markup.append("<footer "+metaData+" id='l3' class='screen-layout-region screen-layout-region-footer "+resizeClass+"' " + role);
         markup.append(arialabel+">"); 
         markup.append("<div class='screen-layout-region-content'>");
         
         
      }else{
         markup.append("</div>");
         if(resizable){
            markup.append("<div class='ui-resizable-handle ui-resizable-n' id='sidebar-collapse-footer'></div>");
         }
         markup.append("</footer>");            
      }
      this.tools.appendString(markup.toString());
   }
   /**
    * Does portal layout contain layout for particular position
    * @param position Position like Top/Left/Right etc
    * @return true if layout of particular position exists
    */
   @Override
   public boolean hasLayout(String position){
      // Checks the display page for the indexed reference pyLayout(position), so TOP checks
      // pyLayout(TOP). The answer is false when there is no display page.
      ClipboardPage pyDisplay = getPortalDataModel();

      if(pyDisplay!=null){
         StringBuilder sb = new StringBuilder();
         sb.append("pyLayout(").append(position).append(")");
         ClipboardProperty pyLayout = pyDisplay.getIfPresent(sb.toString());
         return pyLayout != null;
      }else{
         return false;
      }
   }
   
   /**
    * Return layout for given position
    * @param position e.g. TOP/BOTTOM
    * @return layout for section
    */
   
   @Override
   public ClipboardProperty getLayout(String position){
      // Uses the same pyLayout(position) reference as hasLayout, returning the property itself or
      // null.
      ClipboardPage pyDisplay = getPortalDataModel();

      if(pyDisplay!=null){
         return pyDisplay.getIfPresent("pyLayout("+position+")");
      }
      return null;
   }   
   /**
    * Create section for Header/Top/Left etc panels
    * @param pyLayout layout holding the section of the panel
    */
   @Override
   public void includePanelSection(ClipboardProperty pyLayout) {

      // A null layout writes nothing and creates no page.
      if (pyLayout ==null) {
         return;
      }

      // Get parameters information
      String strUsingPage  = pyLayout.getStringValue("pyUsingPage").trim();
      String strClassName = pyLayout.getStringValue("pyClassName").trim();
      String streamName = pyLayout.getStringValue("pyStreamName");

      // An empty pyUsingPage defaults to pyPortalHarness. A missing page is created in the
      // layout's class before the section renders on it.
      if (strUsingPage == null || "".equals(strUsingPage)){
         strUsingPage = "pyPortalHarness";
      }

      ClipboardPage pg_usingPage = this.tools.findPage(strUsingPage, true);
      if (pg_usingPage == null) {
         this.tools.createPage(strClassName, strUsingPage);
      }

      // An empty pyStreamName renders nothing, though the using page may already have been created
      // above.
      if (!"".equals(streamName)) {
        
         boolean isOfflineTemplate = isForOfflineTemplate();

         // record the layout's template status on the UI template metadata page
         if (!isOfflineTemplate) {
        	 
            // Outside offline packaging, each rendered panel's pzStatus is appended to
            // D_UITemplateMeta.pzHarnessStatuses, separated by colons. For example, valid followed
            // by invalid gives valid:invalid.
            ClipboardPage rootTemplatePage = this.tools.findPage("D_UITemplateMeta", false);
            
             String templateStatus = rootTemplatePage.getString("pzHarnessStatuses");

             if(!"".equals(templateStatus))
            {
               rootTemplatePage.putString("pzHarnessStatuses", templateStatus+":"+pyLayout.getStringValue("pzStatus"));
            }
            else
            {
               rootTemplatePage.putString("pzHarnessStatuses", pyLayout.getStringValue("pzStatus"));
            }
         }
         
         // ReadOnly and the input state are saved in parameters and forced to editable while the
         // section renders, then restored. The restore lines must stay after the render, so the
         // panel renders editable and the harness gets its own state back.
         this.tools.putParamValue("ReadOnlyPortal", this.tools.getParamValue("ReadOnly"));
         this.tools.putParamValue("ReadOnly", "0");
         this.tools.putParamValue("allowInputPortal", this.tools.hasInputEnabled());
         this.tools.setInput(true);         
         this.tools.putParamValue("SectionReadOnly", "0");
         this.tools.putParamValue("ReadOnly", "0");            	
         this.tools.appendString(this.pzAuto.getSection().getSectionStream(streamName, strUsingPage, false, ""));
         this.tools.setInput(this.tools.getParamAsBoolean('S', "allowInputPortal"));
         this.tools.putParamValue("SectionReadOnly", "");
         this.tools.putParamValue("ReadOnly", this.tools.getParamValue("ReadOnlyPortal"));            	         
      }
   }

   /**
    * True only when the runtime is offline and the package runtime can package. It makes
    * includePanelSection skip status bookkeeping and setTemplatingStatus skip all forcing after
    * 'A'.
    */
   private boolean isForOfflineTemplate(){
      PegaAPI pega = (PegaAPI)this.tools;
      return this.pzAuto.isOffline() && pega.getPackageRuntime().canPackage();
   }

   /**
    * getPortalIcon
    * @return
    */
   private String getPortalIcon(){
      // A Developer desktop with the Composite subtype uses the pzPortalIcon fragment, and any
      // other desktop uses pyPortalIcon. Either one renders against the primary page, and the
      // pyPortal page must exist.
      ClipboardPage pyPortal = this.tools.findPage("pyPortal");
      String pyDesktopType = pyPortal.getString("pyDesktopType");
      String pyDesktopSubType = pyPortal.getString("pyDesktopSubType");
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-HTML-Fragment");
      if("Developer".equals(pyDesktopType) && "Composite".equals(pyDesktopSubType)){
         keys.putString("pyStreamName", "pzPortalIcon");
      }else{
         keys.putString("pyStreamName", "pyPortalIcon");
      }
      return this.tools.getStream(keys, this.tools.getPrimaryPage());
   }

   /**
    * Process portal harness scripts and the portal icon
    * @return stream for portal HTML
    */
   @Override
   public String processPortalHarness(){
      // Returns empty unless isSDMSelfNavigation holds; otherwise the portal harness scripts come
      // first, then the icon.
      if(!isSDMSelfNavigation()){
         return "";
      }
      StringBuilder stream =new StringBuilder("");

      stream.append(getPortalHarnessScripts());
      stream.append(getPortalIcon());

      return stream.toString();
   }	

   @Override
   public String getAssociateRequestorDataModel() {

      // Copies the whole current parameter page onto a temporary page and writes its JSON inside a
      // hidden associateRequestorDataModel textarea. The temporary page is then removed from the
      // clipboard.
      String dataModelStream = "<textarea id=\"associateRequestorDataModel\" class=\"hide\">";

      ClipboardPage pyTempDataModelPage = this.tools.createPage("","pyTempDataModelPage");
      pyTempDataModelPage.putAll(this.tools.getParameterPage());
      dataModelStream = dataModelStream + pyTempDataModelPage.getJSON(false);
      dataModelStream = dataModelStream + "</textarea>";

      pyTempDataModelPage.removeFromClipboard();

      return dataModelStream;
   }

   private String getPortalTemplateStatus()
   {
      ClipboardProperty pyLayouts = getPortalLayout();
      if (pyLayouts != null) {

         // Walks the layouts in order and returns the pzStatus of the first one with
         // pyHasDynamicContainer. It returns empty when no layout has it or there are no layouts.
         Iterator itr = pyLayouts.iterator();
         ClipboardProperty currProp;
         while (itr.hasNext()) {
            currProp = (ClipboardProperty) itr.next();
            ClipboardPage pyLayout = currProp.getPageValue();

            boolean hasDC = pyLayout.getBoolean("pyHasDynamicContainer");
            if(hasDC)
            {  
               return pyLayout.getString("pzStatus");
            }
         }
      }
      return "";
   }   

   @Override
   public void setTemplatingStatus(String aPyEnableTemplate)
   {

      // When portal chrome is skipped, the runtime's template status is left untouched.
      if ("true".equals(this.tools.getParamValue("skipPortalChrome"))) {
         return;
      }

      // 'A' is forced first and stays in force in three cases: offline packaging, an SDM portal
      // whose status is neither valid nor invalid, and no yes or no choice.
      this.pzAuto.getUIComponentRuntime().forceTemplateStatus('A');
      String portalStatus = "";

      char templateUIStatus = 0;

      if (!isForOfflineTemplate()) {
         
         // PortletCompliant, compared ignoring case, forces 'N' before any portal check.
         if ("PortletCompliant".equalsIgnoreCase(aPyEnableTemplate)) {
            this.pzAuto.getUIComponentRuntime().forceTemplateStatus('N');
            return;
         }
         if (isSDM() && !isPopupWindow()) {

            portalStatus = getPortalTemplateStatus();
            // For example, a dynamic-container layout with pzStatus VALID forces 'Y', INVALID
            // forces 'N', and an empty status leaves 'A'.
            if ("valid".equalsIgnoreCase(portalStatus) || "invalid".equalsIgnoreCase(portalStatus)) {

               templateUIStatus = "valid".equalsIgnoreCase(portalStatus) ? 'Y' : 'N';
               this.pzAuto.getUIComponentRuntime().forceTemplateStatus(templateUIStatus);
            }
            return;

         } else {
            // for MDC the "UITemplatingStatus" root parameter decides

            if ("true".equals(this.tools.getRootParamValue("isMDC"))) {
               // Under an MDC root, a root UITemplatingStatus of Y or N replaces the caller's
               // value with yes or no; any other value keeps aPyEnableTemplate.
               String recTemplatingStatus = this.tools.getRootParamValue("UITemplatingStatus");
               if ("Y".equals(recTemplatingStatus))
                  aPyEnableTemplate = "yes";
               else if ("N".equals(recTemplatingStatus))
                  aPyEnableTemplate = "no";
            }
            // Only the exact lowercase yes or no forces a status.
            if ("yes".equals(aPyEnableTemplate)) {
               this.pzAuto.getUIComponentRuntime().forceTemplateStatus('Y');
            } else if ("no".equals(aPyEnableTemplate)) {
               this.pzAuto.getUIComponentRuntime().forceTemplateStatus('N');
            }
            return;
         }
      }
      
   }

   /**
    * Returns the URL to 'post' the current FormData to.
    * Uses the current 'live' (thread) to create the URL as text.
    * @return
    */
   @Override
   public String getFormActionURL(String type)
   {
      // The thread is placed in the path. A URI already ending with pyThreadUse is kept, one
      // without '!' gets /!thread appended, and otherwise everything from the last '!' is
      // replaced. For example, with thread NEW, /app/!OLD gives /app/!NEW and /app gives
      // /app/!NEW.
      String threadToUse = this.tools.getThread().getThreadPage().getString("pyThreadUse").trim();

      String tempUrlString = this.tools.getThread().getThreadPage().getString("pxReqURI");

      StringBuilder urlBuilder = new StringBuilder();
      urlBuilder.append(tempUrlString);

      if (threadToUse.length() > 0 && !tempUrlString.endsWith(threadToUse))
      {
         int pos = tempUrlString.lastIndexOf('!');
         if (pos == -1)
            urlBuilder.append("/!").append(threadToUse);
         else
         {
            urlBuilder.setLength(0);
            urlBuilder.append(tempUrlString.substring(0, pos));
            urlBuilder.append("!").append(threadToUse);
         }
      }
      // Type long leaves the query start empty, giving ?&pzFromFrame=..., while any other type
      // starts with pyActivity=Show-Harness. The frame, primary page name and client exchange
      // follow in both cases.
      urlBuilder.append("?").append(("long".equals(type)) ? "" : "pyActivity=Show-Harness");
      urlBuilder.append("&pzFromFrame=").append(this.tools.getThread().getThreadPage().getString("pyHTMLFrame"));
      urlBuilder.append("&pzPrimaryPageName=").append(this.tools.getPrimaryPage().getName());
      urlBuilder.append("&pzTransactionId=").append(this.tools.getThread().getThreadPage().getString("pxClientExchange"));

      // For SUS, generate and append token
      IAuthentication auth = (IAuthentication)((PegaStreamAPI)tools).getAuthenticationHandle();
      // For an external assignment, a token is generated over the URL built so far and appended as
      // pzSUS, so this step has to come last.
      if(auth.isExternalAssignment()){

         String sEncodingResult =  PREngineProvider.getSession().static_AuthenticationUtil().generateExternalAssignmentToken(this.tools.getRequestor(),urlBuilder.toString());
         urlBuilder.append("&pzSUS=");
         urlBuilder.append(sEncodingResult);
      }
      String temp = urlBuilder.toString();
      return temp;

   }

   /**
    * Refreshes the toolkit from the current thread. setAutoStream derives the runtime from the
    * toolkit, so it must be called after this to keep both in step.
    */
   @Override
   public void setTools() {
     this.tools = this.getTools();
   }

   @Override
   public void setAutoStream() {
     this.pzAuto =((PegaStreamAPI)this.tools).getAutoStreamRuntime();
      
   }
   
   /**
    * Reads its flags through a toolkit fetched from the current thread, not the stored field. It
    * is true only when neither getMainPanelSection nor skipHarnessExecution is true.
    */
   @Override
   public boolean canProcessStream(){
      StreamBuilderToolKit tools = this.getTools();
     
      boolean getMainpanelSection = tools.getParamAsBoolean('S', "getMainPanelSection");
      boolean skipHarnessExecution = tools.getParamAsBoolean('S', "skipHarnessExecution");         

      if (!skipHarnessExecution &&
               !getMainpanelSection) {
         return true;
      }
      return false;
   }
}
