/*
 * Streams a chart configuration as nested JSON through the object, array and option writers
 * inherited from AbstractJsonDataGenerator, reading almost every value from the configuration's
 * Presentation. generate opens an unnamed root object and fills it with the chart, data, other and
 * annotations sections in that order. The "chart" object gathers theme, title, palette, number
 * format, legend, tooltip, fixed defaults and custom options. genData and genOther write nothing
 * here and can be overridden. Every start call is paired with an end call, including on skipped
 * items, so the JSON nesting stays balanced.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.DimensionOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.AnnotationGroup;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.AnnotationItem;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Annotations;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ArcAnnotationItem;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.CircleAnnotationItem;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Format;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Legend;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.LineAnnotationItem;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.NumberFormat;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.PolygonAnnotationItem;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Presentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.RectangleAnnotationItem;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.SeriesFormat;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ShapeAnnotationItem;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Title;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Tooltip;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Presentation data generator for Fusion JSON API
 */
public class FusionJsonDataGenerator extends AbstractJsonDataGenerator {
	public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
	/**
	 * ModuleVersion.register runs when the class is initialised, and its return value becomes the
	 * public constant.
	 */
	public static final String VERSION = ModuleVersion.register(
		"$Id: FusionJsonDataGenerator.java 0 2019-10-10 14:59:44Z - $");
	private static final LogHelper oLog = new LogHelper(FusionJsonDataGenerator.class);

	/**
	 * Final, so subclasses change the output only through the protected gen methods; the base
	 * generate runs before the root object is opened.
	 */
	@Override public final void generate(DimensionOutput out, StreamBuilderToolKit tools) {
		super.generate(out, tools);

		// start
		startObject(null, tools);

		// Keys are streamed in call order, so the sections appear in the JSON in exactly this
		// sequence; moving a call moves its section.
		genChart(out, tools);
		genData(out, tools);
		genOther(out, tools);
		genAnnotations(out, tools);

		// end
		endObject(tools);
	}

	/**
	 * Generate general chart properties
	 */
	protected void genChart(DimensionOutput out, StreamBuilderToolKit tools) {
		Presentation p = out.getConfiguration().getPresentation();
		
		// Every option the following calls write lands inside the "chart" object until endObject;
		// custom options come last, after all built-in keys.
		startObject("chart", tools);
		genTheme(out, p, tools);
		genTitle(out, tools);
		genPalette(out, tools);
		genNumeric(out, tools);
		genLegend(out, tools);
		genTooltips(out, tools);
		genChartOptions(out, tools);
		genCustomOptions(out, tools);
		endObject(tools);
	}

	/**
	 * Generate theme configuration
	 */
	protected void genTheme(DimensionOutput out, Presentation p, StreamBuilderToolKit tools) {
		// The theme names arrive as a single string from Presentation and are passed through
		// unchanged.
		appendOption(out, "theme", p.getThemeNamesAsString(), tools, false);

	}

	protected void genTitle(DimensionOutput out, StreamBuilderToolKit tools) {
		Title t = out.getConfiguration().getPresentation().getTitle();

		// A missing or disabled title writes no caption keys at all.
		if (t == null || !t.isEnabled())
			return;

		// caption
		appendOption(out, "caption", t.getText(), tools, false);
		appendOption(out, "captionFontSize", t.getSize(), tools, false);
		
		// Only boldness reaches the output: REGULAR and ITALIC give "0", BOLD and BOLD_ITALIC give
		// "1", so italic is dropped. A null style throws NullPointerException in the switch.
		switch (t.getStyle()){
		case REGULAR: case ITALIC: //NON-NLS
			appendOption(out, "captionFontBold", "0", tools, false); //NON-NLS
			break;
		case BOLD: case BOLD_ITALIC:
			appendOption(out, "captionFontBold", "1", tools, false); //NON-NLS
			break;
		}
	}

	/**
	 * Writes each custom key/value pair verbatim with appendString, in the map's iteration order;
	 * a null or empty map writes nothing.
	 */
	private final void genCustomOptions(DimensionOutput out, StreamBuilderToolKit tools) {
		Map<String, String> opts = out.getConfiguration().getCustomOptions();
		if (opts != null && !opts.isEmpty()) {
			Iterator<Map.Entry<String, String>> it = opts.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, String> e = it.next();
				appendString(e.getKey(), e.getValue(), tools, false);
			}
		}
	}


	/**
	 * Generate default chart Options
	 */
	protected void genChartOptions(DimensionOutput out, StreamBuilderToolKit tools) {
		Presentation p = out.getConfiguration().getPresentation();

		// These keys are written on every call with constant values, whatever the configuration
		// holds.
		appendOption(out, "legendBorderThickness", "0", tools, false);
		appendOption(out, "legendBorderAlpha", "0", tools, false);
		appendOption(out, "showPlotBorder", "0", tools, false);
		appendOption(out, "use3dlighting", "0", tools, false); //NON-NLS
		appendOption(out, "showshadow", "0", tools, false);
		appendOption(out, "canvasBorderAlpha", "0", tools, false);
		appendOption(out, "showAlternateHGridColor", "0", tools, false);
		appendOption(out, "showAlternateVGridColor", "0", tools, false);
		// The gradient colour is written as an empty string rather than being left out.
		appendOption(out, "plotGradientColor", "", tools, false);
		appendOption(out, "showAboutMenuItem", "0", tools, false);
		appendOption(out, "showPrintMenuItem", "0", tools, false); //NON-NLS
		appendOption(out, "manageResize", "1", tools, false);
		appendOption(out, "legendShadow", "0", tools, false);
		appendOption(out, "canvasBGAlpha", "0", tools, false); //NON-NLS		
		appendOption(out, "baseFont", "OpenSans", tools, false); //NON-NLS
		appendOption(out, "canvasBGColor", "FFFFFF", tools, false);
		appendOption(out, "unescapeLinks", "0", tools, false);
		
		// The configured values follow the fixed defaults. Only bgColor goes through the IfNotNull
		// variant; alpha, border and value font size use plain appendOption.
		appendOption(out, "bgAlpha", p.getBackgroundAlpha(), tools, false);
		appendOptionIfNotNull(out, "bgColor", p.getBackgroundColor(), tools, false); //NON-NLS

		appendOption(out, "showBorder", p.isBorderEnabled(), tools, false);
		
		appendOption(out, "valueFontSize", p.getValueFontSize(), tools, false);
	}

	/**
	 * Generate Tooltip configuration
	 */
	protected void genTooltips(DimensionOutput out, StreamBuilderToolKit tools) {
		Tooltip tip = out.getConfiguration().getPresentation().getTooltip();

		// A missing tooltip or disabled tooltips produce only showToolTip "0" and no styling keys.
		if (tip == null || !out.getConfiguration().getPresentation().isTooltipsEnabled()) {
			appendOption(out, "showToolTip", "0", tools, false); //NON-NLS
			return;
		}

		// The getter chains need non-null background, border, text and colour objects; a null link
		// throws NullPointerException before the IfNotNull check is reached.
		appendOptionIfNotNull(out, "toolTipBgColor", tip.getBackground().getColor().getColor(), tools, false); //NON-NLS
		appendOptionIfNotNull(out, "toolTipBgAlpha", tip.getBackground().getColor().getAlpha(), tools, false); //NON-NLS
		appendOptionIfNotNull(out, "toolTipBorderColor", tip.getBorder().getColor().getColor(), tools, false); //NON-NLS
		appendOptionIfNotNull(out, "toolTipBorderAlpha", tip.getBorder().getColor().getAlpha(), tools, false); //NON-NLS
		appendOptionIfNotNull(out, "toolTipBorderRadius", tip.getBorder().getCornerRadius(), tools, false); //NON-NLS
		appendOptionIfNotNull(out, "toolTipBorderThickness", tip.getBorder().getWidth(), tools, false); //NON-NLS
		appendOptionIfNotNull(out, "toolTipColor", tip.getText().getColor().getColor(), tools, false); //NON-NLS
		appendOptionIfNotNull(out, "toolTipSepChar", tip.getText().getSeparator(), tools, false); //NON-NLS
		appendOptionIfNotNull(out, "showToolTipShadow", tip.showShadow(), tools, false); //NON-NLS
		// showToolTip "1" is written last, only after every styling key.
		appendOption(out, "showToolTip", "1", tools, false); //NON-NLS
	}

	/**
	 * Generate chart palette colors
	 */
	protected void genPalette(DimensionOutput out, StreamBuilderToolKit tools) {
		// The palette list must be non-null because size() is called on it.
		List<String> paletteList = out.getConfiguration().getPresentation().getPaletteColors();
		StringBuffer buffer = new StringBuffer();
		
		// generate each palette color
		if (paletteList.size() > 0) {
			Iterator<String> paletteIter = paletteList.iterator();
			while (paletteIter.hasNext()) {
				// Each colour gets a "#" prefix and the colours are comma-joined with no trailing
				// comma; ["FF0000","00FF00"] gives "#FF0000,#00FF00". An empty list writes no
				// palettecolors key.
				buffer.append("#").append(paletteIter.next()); //NON-NLS
				if (paletteIter.hasNext()) {
					buffer.append(","); //NON-NLS
				}
			}
			appendOption(out, "palettecolors", buffer.toString(), tools, false); //NON-NLS
		}
	}



	/**
	 * Generate Numeric properties
	 */
	protected final void genNumeric(DimensionOutput out, Format f, String pfx, StreamBuilderToolKit tools) {
		// defaults
		int decimals = -1;
		// These defaults are kept when f is not a NumberFormat, including when it is null, since
		// instanceof is false for null. They give plain numbers, scaling by 1000 through K, M, B,
		// T, no prefix or suffix, and no decimals setting (-1).
		String formatNumber = "0"; //NON-NLS
		String formatNumberScale = "1"; //NON-NLS
		String numberScaleUnit = "K,M,B,T"; //NON-NLS
		String numberScaleValue = "1000,1000,1000,1000"; //NON-NLS
		String numberPrefix = "";
		String numberSuffix = "";

		if (f instanceof NumberFormat) {
			NumberFormat format = (NumberFormat) f;

			decimals = format.getDecimals();
			numberScaleUnit = format.getScaleUnit();
			numberScaleValue = format.getScaleValue();

			// Number formatting is switched on if any of three holds: a non-empty symbol value,
			// separators enabled, or decimals of 0 or more. Decimals 2 with no symbol and no
			// separators still gives formatNumber "1".
			if (!(format.getSymbolValue() == null || format.getSymbolValue().isEmpty()) ||
				 format.isSeperators() || decimals > -1) {
				formatNumber = "1"; //NON-NLS 
			} 
			
			// handle currency
			if ("currency".equalsIgnoreCase(format.getSymbol())) { //NON-NLS
				// This locale drives both the currency lookup and the probe of symbol position
				// below.
				Locale defaultLocale = format.getLocale();
				
				if ("local".equalsIgnoreCase(format.getCurrencyType())) { //NON-NLS
					String displayCurrencyString = "";
					String strCurrPosition = format.getCurrencyPosition();
					boolean spaceSeparated = false;
					CurrencyProperties currencyProperties;
					
					// tools must also implement PegaAPI, or the cast throws ClassCastException.
					// When the locale is rejected with IllegalArgumentException, the lookup is
					// retried once with Locale.US, and a second failure propagates.
					try {
						currencyProperties = ((PegaAPI)tools).getCurrencyProperties(defaultLocale);
					} catch (IllegalArgumentException iea) {
						currencyProperties = 
								((PegaAPI)tools).getCurrencyProperties(Locale.US);
					}
					

					if ("currencySymbol".equalsIgnoreCase(format.getCurrencyDisplayAs())) { //NON-NLS
						displayCurrencyString = currencyProperties.getSymbol();
						// "default" is matched case-sensitively here, while the other position and
						// type checks ignore case.
						if ("default".equals(strCurrPosition)) { //NON-NLS
							// Find out whether the locale puts the symbol left or right by default
							strCurrPosition = "left"; //NON-NLS
							// The position is found by formatting a sample value with the locale's
							// default currency pattern. If the text ends with the symbol, the
							// position is right; otherwise it stays left.
							String strTempNum = PRNumberFormat.format(defaultLocale.toString(),
									"\tcurrency_default", //NON-NLS
									true,
									displayCurrencyString,0,1);
							if(strTempNum.endsWith(displayCurrencyString))
								strCurrPosition = "right"; //NON-NLS
						}
					} else if ("currencyCode".equalsIgnoreCase(format.getCurrencyDisplayAs())) { //NON-NLS
						displayCurrencyString = currencyProperties.getCurrencyCode();
						if ("default".equals(strCurrPosition)) { //NON-NLS
							strCurrPosition = "right"; //NON-NLS
						}
						// Codes and names are set apart by a space but symbols are not, and both
						// default to the right side. Code "EUR" gives numberSuffix " EUR", while
						// symbol "$" on the left gives numberPrefix "$".
						spaceSeparated = true;
					} else if ("currencyName".equalsIgnoreCase(format.getCurrencyDisplayAs())) { //NON-NLS
						displayCurrencyString = currencyProperties.getCurrencyName();
						if ("default".equals(strCurrPosition)) { //NON-NLS
							strCurrPosition = "right"; //NON-NLS
						}

						spaceSeparated = true;
					} 
					// Set the position of the symbol; only left and right are supported by the graph engine.
					if ("left".equalsIgnoreCase(strCurrPosition)) { //NON-NLS
						if (spaceSeparated) {
							numberPrefix = displayCurrencyString + " ";
						} else {
							numberPrefix = displayCurrencyString;
						}
					} else if ("right".equalsIgnoreCase(strCurrPosition)) { //NON-NLS
						if (spaceSeparated) {
							numberSuffix = " " + displayCurrencyString; //NON-NLS
						} else {
							numberSuffix = displayCurrencyString;
						}
					}
					
						
				} else if ("other".equalsIgnoreCase(format.getCurrencyType())) { //NON-NLS
					// handle custom currency

					if ("left".equalsIgnoreCase(format.getCurrencyPosition())) { //NON-NLS
						// A custom currency symbol is used verbatim with no space, and any
						// position other than left or right leaves it unplaced.
						numberPrefix = format.getOtherCurrencySymbol();
					} else if ("right".equalsIgnoreCase(format.getCurrencyPosition())) { //NON-NLS
						numberSuffix = format.getOtherCurrencySymbol();
					}
				}
			
			} else {
				// handle symbols other than currency

				if ("constant".equalsIgnoreCase(format.getSymbol()) //NON-NLS
						|| "reference".equalsIgnoreCase(format.getSymbol())) { //NON-NLS
					// constant symbol

					if ("left".equalsIgnoreCase(format.getSymbolPosition())) { //NON-NLS
						// Constant and reference symbols share one rule: the symbol value goes
						// before or after the number according to the symbol position. Other
						// symbol kinds add neither.
						numberPrefix = format.getSymbolValue();
					} else if ("right".equalsIgnoreCase(format.getSymbolPosition())) { //NON-NLS
						numberSuffix = format.getSymbolValue();
					}
				}
			}
			
		}

		// A negative decimals value writes an empty decimals key and no forceDecimals. 0 or more
		// writes both, forcing that many digits; decimals 2 gives "2" plus forceDecimals "1".
		if (decimals < 0) {
			appendOption(out, "decimals", "", tools, false); //NON-NLS
		} else {
			appendOption(out, "decimals", "" + decimals, tools, false); //NON-NLS
			appendOption(out, "forceDecimals", "1", tools, false); //NON-NLS
		}

		// The six keys below get pfx prepended, but decimals and forceDecimals never do;
		// formatNumberScale is always "1".
		appendOption(out, pfx + "formatNumber", formatNumber, tools, false); //NON-NLS
		appendOption(out, pfx + "formatNumberScale", formatNumberScale, tools, false); //NON-NLS
		appendOption(out, pfx + "numberScaleUnit", numberScaleUnit, tools, false); //NON-NLS
		appendOption(out, pfx + "numberScaleValue", numberScaleValue, tools, false); //NON-NLS
		appendOption(out, pfx + "numberPrefix", numberPrefix, tools, false); //NON-NLS
		appendOption(out, pfx + "numberSuffix", numberSuffix, tools, false); //NON-NLS
	}

	/**
	 * Generate Numeric properties for given series index
	 */
	protected final void genNumeric(DimensionOutput out, int series, StreamBuilderToolKit tools) {
		Presentation p = out.getConfiguration().getPresentation();
		// A series with no format leaves vf null, so the other overload falls back to its
		// defaults.
		SeriesFormat sf = p.getSeriesFormat(series);

		Format vf = null;
		if (sf != null)
			vf = sf.getValueFormat(0);

		// Only the series' first value format, index 0, is used, and no key prefix is added.
		genNumeric(out, vf, "", tools); //NON-NLS
	}

	/**
	 * Generate Numeric properties
	 */
	protected void genNumeric(DimensionOutput out, StreamBuilderToolKit tools) {
		// The chart-level number format is the one for series 0.
		genNumeric(out, 0, tools);
	}

	/**
	 * Generate legend properties
	 */
	protected void genLegend(DimensionOutput out, StreamBuilderToolKit tools) {
		Legend legend = out.getConfiguration().getPresentation().getLegend();

		// A missing or disabled legend writes only showLegend "0" and returns, so the
		// hover-highlight key below is skipped as well.
		if (legend == null || !legend.isEnabled()) {
			appendOption(out, "showLegend", "0", tools, false); //NON-NLS
			return;
		}
		
		

		appendOption(out, "showLegend", "1", tools, false); //NON-NLS
		
		// Only RIGHT places the legend on the right; every other position becomes bottom. Vertical
		// orientation matters only for bottom legends, where it forces a single column.
		if (legend.getPosition() == Legend.LegendPosition.RIGHT) {
			appendOption(out, "legendPosition", "right", tools, false); //NON-NLS
		} else {
			appendOption(out, "legendPosition", "bottom", tools, false); //NON-NLS
			if (legend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
				appendOption(out, "legendNumColumns", "1", tools, false); //NON-NLS
			} 
		}
		
		//Turn that on if Hover Highlighting is ON from the config
		if(out.getConfiguration().getPresentation().isHoverHighlighting()){
			// Written only when hover highlighting is on and the legend is enabled.
			appendOption(out, "plotHighlightEffect", "fadeout | alpha=30", tools, false); //NON-NLS

		}
	}





	/**
	 * Generate data subsection
	 */
	protected void genData(DimensionOutput out, StreamBuilderToolKit tools) {

	}

	/*
	 * Generate Annotations
	 */
	private void genAnnotations(DimensionOutput out, StreamBuilderToolKit tools) {
		Annotations gs = out.getConfiguration().getPresentation().getAnnotations();
		// With no annotations, or no groups, the "annotations" key is left out entirely.
		if ((gs == null) || (gs.getGroups() == null) || gs.getGroups().isEmpty()) {
			return;
		}

		List<AnnotationGroup> groups = gs.getGroups();

		startObject("annotations", tools); //NON-NLS
		// The nesting written is annotations → groups array → one object per group, each holding
		// an items array of objects.
		startArray("groups", tools); //NON-NLS
		for (int i = 0; i < groups.size(); ++i) {
			startObject(null, tools);

			AnnotationGroup ag = groups.get(i);
			// A group's id, x, y and showBelow are written only when it has a non-empty id; a
			// group without one still gets an object, holding only its items.
			if ((ag.getId() != null) && !ag.getId().isEmpty()) {
				appendString("id", ag.getId(), tools, false); //NON-NLS

				if (ag.getX() != null) {
					appendString("x", ag.getX(), tools, false); //NON-NLS
				}
				if (ag.getY() != null) {
					appendString("y", ag.getY(), tools, false); //NON-NLS
				}
				if (ag.isShowBelow()) {
					appendString("showBelow", "1", tools, false); //NON-NLS
				}
			}

			// generate items
			startArray("items", tools); //NON-NLS
			// The item list must be non-null, since size() is called on it.
			List<AnnotationItem> ilist = ag.getItems();
			for (int j = 0; j < ilist.size(); ++j) {
				startObject(null, tools);

				AnnotationItem ai = ilist.get(j);
				// Items without a non-empty id are written as empty objects; alpha is added only
				// when set, and type whenever an id exists.
				if ((ai.getId() != null) && !ai.getId().isEmpty()) {
					appendString("id", ai.getId(), tools, false); //NON-NLS

					if (ai.getAlpha() != null) {
						appendString("alpha", ai.getAlpha(), tools, false);
					}
					appendString("type", ai.getType(), tools, false);

					// Only shape items get geometry and border keys.
					if (ai instanceof ShapeAnnotationItem) {
						genShapeAnnotationItem((ShapeAnnotationItem) ai, tools);
					}
				}

				// Closed for every item whether or not it had an id, which keeps the array well
				// formed.
				endObject(tools);
			}
			endArray(tools);

			endObject(tools);
		}
		endArray(tools);
		endObject(tools);
	}
	
	/**
	 * Writes nothing here; an override adds keys at root level after the data section and before
	 * annotations.
	 */
	protected void genOther(DimensionOutput out, StreamBuilderToolKit tools) {

	}

	/*
	 * Generate ShapeAnnotationItem
	 */
	private void genShapeAnnotationItem(ShapeAnnotationItem sai, StreamBuilderToolKit tools) {
		// Colour, x and y are written only when non-null.
		if (sai.getColor() != null) {
			appendString("color", sai.getColor(), tools, false); //NON-NLS
		}
		if (sai.getX() != null) {
			appendString("x", sai.getX(), tools, false); //NON-NLS
		}
		if (sai.getY() != null) {
			appendString("y", sai.getY(), tools, false); //NON-NLS
		}
		// The border keys come only with showBorder "1", and within that branch dashed is always
		// written explicitly as "1" or "0". Without a border, only showBorder "0" is written.
		if (sai.isShowBorder()) {
			appendString("showBorder", "1", tools, false); //NON-NLS

			if (sai.getBorderColor() != null) {
				appendString("borderColor", sai.getBorderColor(), tools, false); //NON-NLS
			}
			if (sai.getBorderAlpha() != null) {
				appendString("borderAlpha", sai.getBorderAlpha(), tools, false); //NON-NLS
			}
			if (sai.getBorderThickness() != null) {
				appendString("borderThickness", sai.getBorderThickness(), tools, false); // NON-NLS
			}
			if (sai.getDashLen() != null) {
				appendString("dashLen", sai.getDashLen(), tools, false); //NON-NLS
			}
			if (sai.getDashGap() != null) {
				appendString("dashGap", sai.getDashGap(), tools, false); //NON-NLS
			}
			if (sai.isDashed()) {
				appendString("dashed", "1", tools, false); //NON-NLS
			} else {
				appendString("dashed", "0", tools, false); //NON-NLS
			}
		} else {
			appendString("showBorder", "0", tools, false); //NON-NLS
		}

		// The subtype checks run in this order and at most one of them writes extra keys.
		if (sai instanceof ArcAnnotationItem) {
			genArcAnnotationItem((ArcAnnotationItem) sai, tools);
		} else if (sai instanceof CircleAnnotationItem) {
			genCircleAnnotationItem((CircleAnnotationItem) sai, tools);
		} else if (sai instanceof LineAnnotationItem) {
			genLineAnnotationItem((LineAnnotationItem) sai, tools);
		} else if (sai instanceof PolygonAnnotationItem) {
			genPolygonAnnotationItem((PolygonAnnotationItem) sai, tools);
		} else if (sai instanceof RectangleAnnotationItem) {
			genRectangleAnnotationItem((RectangleAnnotationItem) sai, tools);
		}
	}

	/*
	 * Generate ArcAnnotationItem
	 */
	private void genArcAnnotationItem(ArcAnnotationItem aai, StreamBuilderToolKit tools) {
		// Each arc field is written only when non-null.
		if (aai.getRadius() != null) {
			appendString("radius", aai.getRadius(), tools, false); //NON-NLS
		}
		if (aai.getInnerRadius() != null) {
			appendString("innerRadius", aai.getInnerRadius(), tools, false); //NON-NLS
		}
		if (aai.getStartAngle() != null) {
			appendString("startAngle", aai.getStartAngle(), tools, false); //NON-NLS
		}
		if (aai.getEndAngle() != null) {
			appendString("endAngle", aai.getEndAngle(), tools, false); //NON-NLS
		}
	}

	/*
	 * Generate CircleAnnotationItem
	 */
	private void genCircleAnnotationItem(CircleAnnotationItem cai, StreamBuilderToolKit tools) {
		// Radius and yRadius are each written only when non-null.
		if (cai.getRadius() != null) {
			appendString("radius", cai.getRadius(), tools, false); //NON-NLS
		}
		if (cai.getYRadius() != null) {
			appendString("yRadius", cai.getYRadius(), tools, false); //NON-NLS
		}
	}

	/*
	 * Generate LineAnnotationItem
	 */
	private void genLineAnnotationItem(LineAnnotationItem lai, StreamBuilderToolKit tools) {
		// The line's end point and thickness are each written only when non-null.
		if (lai.getToX() != null) {
			appendString("toX", lai.getToX(), tools, false); //NON-NLS
		}
		if (lai.getToY() != null) {
			appendString("toY", lai.getToY(), tools, false); //NON-NLS
		}
		if (lai.getThickness() != null) {
			appendString("thickness", lai.getThickness(), tools, false); //NON-NLS
		}
	}

	/*
	 * Generate PolygonAnnotationItem
	 */
	private void genPolygonAnnotationItem(PolygonAnnotationItem pai, StreamBuilderToolKit tools) {
		// Unlike the other item types, sides and radius are written with no null check.
		appendString("sides", pai.getSides(), tools, false); //NON-NLS
		appendString("radius", pai.getRadius(), tools, false); //NON-NLS
	}

	/*
	 * Generate RectangleAnnotationItem
	 */
	private void genRectangleAnnotationItem(RectangleAnnotationItem rai, StreamBuilderToolKit tools) {
		// The rectangle's far corner and corner radius are each written only when non-null.
		if (rai.getToX() != null) {
			appendString("toX", rai.getToX(), tools, false); //NON-NLS
		}
		if (rai.getToY() != null) {
			appendString("toY", rai.getToY(), tools, false); //NON-NLS
		}
		if (rai.getRadius() != null) {
			appendString("radius", rai.getRadius(), tools, false); //NON-NLS
		}
	}

}
