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
 * UI Component backing classes for Control type components.
 *
 *  Control specific info:
 *   1) Keeps references to Style formats identified within a Harness or View.
 *   2) Control specific fetching of style formats from Pega-UIComponent instance in clipboard obtained from a  UI Rule operation.
 *   3) Sets additional required control names if control includes a label property.
 */

public class Control extends BaseProcessor {

	public static final String VERSION = ModuleVersion.register("$Id: Control.java 0 2019-10-10 14:59:51Z - $");

	static final LogHelper oLog = new LogHelper(Control.class);

	/**
	 * Label component.  Controls with an included label register this component as an additional component.
	 */
	public class PxLabel
	extends Control
	{
		public PxLabel()
		{
			super("pxLabel", false, false);
			defaultFormat = "Standard (label)";
		}

		/**
		 *
		 * Format attribute read from pyLabelFormat on Pega-UIComponent instances when the label belongs
		 * to an icon with included label, radio buttons, autocomplete or checkbox; otherwise the
		 * generic control lookup is used.
		 *
		 * @param model Model referenced by this component
		 * @return label format
		 */
		@Override
		protected String
		getFormatFromModel
		( final ClipboardPage model )
		{
			String styleFormat = null;
			final String format = model.getStringIfPresent("pyFormat");
			// Only these four control formats take their label style from pyLabelFormat on the
			// owning control; any other format falls through to the generic lookup, so an icon
			// without an included label is styled like a plain control.
			if ( ("pxIcon".equals(format) && model.getBoolean("pyIncludeLabel") )
				||	"pxRadioButtons".equals(format)
                ||  "pxAutoComplete".equals(format)
                ||  "pxCheckbox".equals(format) )
			{
				styleFormat = model.getStringIfPresent( "pyLabelFormat" );
				// "Other" is a marker meaning the real name is free text held in
				// pyLabelFormatOther; the marker itself is never returned.
				if ( "Other".equals( styleFormat)  )
				{
					styleFormat = model.getStringIfPresent( "pyLabelFormatOther" );
				}
			}
			else
			{
				styleFormat = super.getFormatFromModel( model );
			}
			return styleFormat;
		}

	}

	/** Placeholder component named "dummy" without a category.
	 */
	public Control()
	{
		super("dummy", null);
	}

	public Control(final String nm, final boolean bAuto, final boolean bFwk)
	{
		super(nm, ComponentStore.ComponentCategory.CONTROL);
		isAutoControl = bAuto;
		isFrameworkImpl = bFwk;
		cssFormats = new HashSet<String>(1);
		usedFeatures = new HashMap<String,Integer>(1);			// map used for feature usage
	}

	private boolean templated = false;

	@Override
	public boolean isControl() { return true; }

	private boolean isAutoControl = false;
	/** Used to identify components not defined by the customer but added by the product.  Internal use only. */
	public boolean isAuto() { return isAutoControl; }

	/** Used to identify components not defined by the customer but added by the product. */
	private boolean isFrameworkImpl = false;
	@Deprecated
	public boolean isFrameworkImpl() { return isFrameworkImpl; }

	// format recorded when setUsed is called without a model
	String defaultFormat = "Standard";


	/**
	 * Get entire collection of unique CSS formats used by this Control.
	 * @return A collection of unique CSS formats, less sourcing information.
	 */
	@Override
	public Set<String> getCSSFormats() { return cssFormats; }


	/** Get map of features encountered for this Control.
	 *
	 * @see com.lanritec.belvarex.priv.ui.componentusage.component.IComponent#getFeatures()
	 */
	@Override
	public Map<String,Integer> getFeatures()
	{
		return usedFeatures;
	}


	/** Set the control as being used by a process.
	 *
	 *  Must inherently determine what style format is being used by browsing the model
	 *  This would be either the style to use or the CSS class.
	 * @param model The Pega-UIControl property basis, indicating the type of control used.
	 * @return name of style format or CSS class to use.
	 */
	@Override
	public String setUsed(final ClipboardPage model)
	{
		oLog.debug(id() + ".setUsed()");
		// The use is counted before any format is read, so even a model that yields no format
		// raises getUsedCount.
		super.setUsed();

		String format = null;
		if ( model != null )
		{
			format = getFormatFromModel( model );
			// Null, empty or leading-space formats are logged and left out of cssFormats, but the
			// value is still returned to the caller and the use is still counted.
			if ( format == null
                 || format.length() == 0
                 || format.charAt( 0 ) == ' ' )
			{
				oLog.info(id() + ".setUsed() bad style format '" + format + "' from " + model.getReference()
				          			+ " from section " + model.getTopLevelPage().getStringIfPresent("pzInsKey"));
			}
			else
			{
				cssFormats.add( format );
			}
            // save the feature usage for processing later.
            Collection<String> fts = getFeaturesFromModel( model );
            incrementFeatureCount( fts );
		}
		else
		{
			// With no model there is nothing to inspect, so the subclass default ("Standard",
			// "Default" for the rich text editor, "Standard (label)" for labels) is recorded.
			format = defaultFormat;
			cssFormats.add( format );
		}

		oLog.debug(id() + ".setUsed() ... done.  uses=" + getUsedCount());
		// Return the component format.  In text keys this is the canned format name.  In CSS keys this is the style class name.
		return format;
	}

	/** Set the control as being used by a process.
     *
     * @param cssFormat The style format to record as used.
	 */
	public void setUsed(final String cssFormat)
	{
		super.setUsed();
		// Unlike the model variant, an empty string is rejected here but a leading space is
		// accepted.
		if (cssFormat != null && cssFormat.length() != 0)
		{
			cssFormats.add(cssFormat);
		}
		else
		{
			oLog.info(id() + ".setUsed() null/empty format passed in");
		}
	}

	/** Record that a feature was used on the Control component.
	 *
	 * @param feature
	 */
	public void setUsedFeature(final String feature)
	{
		// Each feature call counts as one more use of the control besides updating the feature
		// counts.
		super.setUsed();
		incrementFeatureCount( feature );
	}
	/** Record that features were used on the Control component.
	 *
	 * @param feature
	 */
	public void setUsedFeature(final Collection<String> feature)
	{
		super.setUsed();
		incrementFeatureCount( feature );
	}

	/** Mark the Control Instance as being templated.
	 */
	public void setTemplated()
	{
		templated = true;
	}

	/**
	 * Reset objects state.
	 */
	@Override
	public void reset()
	{
		super.reset();
		templated = false;
		// Only collected usage is cleared; the feature keys seeded by constructors are handled by
		// usedFeaturesClear, so a reset control keeps the same cssFormats set instance.
		cssFormats.clear();
		usedFeaturesClear();
	}
    /**
     * Return the format (style format or CSS name).
     * @param model Control model with reference to pyModes, pyLabelFormat and/or pyLabelFormatOther.
     * @return String The style format or CSS class name.
     *
     * Labels and paragraphs read pyLabelFormat, defaulting to "Standard".  Other controls read
     * pyStyleName (or pyStyleNameOther) from pyModes[2], falling back to pyLabelFormat (or pyLabelFormatOther).
     */
	protected String getFormatFromModel(final ClipboardPage model)
	{
		oLog.debug( id() + ".getFormatFromModel(" + model.getReference() + ")" );
		String styleFormat = null;
		final String type = model.getStringIfPresent( "pyType" );
		oLog.debug( "  pyType=" + type );
		if ( "LABEL".equals( type )
			 || "PARAGRAPH".equals( type ))
		{
			// For Labels & Paragraphs the 'Format' selection has no bearing
			styleFormat = model.getStringIfPresent( "pyLabelFormat" );
			oLog.debug( "  pyLabelFormat=" + styleFormat );
			if ( styleFormat == null )
			{
				// set default as in UI
				styleFormat = "Standard";
			}
		}
		else
		{
			// First check if a more specific CSS' been defined.
			final ClipboardProperty modes = model.getIfPresent( "pyModes" );
			// pyModes[2] is read only when there are exactly two modes; a list of one or three
			// modes goes straight to the label format fallback.
			if ( modes != null  && modes.size() == 2 )
			{
				final ClipboardPage modes2 = modes.getPageValue( 2 );
				if ( modes2 != null )
				{
					styleFormat = modes2.getStringIfPresent( "pyStyleName" );
					oLog.debug( "  pyStyleName=" + styleFormat );

					// "Other" means the actual class name is in pyStyleNameOther.
					if ("Other".equals( styleFormat ))
					{
						styleFormat = modes2.getStringIfPresent("pyStyleNameOther");
						oLog.debug( "  pyStyleNameOther=" + styleFormat );
					}
                    if ( styleFormat != null && styleFormat.length() > 0 )
                    {
                       // A value starting with a double quote is treated as unresolved and
                       // discarded, which lets the label format fallback below take over.
                       if (styleFormat.charAt(0) == '"')
                       {
                          // unhandled styles go here...
                          oLog.info(id() + ".getFormatFromModel() unresolved style format '" + styleFormat
                                + "' from " + model.getReference()
                                + " from section " + model.getTopLevelPage().getStringIfPresent("pzInsKey"));
                          styleFormat = null;
                       }
                    }
				}
			}

			// Also reached when pyStyleName was missing, empty after "Other", or rejected above.
			if ( styleFormat == null )
			{
				styleFormat = model.getStringIfPresent( "pyLabelFormat" );
				oLog.debug( "  pyLabelFormat=" + styleFormat );
				if ( "Other".equals( styleFormat ) )
				{
					styleFormat = model.getStringIfPresent( "pyLabelFormatOther" );
					oLog.debug( "  pyLabelFormatOther=" + styleFormat );
				}
			}
		}

		oLog.debug( id() + ".getFormatFromModel() ... done. styleFormat='" + styleFormat + "'" );
		return styleFormat;
	}

	/** This method extract feature information out of the Pega-UIControl of derived controls.
     *
     * @param model the Pega-UIControl property for the component.
     * @return collection of string feature names for the model (can be null).
     */
    protected Collection<String> getFeaturesFromModel(final ClipboardPage model)
    {
        // Base controls report no features; incrementFeatureCount then receives null, so
        // overriding classes decide which features exist.
        return null;
    }

    /** Load the list of text format type features and initialize to zero.
     */
    void setupTextFeatures()
    {
        // Seeds every text format type at zero so reports list unused types as well; a
        // pyFormatType outside this list is added by incrementFeatureCount as it is met.
        usedFeatures.put( "none", 0 );
        usedFeatures.put( "date", 0);
        usedFeatures.put( "datetime", 0);
        usedFeatures.put( "email", 0);
        usedFeatures.put( "number", 0);
        usedFeatures.put( "tel", 0);
        usedFeatures.put( "text", 0);
        usedFeatures.put( "truefalse", 0 );
        usedFeatures.put( "url", 0);
    }
    /** Utility method used by the text type controls to extract pyFormatType from pyModes.
     *
     * @param model
     * @param multimodes when true mode 1 is read in addition to mode 2
     * @param defaultValue value to add when a mode has no pyFormatType.
     * @return Collection with the format types found.
     */
    Collection<String> getFormatTypesFromModes(final ClipboardPage model, final boolean multimodes,
                                                         final String defaultValue)
    {
        final Collection<String> feature = new ArrayList<String>(5);
        // getProperty and getPageValue are used without null checks, so the model must carry
        // pyModes, with page 1 present when multimodes is set and page 2 when there are at least
        // two modes.
        final ClipboardProperty modes = model.getProperty("pyModes");
        final int modesLength = modes.size();
        String s1 = null;

        // If multiple modes? - extract from mode 1.
        if (multimodes && modesLength >= 1)
        {
            final ClipboardPage modes1 = modes.getPageValue(1);
            s1 = modes1.getStringIfPresent("pyFormatType");
            // The default stands in for a missing pyFormatType so every inspected mode adds
            // exactly one entry.
            feature.add( s1 != null ? s1 : defaultValue);
        }

        // look at mode 2 for format type.
        if (modesLength >= 2)
        {
            final ClipboardPage modes2 = modes.getPageValue(2);
            s1 = modes2.getStringIfPresent("pyFormatType");
            feature.add( s1 != null ? s1 : defaultValue);
        }

        return feature;
    }

	/**
	 * Dropdown component implementation.
	 */
	public class PxDropdown
	extends Control
	{
		public PxDropdown()
		{
			super("pxDropdown", true, false);
            setupTextFeatures();
		}

        @Override
        protected Collection<String> getFeaturesFromModel(final ClipboardPage model)
        {
            // mode 2 only
            return getFormatTypesFromModes(model, false, "none");
        }

	}


	/**
	 * URL component implementation.
	 */
	public class PxUrl
	extends Control
	{
		public PxUrl(  )
		{
			super(( "pxURL" ), true, false);
            setupTextFeatures();
		}

        @Override
        protected Collection<String> getFeaturesFromModel(final ClipboardPage model)
        {
            // multimodal (1 and 2)
            return getFormatTypesFromModes(model, true, "url");
        }
	}

	/**
	 * Number component implementation.
	 */
	public class PxNumber
	extends Control
	{
		public PxNumber(  )
		{
			super(( "pxNumber" ), true, false);
            setupTextFeatures();
		}

        @Override
        protected Collection<String> getFeaturesFromModel(final ClipboardPage model)
        {
            // multimodal (1 and 2)
            return getFormatTypesFromModes(model, true, "number");
        }
	}

	/**
	 * Text Input component implementation.
	 */
	public class PxTextInput
	extends Control
	{
		public PxTextInput(  )
		{
			super(( "pxTextInput" ), true, false);
            setupTextFeatures();
		}

        @Override
        protected Collection<String> getFeaturesFromModel(final ClipboardPage model)
        {
            // multimodal (1 and 2)
            return getFormatTypesFromModes(model, true, "none");
        }

        /**
         *  Text Inputs can either use the new styling architecture or the old hosted label.
         */
		@Override // method overriden from Control
		protected String getFormatFromModel(final ClipboardPage model)
		{
			String styleFormat = null;

			final ClipboardProperty modes = model.getIfPresent( "pyModes" );
			if ( modes != null )
			{
				// Text inputs read the newer style from pyModes[1] regardless of how many modes
				// exist, unlike the base lookup on pyModes[2].
				final ClipboardPage modes1 = modes.getPageValue( 1 );
				if ( modes1 != null )
				{
					styleFormat = modes1.getStringIfPresent("pyStyleNameOther");
					oLog.debug( "  pyStyleNameOther=" + styleFormat );
					if ( styleFormat != null && styleFormat.length() > 0 )
					{
						if (styleFormat.charAt(0) == '"')
						{
							// unhandled styles go here...
							oLog.info(id() + ".getFormatFromModel() unresolved style format '" + styleFormat
								+ "' from " + model.getReference()
								+ " from section " + model.getTopLevelPage().getStringIfPresent("pzInsKey"));
							styleFormat = null;
						}
					}
				}
			}

			// Falls back to the older label format when no usable style was found.
			if ( styleFormat == null )
			{
                // not using styles yet - old format
			    styleFormat = model.getStringIfPresent("pyLabelFormat");
			    oLog.debug( "  pyLabelFormat=" + styleFormat );
			    if ( "Other".equals(styleFormat) )
			    {
	                 styleFormat = model.getStringIfPresent("pyLabelFormatOther");
			         oLog.debug( "  pyLabelFormatOther=" + styleFormat );
			    }

			}
			return styleFormat;
		}

	}

	/**
	 * Text Area component implementation.
	 */
	public class PxTextArea
	extends Control
	{
		public PxTextArea(  )
		{
			super(( "pxTextArea" ), true, false);
            setupTextFeatures();
		}

        @Override
        protected Collection<String> getFeaturesFromModel(final ClipboardPage model)
        {
            // mode 2 only
            return getFormatTypesFromModes(model, false, "none");
        }

	}

    /**
     * Display Text component implementation.
     */
    public class PxDisplayText
    extends Control
    {
        public PxDisplayText(  )
        {
            super(( "pxDisplayText" ), true, false);
            setupTextFeatures();
        }

        /**
         * The list is shared across calls and returned as is, so callers must not change it.
         */
        final List<String> addCmpnts = new ArrayList<String>(Arrays.asList(new String[]{"pxLabel:control"}));
        @Override
        public List<String> additionalComponents( final ClipboardPage model ){ return addCmpnts; }

        /**
         *  Display Text reads the style from pyModes[1] only; there is no fallback to the old label format.
         */
        @Override // method overriden from Control
        protected String getFormatFromModel(final ClipboardPage model)
        {
            oLog.debug( id() + ".getFormatFromModel(" + model.getReference() + ")" );
            String styleFormat = null;

            // No fallback: a display text without a usable pyModes[1] style returns null, which
            // setUsed logs as a bad format.
            final ClipboardProperty modes = model.getIfPresent( "pyModes" );
            if ( modes != null )
            {
                final ClipboardPage modes1 = modes.getPageValue( 1 );
                if ( modes1 != null )
                {
                    styleFormat = modes1.getStringIfPresent("pyStyleNameOther");
                    oLog.debug( "  pyStyleNameOther=" + styleFormat );
                    if ( styleFormat != null && styleFormat.length() > 0 )
                    {
                        if (styleFormat.charAt(0) == '"')
                        {
                            // unhandled styles go here...
                            oLog.info(id() + ".getFormatFromModel() unresolved style format '" + styleFormat
                                + "' from " + model.getReference()
                                + " from section " + model.getTopLevelPage().getStringIfPresent("pzInsKey"));
                            styleFormat = null;
                        }
                    }
                }
            }

            oLog.debug( id() + ".getFormatFromModel() ... done. styleFormat='" + styleFormat + "'" );
            return styleFormat;
        }

        @Override // method overriden from Control
        protected Collection<String> getFeaturesFromModel(final ClipboardPage model)
        {
            return getFormatTypesFromModes(model, false, "none");
        }
    }

	/**
	 * AutoComplete component implementation.
	 */
	public class PxAutoComplete
	extends Control
	{
		public PxAutoComplete(  )
		{
			super(( "pxAutoComplete" ), true, false);
            // Seeded before the text types so AutoComplete reports combo box and list/table
            // presentation alongside the format type.
            usedFeatures.put( "combobox", 0);
            usedFeatures.put( "list", 0 );
            usedFeatures.put( "table", 0);
            setupTextFeatures();
		}

		final List<String> addCmpnts = new ArrayList<String>(Arrays.asList(new String[]{"pxLabel:control"}));

		@Override
		public List<String> additionalComponents( final ClipboardPage model )
		{
			return addCmpnts;
		}

        @Override
        protected Collection<String> getFeaturesFromModel(final ClipboardPage model)
        {
            boolean t1;
            String s1;
            final Collection<String> feature = new ArrayList<String>(5);
            // pyModes pages 1 and 2 must both exist; either missing fails here rather than
            // returning an empty collection.
            final ClipboardProperty modes = model.getProperty("pyModes");
            final ClipboardPage modes1 = modes.getPageValue(1);
            final ClipboardPage modes2 = modes.getPageValue(2);

            t1 = modes1.getBoolean("pyDisplayAsComboBox");
            if (t1)
                feature.add("combobox");

            t1 = modes1.getBoolean("pyLightWeightAutoComplete");
            // Exactly one of "list" or "table" is always added, so each use counts one
            // presentation mode.
            feature.add(t1 ? "list" : "table");

            s1 = modes2.getStringIfPresent("pyFormatType");
            // Unlike the shared helper, a missing format type counts as "text" here.
            feature.add( (s1 != null) ?  s1 : "text");

            return feature;
        }


		/**
		 * Custom code to fetch style info.
		 */
		@Override
		protected String getFormatFromModel( final ClipboardPage model )
		{
			String styleFormat = null;

			final ClipboardProperty modes = model.getIfPresent( "pyModes" );
			if ( modes != null )
			{
				final ClipboardPage modes1 = modes.getPageValue( 1 );
				if ( modes1 != null )
				{
					styleFormat = modes1.getStringIfPresent("pyStyleNameOther");
					oLog.debug( "PxAutoComplete.getFormatFromModel(" + model.getReference() +
								") pyStyleName=" + styleFormat );
					if (styleFormat != null && styleFormat.length() > 0)
					{
						if (styleFormat.charAt(0) == '"')
						{
							// unhandled styles go here...
							oLog.info(id() + ".getFormatFromModel() unresolved style format '" + styleFormat
								+ "' from " + model.getReference()
								+ " from section " + model.getTopLevelPage().getStringIfPresent("pzInsKey"));
							styleFormat = null;
						}
					}
				}
			}

			return styleFormat;
		}
	}

	/**
	 * Checkbox control implementation.
	 */
	public class PxCheckbox
	extends Control
	{
		public PxCheckbox(  )
		{
			super(( "pxCheckbox" ), true, false);
            // Checkboxes seed only the four format types they use, not the full text list from
            // setupTextFeatures.
            usedFeatures.put( "none", 0 );
            usedFeatures.put( "number", 0 );
            usedFeatures.put( "text", 0 );
            usedFeatures.put( "truefalse", 0);
		}

		final List<String> addCmpnts = new ArrayList<String>(Arrays.asList(new String[]{"pxLabel:control"}));

		@Override
		public List<String> additionalComponents( final ClipboardPage model )
		{
			return addCmpnts;
		}

        @Override
        protected Collection<String> getFeaturesFromModel(final ClipboardPage model)
        {
            // mode 2 only
            return getFormatTypesFromModes(model, false, "truefalse");
        }

		/**
		 * Custom code to fetch style info.
		 */
		@Override
		protected String getFormatFromModel( final ClipboardPage model )
		{
			String styleFormat = null;

			final ClipboardProperty modes = model.getIfPresent( "pyModes" );
			if ( modes != null )
			{
				final ClipboardPage modes1 = modes.getPageValue( 1 );
				if ( modes1 != null )
				{
					styleFormat = modes1.getStringIfPresent("pyStyleNameOther");
					oLog.debug( "PxCheckbox.getFormatFromModel(" + model.getReference() +
								") pyStyleName=" + styleFormat );
					if (styleFormat != null && styleFormat.length() > 0)
					{
						if (styleFormat.charAt(0) == '"')
						{
							// unhandled styles go here...
							oLog.info(id() + ".getFormatFromModel() unresolved style format '" + styleFormat
								+ "' from " + model.getReference()
								+ " from section " + model.getTopLevelPage().getStringIfPresent("pzInsKey"));
							styleFormat = null;
						}
					}
				}
			}

			return styleFormat;
		}
	}

	/**
	 * Icon component implementation.  The canned icon name is used as the format.
	 */
	public class PxIcon
	extends Control
	{
		public PxIcon(  )
		{
			super(( "pxIcon" ), true, false);
		}

		final List<String> addCmpnts = new ArrayList<String>(Arrays.asList(new String[]{"pxLabel:control"}));

		@Override
		public List<String> additionalComponents( final ClipboardPage model )
		{
			// A null result means no extra pxLabel component is registered for icons without an
			// included label.
			return model.getBoolean("pyIncludeLabel") ? addCmpnts : null;
		}

		/**
		 * Custom code to fetch style info.
		 */
		@Override
		protected String getFormatFromModel( final ClipboardPage model )
		{
			String styleFormat = null;

			final ClipboardProperty modes = model.getIfPresent( "pyModes" );
			if ( modes != null && modes.size() == 2 )
			{
				final ClipboardPage modes2 = modes.getPageValue( 2 );
				if ( modes2 != null )
				{
					// The canned icon name, not a CSS class, is recorded as the icon's format.
					styleFormat = modes2.getStringIfPresent("pyCannedIcon");
					oLog.debug( "getFormatFromModel(" + model.getReference() +
								") pyStyleName=" + styleFormat );
					if (styleFormat != null && styleFormat.length() > 0)
					{
						if (styleFormat.charAt(0) == '"')
						{
							// unhandled styles go here...
							oLog.info(id() + ".getFormatFromModel() unresolved style format '" + styleFormat
								+ "' from " + model.getReference()
								+ " from section " + model.getTopLevelPage().getStringIfPresent("pzInsKey"));
							styleFormat = null;
						}
					}
				}
			}

			return styleFormat;
		}
	}

	/**
	 * Radio buttons control implementation.
	 */
	public class PxRadioButtons
	extends Control
	{
		public PxRadioButtons(  )
		{
			super(( "pxRadioButtons" ), true, false);
		}

		final List<String> addCmpnts = new ArrayList<String>(Arrays.asList(new String[]{"pxLabel:control"}));

		@Override
		public List<String> additionalComponents( final ClipboardPage model )
		{
			return addCmpnts;
		}

		/**
		 * Custom code to fetch style info.
		 */
		@Override // Method overriden from Control
		protected String getFormatFromModel( final ClipboardPage model )
		{
			String styleFormat = null;

			final ClipboardProperty modes = model.getIfPresent( "pyModes" );
			if ( modes != null )
			{
				final ClipboardPage modes1 = modes.getPageValue( 1 );
				if ( modes1 != null )
				{
					styleFormat = modes1.getStringIfPresent("pyFormatRG");
					oLog.debug( "getFormatFromModel(" + model.getReference() +
								") pyStyleName=" + styleFormat );
					// Lowercase "other" here, unlike the "Other" marker tested by the other
					// controls.
					if ( "other".equals( styleFormat)  )
					{
						styleFormat = modes1.getStringIfPresent("pyFormatTextRG");
					}

					if (styleFormat != null && styleFormat.length() > 0)
					{
						if (styleFormat.charAt(0) == '"')
						{
							// unhandled styles go here!
							oLog.info(id() + ".getFormatFromModel() unresolved style format '" + styleFormat
								+ "' from " + model.getReference()
								+ " from section " + model.getTopLevelPage().getStringIfPresent("pzInsKey"));
							styleFormat = null;
						}
					}
				}
			}
			// Radio buttons always return a format, so setUsed never logs them as bad.
			if ( styleFormat == null )
			{
				// apply default as in UI
				styleFormat = "Standard";
			}

			return styleFormat;
		}
	}

	/**
	 * Menu control implementation.
	 */
	public class PxMenu
	extends Control
	{
		public PxMenu(  )
		{
			super(( "pxMenu" ), true, false);
		}

		/**
		 * Custom code to fetch style info.
		 */
		@Override
		protected String getFormatFromModel( final ClipboardPage model )
		{
			oLog.debug("getFormatFromModel(" + model.getReference() + ")");

			String styleFormat = null;

			final ClipboardProperty modes = model.getIfPresent( "pyModes" );
			if ( modes != null && modes.size() == 2 )
			{
				final ClipboardPage modes2 = modes.getPageValue( 2 );
				if ( modes2 != null )
				{
					styleFormat = modes2.getStringIfPresent("pyStyleNameOther");
					oLog.debug( "getFormatFromModel(" + model.getReference() +
								") pyStyleName=" + styleFormat );
					// The "Standard" default applies only when page 2 exists; a missing or short
					// pyModes returns null.
					if ( styleFormat == null )
					{
						// apply default as in UI
						styleFormat = "Standard";
					}
				}
				else
				{
					oLog.error("getFormatFromModel(" + model.getReference() +
										") could not find pyModes[2] page, from section " +
										model.getTopLevelPage().getStringIfPresent("pzInsKey"));
				}
			}

			return styleFormat;
		}
	}

    /**
     * Rich text editor control implementation.
     */
    public class PxRichTextEditor
    extends Control
    {
        public PxRichTextEditor(  )
        {
            super(( "pxRichTextEditor" ), true, false);

            // rte has a default 'style' format
            defaultFormat = "Default";

            // intialize the features map for the RTE with supported features.
            usedFeatures.put("indent", 0);
            usedFeatures.put("undo", 0);
            usedFeatures.put("clipboard", 0);
            usedFeatures.put("justify", 0);
            usedFeatures.put("spellchecker", 0);
            usedFeatures.put("maximize", 0);
            usedFeatures.put("link", 0);
            usedFeatures.put("source", 0);
            usedFeatures.put("table", 0);
            usedFeatures.put("font", 0);
            usedFeatures.put("codesnippet", 0);
            usedFeatures.put("SimpleImage", 0);
            // Keys match the names added by getFeaturesFromModel below; adding a toolbar option
            // needs both places changed so the report lists it even at zero.
            usedFeatures.put("DivArea", 0);
        }

        /**
         * Custom code to fetch style info.
         */
        @Override
        protected String getFormatFromModel( final ClipboardPage model )
        {
            String styleFormat = null;

            final ClipboardProperty modes = model.getIfPresent( "pyModes" );
            if ( modes != null )
            {
                final ClipboardPage modes1 = modes.getPageValue( 1 );
                if ( modes1 != null )
                {
                    styleFormat = modes1.getStringIfPresent("pyStyleNameOther");
                    oLog.debug( "getFormatFromModel(" + model.getReference() +
                                ") pyStyleName=" + styleFormat );
                    if (styleFormat != null && styleFormat.length() > 0)
                    {
                        if (styleFormat.charAt(0) == '"')
                        {
                            // unhandled styles go here...
                            oLog.info(id() + ".getFormatFromModel() unresolved style format '" + styleFormat
                                + "' from " + model.getReference()
                                + " from section " + model.getTopLevelPage().getStringIfPresent("pzInsKey"));
                            styleFormat = null;
                        }
                    }
                }
            }
            if ( styleFormat == null )
            {
                // apply default as in UI
                styleFormat = "Default";
            }

            return styleFormat;
        }

        final List<String> addCmpnts = new ArrayList<String>(Arrays.asList(new String[]{"pxLabel:control"}));

        @Override
        public List<String> additionalComponents( final ClipboardPage model )
        {
            return addCmpnts;
        }

        @Override
        protected Collection<String> getFeaturesFromModel(final ClipboardPage model)
        {
            boolean t1;
            final Collection<String> feature = new ArrayList<String>(3);
            final ClipboardProperty modes = model.getProperty("pyModes");
            final ClipboardPage modes1 = modes.getPageValue(1);
            // Both pages are required; only pyEnableDivBasedRTE comes from page 2.
            final ClipboardPage modes2 = modes.getPageValue(2);

            t1 = modes1.getBoolean("pyShowIndentation");
            if (t1)
                feature.add("indent");

            t1 = modes1.getBoolean("pyShowUndoRedo");
            if (t1)
                feature.add("undo");

            t1 = modes1.getBoolean("pyShowCopyPaste");
            if (t1)
                feature.add("clipboard");

            t1 = modes1.getBoolean("pyShowAlignment");
            if (t1)
                feature.add("justify");

            t1 = modes1.getBoolean("pyShowSpellChecking");
            if (t1)
                feature.add("spellchecker");

            t1 = modes1.getBoolean("pyShowFullScreen");
            if (t1)
                feature.add("maximize");

            t1 = modes1.getBoolean("pyShowLink");
            if (t1)
                feature.add("link");

            t1 = modes1.getBoolean("pyShowSourceCode");
            if (t1)
                feature.add("source");

            t1 = modes1.getBoolean("pyShowTableEditor");
            if (t1)
                feature.add("table");

            t1 = modes1.getBoolean("pyShowFontAndSize");
            if (t1)
                feature.add("font");

            t1 = modes1.getBoolean("pyShowCodeSnippetPlugin");
            if (t1)
                feature.add("codesnippet");

            t1 = modes1.getBoolean("pyShowImagePicker");
            if (t1)
                feature.add("SimpleImage");

            t1 = modes2.getBoolean("pyEnableDivBasedRTE");
            if (t1)
                feature.add("DivArea");

            return feature;
        }
    }
}
