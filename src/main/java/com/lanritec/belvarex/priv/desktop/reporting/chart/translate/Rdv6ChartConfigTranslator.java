/*
 * Turns a chart's clipboard mode page into a Configuration. translateInner first builds the data
 * dimension, then the presentation, and both read the same page. The dimension builder is chosen
 * by graph type, and each builder decides which axis entries become the category, the series and
 * the values. Each data item is filled by translateDataItem and then refined as a value, a
 * category (with date units and range) or a series. The presentation side adds the title, formats,
 * palette, conditional colors, legend and pie label settings.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ConditionalColor;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ConditionalColors;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.DateTimeFormat;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Format;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Legend;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.NumberFormat;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.PieDoughnutPresentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Presentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.SeriesFormat;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ShowValues;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ShowValuesPie;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.TextFormat;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Title;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.TrueFalseFormat;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Rdv6ChartConfigTranslator extends AbstractRdChartConfigTranslator {

	public static final String COPYRIGHT = "Copyright (c) 2015  Acme Corp.";
	
	public static final String VERSION = ModuleVersion.register("$Id: Rdv6ChartConfigTranslator.java 0 2019-10-10 14:59:44Z - $");

	private static final LogHelper oLog = new LogHelper(Rdv6ChartConfigTranslator.class);

	@Override
	protected Configuration translateInner(ClipboardPage pgMode) {
		Configuration config = new Configuration();
		config.setDimension(translateDimension(pgMode));
		// The dimension is stored first, but the presentation is built from the mode page alone
		// and does not read that dimension.
		config.setPresentation(translatePresentation(config, pgMode));
		return config;
	}

	public Configuration.Dimension translateDimension(ClipboardPage pgMode) {
		Configuration.Dimension dimension = new Configuration.Dimension();
		// Types are compared case-insensitively. Pie, pyramid, funnel and map share the pie
		// layout. Any other or empty type falls through to the XY layout.
		String type = pgMode.getString(".pyGraphType");
		if ("gauge".equalsIgnoreCase(type)) {
			translateGauge(dimension, pgMode);
		} else if ("pie".equalsIgnoreCase(type) || "pyramid".equalsIgnoreCase(type) || "funnel".equalsIgnoreCase(type)
				|| "map".equalsIgnoreCase(type)) {
			translatePie(dimension, pgMode);
		} else if ("bubble".equalsIgnoreCase(type)) {
			translateBubble(dimension, pgMode);
		} else if ("combo".equalsIgnoreCase(type)) {
			translateCombo(dimension, pgMode);
		} else {
			translateXY(dimension, pgMode);
		}
		return dimension;
	}

	public void translateDataItem(Configuration.DataItem di, ClipboardPage pgDi) {
		// An empty target property is replaced by "*" as the report column. Location 0 is the
		// default here; only combo secondary series later set location 1.
		di.setValueProperty(pgDi.getString(".pyPropertyName"));
		di.setReportColumn(pgDi.getString(".pyTargetProperty"));
		if (di.getReportColumn().length() == 0) {
			di.setReportColumn("*");
		}
		di.setReportColumnFunction(pgDi.getString(".pyFunction"));
		di.setLocation(0);

		String strDataType = pgDi.getString(".pyDataType");
		// The data type is parsed from the raw string, so isDate() in translateCategory depends on
		// this step having run first.
		di.setDataType(Configuration.DataType.parse(strDataType));

	}

	public void translateValue(Configuration.Value v, ClipboardPage pgDi, ClipboardPage pgMode) {
		translateDataItem(v, pgDi);
		// The aggregation function is copied from the report column function read from
		// .pyFunction, so a value carries the same function as its data item.
		v.setAggregationFunction(v.getReportColumnFunction());
	}

	public void translateCategory(Configuration.Category c, ClipboardPage pgDi, ClipboardPage pgMode) {
		translateDataItem(c, pgDi);
		if (c.isDate()) {
			// Date settings come from the first .pyGroupAxis entry under .pyXY, not from the data
			// item page; clipboard lists here are indexed from 1.
			ClipboardPage pgCategory = pgMode.getPage(".pyXY").getProperty(".pyGroupAxis").getPageValue(1);
			String units = pgCategory.getString(".pyAxisDateTimeUnit");
			if (units.length() > 0) {
				units = units.toUpperCase();
				// Plural unit names are made singular before the enum lookup; for example "Days"
				// becomes "DAYS" and then "DAY". A name that still matches no constant is ignored,
				// leaving the category's existing units.
				if (units.endsWith("S")) {
					units = units.substring(0, units.length() - 1);
				}
				try {
					c.setDateTimeUnits(Configuration.DateTimeUnits.valueOf(units));
				} catch (IllegalArgumentException e) {
				}
			}
			// A start date beginning with "param." in any case marks the range as a reference; any
			// other start date is a constant.
			String rangeType = (pgCategory.getString(".pyStartDate").toLowerCase().startsWith("param.")) ? "reference"
					: "constant";
			// Range fields are only set when the units resolved to something other than NONE.
			if (c.getDateTimeUnits() != Configuration.DateTimeUnits.NONE && rangeType.length() > 0) {
				c.setDateTimeRangeType(rangeType);
				c.setDateTimeRangeDirection(pgCategory.getString(".pyDateDirection"));
				c.setDateTimeRangeStart(pgCategory.getString(".pyStartDate"));
				try {
					// A missing or non-numeric date count leaves the range amount unchanged.
					c.setDateTimeRangeAmount(Integer.parseInt(pgCategory.getString(".pyDateCount")));
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	public void translateSeries(Configuration.Series s, ClipboardPage pgDi, ClipboardPage pgMode) {
		translateDataItem(s, pgDi);
		s.setDisplayAs(pgDi.getString(".pyChartOutputType"));
	}

	/**
	 * The bubble layout takes its category from data axis entry 1 and its series from category
	 * axis entry 1. Its two values come from data axis entries 2 and 3, and both are attached to
	 * the single series.
	 */
	public void translateBubble(Configuration.Dimension dimension, ClipboardPage pgMode) {
		ClipboardProperty cpCatAxis = pgMode.getIfPresent(".pyCategoryAxis");
		ClipboardProperty cpDatAxis = pgMode.getIfPresent(".pyDataAxis");
		ClipboardPage catPage = cpDatAxis.getPageValue(1);
		ClipboardPage serPage = cpCatAxis.getPageValue(1);
		ClipboardPage valPage1 = cpDatAxis.getPageValue(2);
		ClipboardPage valPage2 = cpDatAxis.getPageValue(3);
		Configuration.Category c1 = new Configuration.Category();
		translateCategory(c1, catPage, pgMode);
		dimension.addCategory(c1);
		Configuration.Series s1 = new Configuration.Series();
		translateSeries(s1, serPage, pgMode);
		dimension.addSeries(s1);
		Configuration.Value v1 = new Configuration.Value();
		translateValue(v1, valPage1, pgMode);
		s1.addValue(v1);
		Configuration.Value v2 = new Configuration.Value();
		translateValue(v2, valPage2, pgMode);
		s1.addValue(v2);
	}

	/**
	 * There are three layouts. With more than one category axis entry, entries 1 and 2 become the
	 * category and the series, and data axis entry 1 is the value. With several data axis entries,
	 * each becomes its own constant series. Otherwise one constant series is labelled by the first
	 * data entry.
	 */
	public void translateXY(Configuration.Dimension dimension, ClipboardPage pgMode) {
		ClipboardProperty cpCatAxis = pgMode.getIfPresent(".pyCategoryAxis");
		ClipboardProperty cpDatAxis = pgMode.getIfPresent(".pyDataAxis");
		if (cpCatAxis.size() > 1) {
			ClipboardPage catPage = cpCatAxis.getPageValue(1);
			ClipboardPage serPage = cpCatAxis.getPageValue(2);
			ClipboardPage valPage = cpDatAxis.getPageValue(1);
			Configuration.Category c1 = new Configuration.Category();
			translateCategory(c1, catPage, pgMode);
			dimension.addCategory(c1);
			Configuration.Series s1 = new Configuration.Series();
			translateSeries(s1, serPage, pgMode);
			dimension.addSeries(s1);
			Configuration.Value v1 = new Configuration.Value();
			translateValue(v1, valPage, pgMode);
			s1.addValue(v1);
		} else if (cpDatAxis.size() > 1) {
			ClipboardPage catPage = cpCatAxis.getPageValue(1);
			Configuration.Category c1 = new Configuration.Category();
			translateCategory(c1, catPage, pgMode);
			dimension.addCategory(c1);
			// The raw iterator yields ClipboardProperty elements. Each element's page gives one
			// series labelled by .pyLabel, and that series holds exactly one value.
			for (Iterator itr = cpDatAxis.iterator(); itr.hasNext();) {
				ClipboardPage valPage = ((ClipboardProperty) itr.next()).getPageValue();
				Configuration.Series s1 = new Configuration.Series();
				s1.setConstantValue(true);
				s1.setValueProperty(valPage.getString(".pyLabel"));
				dimension.addSeries(s1);
				Configuration.Value v1 = new Configuration.Value();
				translateValue(v1, valPage, pgMode);
				s1.addValue(v1);
			}
		} else {
			ClipboardPage catPage = cpCatAxis.getPageValue(1);
			ClipboardPage valPage = cpDatAxis.getPageValue(1);
			Configuration.Category c1 = new Configuration.Category();
			translateCategory(c1, catPage, pgMode);
			dimension.addCategory(c1);
			Configuration.Series s1 = new Configuration.Series();
			s1.setConstantValue(true);
			s1.setValueProperty(valPage.getString(".pyLabel"));
			dimension.addSeries(s1);
			Configuration.Value v1 = new Configuration.Value();
			translateValue(v1, valPage, pgMode);
			s1.addValue(v1);
		}
	}

	/**
	 * The combo layout always uses category axis entry 1 and makes one constant series per data
	 * axis entry, in page order.
	 */
	public void translateCombo(Configuration.Dimension dimension, ClipboardPage pgMode) {
		ClipboardProperty cpCatAxis = pgMode.getIfPresent(".pyCategoryAxis");
		ClipboardProperty cpDatAxis = pgMode.getIfPresent(".pyDataAxis");
		ClipboardPage catPage = cpCatAxis.getPageValue(1);
		Configuration.Category c1 = new Configuration.Category();
		translateCategory(c1, catPage, pgMode);
		dimension.addCategory(c1);
		for (Iterator itr = cpDatAxis.iterator(); itr.hasNext();) {
			ClipboardPage valPage = ((ClipboardProperty) itr.next()).getPageValue();
			Configuration.Series s1 = new Configuration.Series();
			s1.setConstantValue(true);
			s1.setValueProperty(valPage.getString(".pyLabel"));
			dimension.addSeries(s1);
			Configuration.Value v1 = new Configuration.Value();
			translateValue(v1, valPage, pgMode);
			s1.addValue(v1);
		}
		// A subtype starting with "dualy" in any case adds a series for each .pySecDataAxis entry,
		// placed at location 1 after all the primary series.
		if (pgMode.getString(".pySubType").toLowerCase().startsWith("dualy")) {
			ClipboardProperty cpSecDatAxis = pgMode.getIfPresent(".pySecDataAxis");
			for (Iterator itr = cpSecDatAxis.iterator(); itr.hasNext();) {
				ClipboardPage valPage = ((ClipboardProperty) itr.next()).getPageValue();
				Configuration.Series s1 = new Configuration.Series();
				s1.setConstantValue(true);
				s1.setValueProperty(valPage.getString(".pyLabel"));
				s1.setLocation(1);
				dimension.addSeries(s1);
				Configuration.Value v1 = new Configuration.Value();
				translateValue(v1, valPage, pgMode);
				s1.addValue(v1);
			}
		}
	}

	/**
	 * The category comes from category axis entry 1, and one constant "COUNT" series holds the
	 * single value from data axis entry 1.
	 */
	public void translatePie(Configuration.Dimension dimension, ClipboardPage pgMode) {
		ClipboardProperty cpCatAxis = pgMode.getIfPresent(".pyCategoryAxis");
		ClipboardProperty cpDatAxis = pgMode.getIfPresent(".pyDataAxis");
		ClipboardPage serPage = cpCatAxis.getPageValue(1);
		ClipboardPage valPage = cpDatAxis.getPageValue(1);
		Configuration.Category c1 = new Configuration.Category();
		translateCategory(c1, serPage, pgMode);
		dimension.addCategory(c1);
		Configuration.Series s1 = new Configuration.Series();
		s1.setConstantValue(true);
		s1.setValueProperty("COUNT");
		dimension.addSeries(s1);
		Configuration.Value v1 = new Configuration.Value();
		translateValue(v1, valPage, pgMode);
		s1.addValue(v1);
	}

	/**
	 * A gauge has no real category or series; both are constant "COUNT" items, and only the value
	 * is read from data axis entry 1.
	 */
	public void translateGauge(Configuration.Dimension dimension, ClipboardPage pgMode) {
		Configuration.Category c1 = new Configuration.Category();
		c1.setConstantValue(true);
		c1.setValueProperty("COUNT");
		dimension.addCategory(c1);
		Configuration.Series s1 = new Configuration.Series();
		s1.setConstantValue(true);
		s1.setValueProperty("COUNT");
		dimension.addSeries(s1);
		Configuration.Value v1 = new Configuration.Value();
		translateValue(v1, pgMode.getProperty(".pyDataAxis").getPageValue(1), pgMode);
		s1.addValue(v1);
	}

	public Presentation translatePresentation(Configuration config, ClipboardPage pgPresentation) {
		Presentation p = null;
		// The type is lowercased so the switch can match "pie". Pyramid, funnel and map use the
		// pie dimension but still get a plain Presentation here.
		String type = pgPresentation.getString(".pyGraphType").toLowerCase();
		String subType = pgPresentation.getString(".pySubType").toLowerCase();
		switch (type) {
		case "pie":
			p = translatePieDoughnutPresentation(pgPresentation, type, subType);
			break;
		default:
			p = new Presentation();
			break;
		}
		p.addThemeName(pgPresentation.getString(".pyChartThemeNameFromSkin"));
		p.setTitle(translateTitle(pgPresentation));
		// The category format is taken from the first category axis entry's field format, if that
		// property is present.
		ClipboardProperty fTemp = pgPresentation.getIfPresent(".pyCategoryAxis(1).pyFieldFormat");
		if (fTemp != null) {
			p.addCategoryFormat(translateFormat(fTemp.getPageValue()));
		}
		// One SeriesFormat is always added, even when the first data axis entry has no field
		// format to give it a value format.
		SeriesFormat sf = new SeriesFormat();
		p.addSeriesFormat(sf);
		fTemp = pgPresentation.getProperty(".pyDataAxis").getPageValue(1).getIfPresent(".pyFieldFormat");
		if (fTemp != null) {
			sf.addValueFormat(translateFormat(fTemp.getPageValue()));
		}
		// For pie charts with no category format, the series label format is used in its place.
		if ("pie".equalsIgnoreCase(type) && p.getCategoryFormat(0) == null) {
			p.addCategoryFormat(sf.getLabelFormat());
		}
		p.setBackgroundColor(pgPresentation.getString(".pyBackgroundColor(1).pyColor"));
		// An empty background color gives alpha 0; any non-empty color gives 100.
		if (p.getBackgroundColor().isEmpty()) {
			p.setBackgroundAlpha(0);
		} else {
			p.setBackgroundAlpha(100);
		}
		// Each .pyForegroundColor entry adds its .pyColor to the palette in page order.
		for (Iterator<ClipboardProperty> paletteIterator = pgPresentation.getProperty(".pyForegroundColor")
				.iterator(); paletteIterator.hasNext();) {
			ClipboardProperty color = paletteIterator.next();
			p.addPaletteColor(color.getPageValue().getString(".pyColor"));
		}
		p.setConditionalColors(translateColors(pgPresentation, type, subType));
		// Gauges get no legend; every other type reads the legend settings.
		if (!"gauge".equalsIgnoreCase(type)) {
			p.setLegend(translateLegend(pgPresentation));
		}
		p.setTooltipsEnabled(pgPresentation.getBoolean(".pyShowDataTips"));
		p.setBorderEnabled(pgPresentation.getBoolean(".pyChartBorder"));
		// The value font size is fixed at 14, matching the font size set for pie labels.
		p.setValueFontSize(14);
		return p;
	}

	private Title translateTitle(ClipboardPage pgPresentation) {
		Title t = new Title();
		t.setEnabled(pgPresentation.getBoolean(".pyTitleEnabled"));
		t.setText(pgPresentation.getString(".pyTitle"));
		t.setSize(pgPresentation.getInteger(".pyTitleFontSize"));
		t.setStyle(Title.Style.parse(pgPresentation.getString(".pyTitleFontStyle")));
		return t;
	}

	/**
	 * All three color lists are created empty, so callers see empty lists rather than null. The
	 * subType argument is not read here.
	 */
	public ConditionalColors translateColors(ClipboardPage pgColors, String type, String subType) {
		ConditionalColors cc = new ConditionalColors();
		cc.setValueColors(new ArrayList<List<ConditionalColor>>());
		cc.setSeriesColors(new ArrayList<List<ConditionalColor>>());
		cc.setCategoryColors(new ArrayList<List<ConditionalColor>>());
		ClipboardProperty cpValues = pgColors.getProperty(".pyCondForegroundDataColor");
		cc.getValueColors().add(translateColorList(cpValues));
		ClipboardProperty cpSeries1 = pgColors.getProperty(".pyCondForegroundColor");
		// For pie charts .pyCondForegroundColor feeds the category colors, and for all other types
		// it feeds the series colors. Value colors always come from .pyCondForegroundDataColor.
		if ("pie".equalsIgnoreCase(type)) {
			cc.getCategoryColors().add(translateColorList(cpSeries1));
		} else {
			cc.getSeriesColors().add(translateColorList(cpSeries1));
		}
		return cc;
	}

	/**
	 * A null property gives an empty list, and entries whose page carries messages are skipped.
	 */
	public List<ConditionalColor> translateColorList(ClipboardProperty cpList) {
		List<ConditionalColor> list = new ArrayList<ConditionalColor>();
		if (cpList != null) {
			for (Iterator<ClipboardProperty> it = cpList.iterator(); it.hasNext();) {
				ClipboardPage pgColor = it.next().getPageValue();
				if (pgColor.hasMessages()) {
					continue;
				}
				ConditionalColor cc = new ConditionalColor();
				cc.setColor(pgColor.getString(".pyColor"));
				cc.setValue1(pgColor.getString(".pyValue"));
				cc.setValue2(pgColor.getString(".pyMaxValue"));
				cc.setCondition(ConditionalColor.Condition.parse(pgColor.getString(".pyCondition")));
				list.add(cc);
			}
		}
		// A lone entry with a null or empty first value is dropped, so a single row with a color
		// but no value gives an empty list. Lists of two or more rows are kept as read.
		if (list.size() == 1) {
			ConditionalColor cc = list.get(0);
			if ((cc.getValue1() == null) || (cc.getValue1().isEmpty())) {
				list.clear();
			}
		}
		return list;
	}

	public Legend translateLegend(ClipboardPage pgPresentation) {
		Legend legend = new Legend();
		legend.setEnabled(pgPresentation.getBoolean(".pyLegendEnable"));
		legend.setOrientation(
				Legend.LegendOrientation.parse(pgPresentation.getString(".pyLegendDirection")));
		legend.setPosition(Legend.LegendPosition.parse(pgPresentation.getString(".pyLegendPlacement")));
		return legend;
	}

	public Format translateFormat(ClipboardPage pgFormat) {
		ClipboardProperty cpModes = pgFormat.getIfPresent(".pyModes");
		Format f = null;
		// With no .pyModes or only one mode entry, a plain Format is used. Otherwise the second
		// mode entry's format type picks the subclass, compared case-insensitively.
		if (cpModes == null || cpModes.size() <= 1) {
			f = new Format();
		} else {
			ClipboardPage pgMode = cpModes.getPageValue(2);
			String formatType = pgMode.getString(".pyFormatType");
			if ("text".equalsIgnoreCase(formatType) || "tel".equalsIgnoreCase(formatType)
					|| "email".equalsIgnoreCase(formatType) || "url".equalsIgnoreCase(formatType)) {
				f = new TextFormat();
			} else if ("date".equalsIgnoreCase(formatType) || "datetime".equalsIgnoreCase(formatType)) {
				f = new DateTimeFormat();
			} else if ("number".equalsIgnoreCase(formatType)) {
				NumberFormat nf = new NumberFormat();
				f = nf;
				try {
					// Non-numeric decimal places give -1.
					nf.setDecimals(Integer.parseInt(pgMode.getString(".pyDecimalPlaces")));
				} catch (NumberFormatException nfe) {
					nf.setDecimals(-1);
				}
				nf.setCurrencyDisplayAs(pgMode.getString(".pyDisplayCurrencyAs"));
				nf.setCurrencyType(pgMode.getString(".pyCurrencyType"));
				nf.setOtherCurrencySymbol(pgMode.getString(".pyOtherCurrencySymbolValue"));
				nf.setCurrencyPosition(pgMode.getString(".pyCurrencyPosition"));
				// Separators are on only for the string "true" in any case.
				nf.setSeperators("true".equalsIgnoreCase(pgMode.getString(".pySeparators")));
				nf.setSymbol(pgMode.getString(".pySymbol"));
				nf.setSymbolPosition(pgMode.getString(".pySymbolPosition"));
				nf.setSymbolValue(pgMode.getString(".pySymbolValue"));
			} else if ("truefalse".equalsIgnoreCase(formatType)) {
				f = new TrueFalseFormat();
			} else {
				f = new Format();
			}
		}
		// Every result keeps the whole format page, whichever subclass was chosen.
		f.setPgMode(pgFormat);
		return f;
	}

	public PieDoughnutPresentation translatePieDoughnutPresentation(ClipboardPage pgPresentation, String type,
			String subType) {
		PieDoughnutPresentation p = new PieDoughnutPresentation();
		ShowValuesPie svp = new ShowValuesPie();
		svp.setFontSize(14);
		// Label flags are read only when labels are enabled. Otherwise label and value display are
		// switched off, while the percent and placement settings keep their defaults.
		if (pgPresentation.getBoolean(".pyPie.pyLabelEnabled") == true) {
			svp.setShowLabel(pgPresentation.getBoolean(".pyPie.pyLabelNameField"));
			svp.setShowValue(pgPresentation.getBoolean(".pyPie.pyLabelField"));
			svp.setShowValueAsPercent(pgPresentation.getBoolean(".pyPie.pyLabelPercent"));
			svp.setPlacement(pgPresentation.getString(".pyPie.pyLabelPosition"));
		} else {
			svp.setShowLabel(false);
			svp.setShowValue(false);
		}
		// Pie values are always shown, with an empty condition.
		svp.setShowOption(ShowValues.ShowOption.ALWAYS);
		svp.setWhen("");
		p.setShowValues(svp);
		p.setInnerRadius(pgPresentation.getPage(".pyPie").getInteger(".pyInnerRadiusPixels"));
		return p;
	}

	/**
	 *  v5 flag - false for v6
	 * @return false
	 */
	@Override
	protected final boolean forV5() {
		return false;
	}
}
