package com.lanritec.belvarex.priv.ui.componentusage.component;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layout subclasses determine layout and UI Category Rule details for each of
 * the layouts supported by Pega Platform.
 */
public class Layout extends BaseProcessor {
	public static final String VERSION = ModuleVersion
			.register("$Id: Layout.java 0 2019-10-10 14:59:51Z - $");
	static final LogHelper oLog = new LogHelper(Layout.class);

	public Layout() {
		// is completely unuseable
		super("dummy",null);
	}

	/**
	 * Only this constructor creates the format set and the feature map, so instances built with
	 * the no-argument constructor have neither.
	 */
	public Layout(String name) {
		super(name,ComponentStore.ComponentCategory.LAYOUT);

		/** Enable if Format is a parameter. */
		this.cssFormats = new HashSet<String>(1);

		/** Make sure that this instance supports features processing. */
		this.usedFeatures = new HashMap<String, Integer>(1);
	}

	@Override
	public boolean isLayout() {
		return true;
	}

	@Override
	public Set<String> getCSSFormats() {
		return this.cssFormats;
	}

	@Override
	public Map<String, Integer> getFeatures() {
		return this.usedFeatures;
	}

	/**
	 * Counts one use, records a non-empty format, then adds the detected features. The returned
	 * format may be null or empty when the subclass finds none.
	 */
	@Override
	public String setUsed(ClipboardPage model) {
		oLog.info("Layout.setUsed(" + model.getReference() +")");

		super.setUsed();

		// The base getFormatFromModel returns null, so only subclasses that override it contribute
		// a format.
		String format = getFormatFromModel(model);
		if (format!=null && format.length()>0) {
			cssFormats.add(format);
		}

		// A null feature list is passed straight to incrementFeatureCount, which happens for
		// subclasses that keep the base getFeaturesFromModel.
		incrementFeatureCount(getFeaturesFromModel(model));

		oLog.info(id() + "layout.setUsed() ... done.  uses=" + getUsedCount());
		return format;
	}

	/**
	 * Unlike setUsed(ClipboardPage), this adds the format without checking for null or empty.
	 */
	public void setUsedCSS(String cssFormat) {

		super.setUsed();
		cssFormats.add(cssFormat);
	}

	public void setUsedFeature(String feature) {
		super.setUsed();
		incrementFeatureCount(feature);
	}

	public void setUsedFeature(Collection<String> feature) {
		super.setUsed();
		incrementFeatureCount(feature);
	}

	/**
	 * Clears the formats and feature counts as well as the base usage state, so a reset instance
	 * reports nothing until it is used again.
	 */
	@Override
	public void reset() {
		super.reset();
		cssFormats.clear();
		usedFeaturesClear();
	}

	protected String getFormatFromModel(ClipboardPage model) {
		return null;
	}

	protected List<String> getFeaturesFromModel(ClipboardPage model) {
		return null;
	}

	/**
	 * Class that determines component and format used in model, and updates component
	 * store to indicate that they are used.
	 */
	public class Dynamiclayoutcell extends Layout {


		public Dynamiclayoutcell() {
			super("DynamicLayoutCell");
		}

	}

	/**
	 *
	 * Class that determines component and format used in model, and updates component
	 * store to indicate that they are used.
	 *
	 */
	public class Dynamiclayout extends Layout {

		/**
		 * Both feature keys are seeded at zero so they are reported even when no instance uses
		 * them.
		 */
		public Dynamiclayout() {
			super("DynamicLayout");

			/** List expected features. */
			this.usedFeatures.put("clientvisiblecondition", 0);
			this.usedFeatures.put("deferload", 0);
		}

		/**
		 * Falls back through three properties in order, moving on whenever one is absent or empty.
		 * For example, an empty pyLayoutFormatDynamic with pyLayoutOtherFormat set to "X" returns
		 * "X".
		 */
		@Override
		protected String getFormatFromModel(ClipboardPage model) {
      
      String format = model.getStringIfPresent("pyLayoutFormatDynamic");

      if (format==null || format.length()==0) {
        format = model.getStringIfPresent("pyLayoutOtherFormat");
      }
      if (format==null || format.length()==0) {
        format = model.getStringIfPresent("pyLayoutFormat");
      }

			return format;
		}

		/**
		 * Examine other relevant fields in layout and supporting page to capture
		 * and return values for the features that are used for this layout instance. 
		 * 
		 */
		@Override
		protected List<String> getFeaturesFromModel(ClipboardPage model) {
			oLog.info(this.id() + ".getFeaturesFromModel(" + model.getReference() + ")");
			List<String> feature = new ArrayList<String>(2);

			// The flags live on the grandparent page of the layout model
			ClipboardPage containerPage = model.getParentPage().getParentPage();	    	
	        
			if (containerPage.getBoolean("pyIsClientWhen"))  feature.add("clientvisiblecondition");
			if (containerPage.getBoolean("pyLoadDeferred"))  feature.add("deferload");

			return feature;
		}

	}

	/**
	 *
	 * Class that determines component and format used in model, and updates component
	 * store to indicate that they are used.
	 *
	 */
	public class Repeatdynamiclayout extends Layout {

		public Repeatdynamiclayout() {
			super("RepeatDynamicLayout");

		}

		/**
		 * In repeatingdynamic layout, the layout format appears in a supporting page. Refer to that
		 * rather than giving the underlying model. This method is overridden
		 * so that we do step into the supporting page for layout format.
		 *
		 */
		@Override
		public String setUsed(ClipboardPage model) {

			super.setUsed();
			// The format is read from the pyTable page under the model, not from the model itself.
			String format = getFormatFromModel(model.getPage("pyTable"));
			if (format!=null) {
				cssFormats.add(format);
			}
			return format;
		}

		@Override
		protected String getFormatFromModel(ClipboardPage model) {
      String format = model.getStringIfPresent("pyLayoutFormatDynamic");

      if (format==null || format.length()==0) {
        format = model.getStringIfPresent("pyLayoutOtherFormat");
      }
      if (format==null || format.length()==0) {
        format = model.getStringIfPresent("pyLayoutFormat");
      }

			return format;
		}

		/**
		 * Returns a one-element list naming the overlay only when pyRDLShowDetails is true, and
		 * null otherwise.
		 */
		@Override
		public List<String> additionalComponents(ClipboardPage model) {
			oLog.debug("Repeatdynamiclayoutt().additionalComponents(" + model.getReference() +")");

			/** Check if we should report a usage of an overlay. */
			return model.getBoolean("pyRDLShowDetails") 
					? new ArrayList<String>(Arrays.asList(new String[]{"Overlay:layout"}))
							: null;
		}

	}

	/**
	 * Reads the format from the parent page. The value "other" means the real format is in
	 * pyPrefixOther.
	 */
	protected String getRepeatFormatFromModel(ClipboardPage model) {
		String format = model.getParentPage().getStringIfPresent("pyPrefix");
		if (format != null && "other".equals(format)) {
			format = model.getParentPage().getStringIfPresent("pyPrefixOther");
		}
		return format;
	}
	/**
	 * Same as getRepeatFormatFromModel, but it starts from pyPrefixRowColRepeat instead.
	 */
	protected String getRowcolRepeatFormatFromModel(ClipboardPage model) {
		String format = model.getParentPage().getStringIfPresent("pyPrefixRowColRepeat");
		if (format != null && "other".equals(format)) {
			format = model.getParentPage().getStringIfPresent("pyPrefixOther");
		}
		return format;

	}


	public class Grid extends Layout {

		public Grid() {
			super("Grid");
		}

		@Override
		protected String getFormatFromModel(ClipboardPage model) {
			return getRepeatFormatFromModel(model);
		}

	}

	public class Gridrepeat extends Layout {

		/**
		 * These ten keys are seeded at zero so that unused grid features still appear with a count
		 * of 0.
		 */
		public Gridrepeat() {
			super("Gridrepeat");

			/** List expected features. */
			this.usedFeatures.put("mobile", 0);
			this.usedFeatures.put("displayheader", 0);
			this.usedFeatures.put("displayfooter", 0);
			this.usedFeatures.put("pagination", 0);
			this.usedFeatures.put("columnsorting", 0);
			this.usedFeatures.put("columnfiltering", 0);
			this.usedFeatures.put("rowreordering", 0);
			this.usedFeatures.put("categorizerows", 0);
			this.usedFeatures.put("inlineedit", 0);
			this.usedFeatures.put("masterdetail", 0);
		}

		@Override
		protected String getFormatFromModel(ClipboardPage model) {
			return getRepeatFormatFromModel(model);
		}

		/**
		 * Examine other relevant fields in layout and supporting page to capture
		 * and return values for the features that are used for this layout instance.
		 * 
		 */
		@Override
		protected List<String> getFeaturesFromModel(ClipboardPage model) {
			oLog.info("GridRepeat().getFeaturesFromModel(" + model.getReference() + ")");
			List<String> features = new ArrayList<String>(5);

			// Search thru SectionBody properties

			ClipboardPage parentSectn = model.getParentPage();
			// Assumes pySectionBody has entries at indexes 1 and 3. The header flag is read from
			// entry 1 and the footer flag from entry 3.
			if (parentSectn.getProperty("pySectionBody").getPageValue(1).getBoolean("pyDisplayActionArea")) {
				features.add("displayheader");
			}
			if (parentSectn.getProperty("pySectionBody").getPageValue(3).getBoolean("pyDisplayActionArea")) {
				features.add("displayfooter");
			}

			// Search thru pyGridProps properties
			ClipboardPage gridProps = model.getPage("pyGridProps");

			if (gridProps.getBoolean("pyNextGenGrid")) {
			  features.add("mobile");
			}

			String pageMode = gridProps.getStringIfPresent("pyPageMode");
			// Values of one character or less are ignored. Any longer value other than "None"
			// counts as pagination.
			if (pageMode != null && pageMode.length() > 1) {
			  if (! "None".equals(pageMode)) {
				features.add("pagination");
			  }
			}

			if (gridProps.getBoolean("pyGridSorting")) {
				features.add("columnsorting");
			}

			if (gridProps.getBoolean("pyGridFiltering")) {
				features.add("columnfiltering");
			}

			if (gridProps.getBoolean("pyGridCategorization")) {
				features.add("categorizerows");
			}

			// The drag-drop flag is read from the layout page itself, not from pyGridProps.
			if (model.getBoolean("pyDragDrop")) {
				features.add("rowreordering");
			}

			String rowEditing = gridProps.getStringIfPresent("pyRowEditing");
			// "row" maps to inline editing and "masterDetail" to master-detail; any other value
			// adds neither.
			if (rowEditing != null && rowEditing.length() > 1) {
				if ("row".equals(rowEditing)) {
					features.add("inlineedit");
				} else if ("masterDetail".equals(rowEditing)) {
					features.add("masterdetail");            		
				}
			}

			return features;
		}

		@Override
		public List<String> additionalComponents(ClipboardPage model) {
			oLog.info("GridRepeat().additionalComponents(" + model.getReference() + ")");
			/* Check if we should report additional sub-component usage. */
			List<String> addCmpnts = new ArrayList<String>(
				Arrays.asList(new String[]{"ModalDialog:layout"}));
			boolean addCmpnt = false;
			ClipboardProperty gridProperty = model.getIfPresent("pyGridProps");
			if (gridProperty != null) {
				ClipboardPage pyGridprops = gridProperty.getPageValue();
				if ("masterDetail".equals(pyGridprops.getStringIfPresent("pyNextGenRowEditing")) && 
						"modal".equals(pyGridprops.getStringIfPresent("pyEditingDetailsType"))) {
					addCmpnt = true;
				}
			}
			return addCmpnt ? addCmpnts : null;
		}

	
	}

	public class Treerepeat extends Layout {

		public Treerepeat() {
			super("Treerepeat");
		}

		@Override
		protected String getFormatFromModel(ClipboardPage model) {
			return getRepeatFormatFromModel(model);
		}

	}

	public class Treegridrepeat extends Layout {

		public Treegridrepeat() {
			super("Treegridrepeat");
		}

		@Override
		protected String getFormatFromModel(ClipboardPage model) {
			return getRepeatFormatFromModel(model);
		}

	}

	public class Columnrepeat extends Layout {

		public Columnrepeat() {
			super("Columnrepeat");
		}

		@Override
		protected String getFormatFromModel(ClipboardPage model) {
			return getRowcolRepeatFormatFromModel(model);
		}

	}

	public class Rowrepeat extends Layout {

		public Rowrepeat() {
			super("Rowrepeat");
		}

		@Override
		protected String getFormatFromModel(ClipboardPage model) {
			return getRowcolRepeatFormatFromModel(model);
		}

	}

	public class Tabbedrepeat extends Layout {

		public Tabbedrepeat() {
			super("Tabbedrepeat");
		}

		/**
		 * The format is the section's pyContainerFormat; "OTHER" uses
		 * pyContainerOtherFormat and "NOHEADER" maps to "None".
		 */
		@Override
		protected String getFormatFromModel(ClipboardPage model) {
			ClipboardPage section = model.getParentPage();
			String format = section.getStringIfPresent("pyContainerFormat");

			if ("OTHER".equals(format)) {
				format = section.getStringIfPresent("pyContainerOtherFormat");
			} else if ("NOHEADER".equals(format)) {
				format = "None";
			} 

			return format; 
		}

	}

	/**
	 * Prefers pyTemplateFormat and falls back to pyTemplateType only when the first is absent or
	 * empty.
	 */
	protected String getColumnTemplateFormatFromModel(ClipboardPage model) {
		/**
		 * Use pyTemplateFormat rather than pyTemplateType to capture the supporting rule
		 * name.  Use pyTemplateType only when pyTemplateFormat is not available instead.
		 */
		String format = model.getStringIfPresent("pyTemplateFormat");
		if (format==null || format.length()==0) {
			format = model.getStringIfPresent("pyTemplateType");
		}
		return format; 
	}

	public class Twocolsidebarmain extends Layout {

		public Twocolsidebarmain() {
			super("TwoColSidebarMain");
		}

	    /**
	     * The "template format" is the supporting rule.
	     */
	    @Override
	    protected String getFormatFromModel(ClipboardPage model) {
	    	return getColumnTemplateFormatFromModel(model);
	    }

	}

	public class Twocolmainsidebar extends Layout {

		public Twocolmainsidebar() {
			super("TwoColMainSidebar");
		}

	    /**
	     * The "template format" is the supporting rule.
	     */
	    @Override
	    protected String getFormatFromModel(ClipboardPage model) {
	    	return getColumnTemplateFormatFromModel(model);
	    }

	}

	public class Threecolmainsidebarmain extends Layout {

		public Threecolmainsidebarmain() {
			super("ThreeColMainSidebarMain");
		}

	    /**
	     * The "template format" is the supporting rule.
	     */
	    @Override
	    protected String getFormatFromModel(ClipboardPage model) {
	    	return getColumnTemplateFormatFromModel(model);
	    }
 
	}

	public class Freeform extends Layout {

		public Freeform() {
			super("Freeform");
		}

	    /**
	     * The format is pyLayoutFormat, unless it is "OTHER", in which case
	     * we need pyLayoutOtherFormat.
	     */
	    @Override
	    protected String getFormatFromModel(ClipboardPage model) {
	    	// The match is case-sensitive: only "OTHER" redirects to pyLayoutOtherFormat.
	    	String format = model.getStringIfPresent("pyLayoutFormat");
	    	if ("OTHER".equals(format)) {
	    		format = model.getStringIfPresent("pyLayoutOtherFormat");
	    	}
	    	return format;
	    }

	}

	public class Layoutgroup extends Layout {

		public Layoutgroup() {
			super("LayoutGroup");
		}

		/**
		 * The format is pyLayoutGroupTemplateType, unless it is "Other", in which case
		 * we need pyLayoutGroupFormatOther.
		 */
		@Override
		protected String getFormatFromModel(ClipboardPage model) {
		    String format = model.getStringIfPresent("pyLayoutGroupTemplateType");
		    // The match is case-sensitive "Other", unlike the "OTHER" used by container formats.
		    if (format != null && "Other".equals(format)) {
		        format = model.getStringIfPresent("pyLayoutGroupFormatOther");
		    }
		    return format;		
		}

	}

	/**
	 * Class that determines component and format used in model, and updates component
	 * store to indicate that they are used.
	 * 
	 * This class is identical to Layoutgroup, other than it goes up one level of
	 * parent page to find the format property.
	 */
	public class Dynamiclayoutgroup extends Layout {

		public Dynamiclayoutgroup() {
			super("DynamicLayoutGroup");
		}

		/**
		 * The format is pyLayoutGroupTemplateType, unless it is "Other", in which case
		 * we need pyLayoutGroupFormatOther.
		 */
		@Override
		protected String getFormatFromModel(ClipboardPage model) {
			// The template properties are read from the parent page, not the model.
			ClipboardPage page = model.getParentPage();

			String format = page.getStringIfPresent("pyLayoutGroupTemplateType");
			if (format != null && "Other".equals(format)) {
				format = page.getStringIfPresent("pyLayoutGroupFormatOther");
			}
			return format;		
		}

	}

	public class Accordion extends Layout {

		public Accordion() {
			super("Accordion");
		}

	    /**
	     * The format is pyContainerFormat, unless it is "OTHER, in which case
	     * we need pyContainerOtherFormat.
	     */
	    @Override
	    protected String getFormatFromModel(ClipboardPage model) {
	    	String format = null;
	    	String containerFormat = model.getStringIfPresent("pyContainerFormat");
	    	if (containerFormat!=null) {
	    		if ("OTHER".equals(containerFormat)) {
	    			format = model.getStringIfPresent("pyContainerOtherFormat");
	    		} else {
	    			format = containerFormat;
	    		}
	    	}
	    	return format;
	    }

	}

	public class Legacytab extends Layout {

	    public Legacytab() {
			super("Tabbed");
		}

	    /**
	     * The format is ofter pyContainerType, but can be pyCustomTabStyle.
	     */
	    @Override
	    protected String getFormatFromModel(ClipboardPage model) {
	    	String format = null;
	    	String containerFormat = model.getStringIfPresent("pyContainerType");
	    	if (containerFormat!=null) {
	    		// For a custom tab style, the style name is reported instead of the container
	    		// type.
	    		if ("TABBEDCUSTOM".equals(containerFormat)) {
	    			format = model.getStringIfPresent("pyCustomTabStyle");
	    		} else {
	    			format = containerFormat;
	    		}
	    	}
	    	return format;
	    }

	}

	public class Screenlayout extends Layout {

	    public Screenlayout() {
			super("Screenlayout");
		}

	    /**
	     * The format is pyScreenLayoutType.
	     */
	    @Override
	    protected String getFormatFromModel(ClipboardPage model) {
	    	String format = model.getStringIfPresent("pyScreenLayoutType");
	       	return format;
	    }

	}

	public class Pxcontainer extends Layout {

		public Pxcontainer() {
			super("pxContainer");

			/** List expected features. */
			this.usedFeatures.put("legacytable", 0);
			this.usedFeatures.put("layoutheader", 0);
			this.usedFeatures.put("bar", 0);
			this.usedFeatures.put("expandcollapse", 0);
			this.usedFeatures.put("fieldset", 0);

		}

	    /**
	     * The format is pyContainerFormat, unless it is "OTHER, in which case
	     * we need pyContainerOtherFormat.
	     */
	    @Override
	    protected String getFormatFromModel(ClipboardPage model) {
			// Despite the log text, this method resolves the format, not the features.
			oLog.info("pxContainer().getFeaturesFromModel(" + model.getReference() + ")");
	    	String format = null;
	    	String containerFormat = model.getStringIfPresent("pyContainerFormat");
	    	if (containerFormat!=null) {
	    		if ("OTHER".equals(containerFormat)) {
	    			format = model.getStringIfPresent("pyContainerOtherFormat");
	    		} else {
	    			format = containerFormat;
	    		}
	    	}
	    	return format;
	    }

		/**
		 * Examine other relevant fields in layout and supporting page to capture
		 * and return values for the features that are used for this layout instance. 
		 * 
		 */
		@Override
		protected List<String> getFeaturesFromModel(ClipboardPage model) {
			oLog.info("pxContainer().getFeaturesFromModel(" + model.getReference() + ")");
			List<String> features = new ArrayList<String>(5);

			String pyHeaderType = model.getStringIfPresent("pyHeaderType");
			String pyContainerTypeUpgrade = model.getStringIfPresent("pyContainerTypeUpgrade");
			// The outline check comes first, so an OUTLINE container with a BAR header counts only
			// as fieldset, never as bar. The legacytable and layoutheader keys are never added
			// here.
			if ("OUTLINE".equals(pyContainerTypeUpgrade) && "BAR".equals(pyHeaderType)) {
				features.add("fieldset");
			} else if ("BAR".equals(pyHeaderType)) {
				features.add("bar");
			} else if ("COLLAPSIBLE".equals(pyHeaderType)) {
				features.add("expandcollapse");
			}
			return features;
		}

	}

	public class Dynamiccontainer extends Layout {

		public Dynamiccontainer() {
			super("DynamicContainer");

			/** List expected features. */
			this.usedFeatures.put("framed", 0);
			this.usedFeatures.put("nonframed", 0);
		}

		/**
		 * Examine other relevant fields in layout and supporting page to capture
		 * and return values for the features that are used for this layout instance. 
		 * 
		 */
		@Override
		protected List<String> getFeaturesFromModel(ClipboardPage model) {
			List<String> feature = new ArrayList<String>(1);

			/** 
			 * If the model page is Embed-Harness-SectionBody, consider this a framed DC.
			 */
			boolean isFramed = false;
			// A SectionBody page counts as framed without looking at pyIsFramed or pyDCMode.
			if ("Embed-Harness-SectionBody".equals(model.getClassName())) {
				feature.add("framed");
			} else {
				isFramed = model.getBoolean("pyIsFramed");
				if (!isFramed) {
					String dcMode = model.getStringIfPresent("pyDCMode");
					// A pyDCMode of "Multiple" also marks the container as framed. Every model
					// outside the SectionBody branch gets exactly one of framed or nonframed.
					isFramed = "Multiple".equals(dcMode);
				}
				
				if (isFramed) feature.add("framed");
				else feature.add("nonframed");
			}
			return feature;
		}
	}
	
	public class Microdc extends Layout {

		public Microdc() {
			super("MicroDC");

			/** List expected features. */
			this.usedFeatures.put("nonframed", 0);
		}

		/**
		 * No features are detected from the model for this layout.
		 */
		@Override
		protected List<String> getFeaturesFromModel(ClipboardPage model) {
			// Returning null adds nothing, so the seeded nonframed count is only ever raised
			// through setUsedFeature.
			List<String> feature = null;
			
			return feature;
		}
	}

	public class Overlay extends Layout {

		public Overlay() {
			super("Overlay");
			/** No features to be captured */
		}

		/**
		 * The format is pyFormatOther if present, otherwise nothing.
		 */
		@Override
		protected String getFormatFromModel(ClipboardPage model) {
			String format = model.getStringIfPresent("pyFormatOther");
			return format;
		}

	}

	public class Modaldialog extends Layout {

		public Modaldialog() {
			super("ModalDialog");

			/** No features to be captured */

		}

		/**
		 * The format is dependent on how it is called, which we can determine based
		 * on the class of the page object.
		 */
		@Override
		protected String getFormatFromModel(ClipboardPage model) {
			String format = null;
			String pageClassname =  model.getClassName();

			// The page class decides where the format lives. Desktop API pages use pyFormat,
			// falling back to pyFormatOther when it is "Other".
			if ("Embed-DesktopAPI-RunFlow".equals(pageClassname) || 
					"Embed-DesktopAPI-OpenModalWindow".equals(pageClassname)) {

				/**
				 * Modal dialog instances initiated from desktop via RunFlow
				 * or OpenModalWindow are named using the Desktop API page property.
				 * If this value is "Other", the value of pyFormatOther is the name
				 * of the UI Cat Rule used for the format.
				 */
				format = model.getStringIfPresent("pyFormat");
				if (format != null && "Other".equals(format)) {
					format = model.getStringIfPresent("pyFormatOther");
				}
			} else if ("Embed-Harness-SectionBody".equals(pageClassname)) {
				/**
				 * If the grid properties are present, the format is found in the
				 * property pyEditFormat or pyEditFormatOther, the latter containing
				 * the name of the UI Category Rule.
				 */
				ClipboardProperty gridProperty = model.getIfPresent("pyGridProps");
				// Without pyGridProps the format stays null.
				if (gridProperty != null) {	        
					ClipboardPage pyGridProps = gridProperty.getPageValue();
					format = pyGridProps.getStringIfPresent("pyEditFormat");            
					if (format != null && "Other".equals(format)) {
						format = pyGridProps.getStringIfPresent("pyEditFormatOther");
					}
				}
			} else if ("Rule-HTML-Harness".equals(pageClassname)) {
				/**
				 * OK to have nothing in this case.
				 */
			} else {
				/**
				 * Log any other page class as unexpected.
				 */
				oLog.error("ModalDialog.getFormatFromModel() unexpected page class " + pageClassname);
			} 
			return format;
		}

	}

}
