/*
 * Converts chart settings stored in clipboard pages into a Configuration whose Presentation is
 * shaped by the chart type. translate runs the base translation first, then builds the
 * presentation by dispatching on type. Pie charts and progress gauges become pie/doughnut
 * presentations. Bar/column and line/area charts get axes, thresholds and data-value display.
 * Other gauges get an angular-gauge presentation. Shared helpers translate formats, legends and
 * conditional colors onto whichever presentation was built. For angular gauges the order of steps
 * matters: tick and label flags are set first, because gaugeUsesSmallRadius reads them later to
 * pick trendpoint radii, annotations and dials.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.AngularGaugePresentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.AnnotationGroup;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Annotations;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Axis;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.BarColPresentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.CenterContent;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.CircleAnnotationItem;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ConditionalColor;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ConditionalColors;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.DateTimeFormat;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Dial;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Format;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Image;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Legend;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.LineAreaPresentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.NumberFormat;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.PieDoughnutPresentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Presentation;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.SeriesFormat;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ShowValues;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ShowValuesPie;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.TextFormat;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Threshold;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Tooltip;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Trendpoint;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.TrueFalseFormat;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutoChartConfigTranslator extends AbstractConfigTranslator
{
  /**
   * Registers this class's revision identifier with ModuleVersion when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register("$Id: AutoChartConfigTranslator.java 190987 2016-05-04 18:49:11Z DevUser $");
  private static final LogHelper oLog = new LogHelper(AutoChartConfigTranslator.class);
  
  /**
   * Expects pgMode to hold a .pyChart page with a .pyPresentation page inside it. The base
   * translation must run first, because the type, subtype and series type it sets decide which
   * presentation branch is taken.
   */
  public Configuration translate(ClipboardPage pgMode)
  {
    Configuration config = super.translate(pgMode);
    
    //
    // translate presentation
    //
    ClipboardPage pgPresentation = pgMode.getPage(".pyChart").getPage(".pyPresentation");
    // The series type is passed through so the presentation can tell single-series charts apart;
    // this affects clustered bar/column coloring and theme colors.
    config.setPresentation(translatePresentation(pgPresentation, config.getType(), config.getSubType(), config.getSeriesType()));

    // fixed library and output format
    config.setLibrary("fusion");
    config.setOutputFormat("json");

    return config;
  }

  /**
   * Runs the base dimension translation, then guarantees that the dimension ends with at least one
   * series and at least one category. For pie charts it also moves the series' data source into
   * the first category.
   */
  public Configuration.Dimension translateDimension(ClipboardPage dimensionPage, boolean emptyAsZero, Configuration config)
  {
    Configuration.Dimension dimension = super.translateDimension(dimensionPage, emptyAsZero, config);

    // Without any series there would be nothing to plot, so a constant COUNT series is added whose
    // single value uses page counts.
    if(dimension.getSeries().isEmpty())
    {
      Configuration.Series cat = new Configuration.Series();
      
      cat.setConstantValue(true);
      cat.setValueProperty("COUNT");
      
      dimension.addSeries(cat);
      
      final Configuration.Value v = new Configuration.Value();
      
      cat.addValue(v);
      
      v.setUsePageCounts(true);
    }

    // Pie slices come from the category, so the first series' data source (property, data type,
    // report column and function) is copied onto the first category, creating one if needed. The
    // series is then turned into a constant COUNT text series. Example: a series on a region
    // property becomes a category on that property, and the series becomes COUNT.
    if("pie".equalsIgnoreCase(config.getType()))
    {
      // Index 0 exists here because the block above adds a series whenever the list was empty.
      final Configuration.Series s = dimension.getSeries().get(0);
      final Configuration.Category cat;
      
      if(dimension.getCategories().isEmpty())
      {
        cat = new Configuration.Category();
        dimension.addCategory(cat);
      }
      else
      {
        cat = dimension.getCategories().get(0);
      }
      
      cat.setConstantValue(s.isConstantValue());
      cat.setValueProperty(s.getValueProperty());
      cat.setDataType(s.getDataType());
      cat.setReportColumn(s.getReportColumn());
      cat.setReportColumnFunction(s.getReportColumnFunction());
      
      s.setConstantValue(true);
      s.setDataType(Configuration.DataType.TEXT);
      s.setValueProperty("COUNT");
    }
    else if(dimension.getCategories().isEmpty())
    {
      final Configuration.Category cat = new Configuration.Category();
      
      cat.setConstantValue(true);
      cat.setValueProperty("COUNT");
      
      dimension.addCategory(cat);
    }
    
    return dimension;
  }

  /**
   * Picks a Format subclass from .pyFormatType on the mode page at index 2 of .pyModes. With no
   * .pyModes, or with one or fewer entries, the result is a plain Format. Unrecognised format
   * types also give a plain Format. The whole pgFormat page is attached to the result in every
   * case.
   */
  public Format translateFormat(ClipboardPage pgFormat)
  {
    final ClipboardProperty cpModes = pgFormat.getIfPresent(".pyModes");
    
    Format f = null;
    
    if (cpModes == null || cpModes.size() <= 1)
    {
      f = new Format();
    }
    else
    {
      final ClipboardPage pgMode = cpModes.getPageValue(2);
      
      final String formatType = pgMode.getString(".pyFormatType");
      
      // The four text-like kinds (text, tel, email, url) all share TextFormat; date and datetime
      // share DateTimeFormat.
      if ("text".equalsIgnoreCase(formatType) || "tel".equalsIgnoreCase(formatType) || "email".equalsIgnoreCase(formatType) || "url".equalsIgnoreCase(formatType))
      {
        f = new TextFormat();
      }
      else if ("date".equalsIgnoreCase(formatType) || "datetime".equalsIgnoreCase(formatType))
      {
        f = new DateTimeFormat();
      }
      else if ("number".equalsIgnoreCase(formatType))
      {
        NumberFormat nf = new NumberFormat();
        f = nf;

        try
        {
          // An empty or non-numeric decimal-places value makes parseInt throw
          // NumberFormatException, so the format gets -1 instead of the translation failing.
          nf.setDecimals( Integer.parseInt(pgMode.getString(".pyDecimalPlaces")) );
        }
        catch(NumberFormatException nfe)
        {
          nf.setDecimals(-1);
        }
        
        nf.setCurrencyDisplayAs( pgMode.getString(".pyDisplayCurrencyAs") );
        nf.setCurrencyType( pgMode.getString(".pyCurrencyType") );
        nf.setOtherCurrencySymbol( pgMode.getString(".pyOtherCurrencySymbolValue") );
        nf.setCurrencyPosition( pgMode.getString(".pyCurrencyPosition") );
        // Separators are on only when the value is "true" in any letter case; empty or any other
        // text turns them off.
        nf.setSeperators( "true".equalsIgnoreCase(pgMode.getString(".pySeparators")) );
        nf.setSymbol( pgMode.getString(".pySymbol") );
        nf.setSymbolPosition( pgMode.getString(".pySymbolPosition") );
        nf.setSymbolValue( pgMode.getString(".pySymbolValue") );
      }
      else if("truefalse".equalsIgnoreCase(formatType))
      {
        f = new TrueFalseFormat();
        // This writes into the caller's mode page, so the change is visible through the page
        // attached below with setPgMode and to anyone else holding pgFormat.
        cpModes.getPageValue(2).putString(".pyShowValueAs", "Text");
      }
      else
      {
        f = new Format();
      }
    }
    
    // Every branch above assigns f, so it is non-null here.
    f.setPgMode(pgFormat);
    
    return f;
  }

  /**
   * Passes an empty series type, which never equals "single", so the resulting presentation is
   * never single-series and clustered bar/column colors go to series rather than categories.
   */
  public Presentation translatePresentation(ClipboardPage pgPresentation, String type, String subType)
  {
    return translatePresentation(pgPresentation, type, subType, "");
  }
  
  /**
   * First builds a type-specific presentation: pie or progress gauge gives pie/doughnut, bar or
   * column gives bar/column, line or area gives line/area, any other gauge gives an angular gauge,
   * and anything else gives a base Presentation. It then layers on theme, formats, colors, legend,
   * tooltips, border and font size, which apply to every type.
   */
  public Presentation translatePresentation(ClipboardPage pgPresentation, String type, String subType, String seriesType)
  {
    //
    // Translate chart type specific presentation properties
    //
    Presentation p = null;
    
    if("pie".equalsIgnoreCase(type))
    {
      p = translatePieDoughnutPresentation(pgPresentation, type, subType);
    }
    else if("bar".equalsIgnoreCase(type) || "column".equalsIgnoreCase(type))
    {
      p = translateBarColPresentation(pgPresentation, type, subType, seriesType );
    }
    else if("line".equalsIgnoreCase(type) || "area".equalsIgnoreCase(type))
    {
      p = translateLineAreaPresentation(pgPresentation, type, subType );
    }
    else if("gauge".equalsIgnoreCase(type))
    {
      if("progress".equalsIgnoreCase(subType))
      {
        p = translatePieDoughnutPresentation(pgPresentation, type, subType );
      }
      else
      {
        p = translateAngularGaugePresentation(pgPresentation, type, subType );
      }
    }
    else
    {
      p = new Presentation();
    }
    
    //
    // Translate theme (this is determined by the skin in use rather than on the chart itself, so it is not
    // impacted by whether or not it is single series or overlaid chart type).
    //
    p.addThemeName( pgPresentation.getString(".pyChartThemeNameFromSkin") );

    ClipboardPage pgFormats = pgPresentation.getPage(".pyFormats");

    p.setSingleSeries("single".equalsIgnoreCase(seriesType));

    // translate category format
    ClipboardProperty fTemp = pgFormats.getIfPresent(".pyCategories");
    // A category format is added only when .pyCategories exists; otherwise index 0 of the category
    // formats stays empty until the pie fallback below.
    if(fTemp != null)
    {
      p.addCategoryFormat( translateFormat(fTemp.getPageValue()) );
    }
    
    // translate series format
    final SeriesFormat sf = new SeriesFormat();
    
    // A SeriesFormat is always added, even when neither the label nor the value format is present,
    // so the first series-format slot is always filled.
    p.addSeriesFormat(sf);

    // translate series label format
    fTemp = pgFormats.getIfPresent(".pySeries1Label");
    if(fTemp != null)
    {
      sf.setLabelFormat( translateFormat(fTemp.getPageValue()) );
    }

    // translate series values format
    fTemp = pgFormats.getIfPresent(".pySeries1Value");
    if(fTemp != null)
    {
      sf.addValueFormat( translateFormat(fTemp.getPageValue()) );
    }
    
    // For pie charts with no category format, the series label format is reused as the category
    // format.
    if("pie".equalsIgnoreCase(type) && p.getCategoryFormat(0) == null)
    {
      p.addCategoryFormat( sf.getLabelFormat() );
    }
    
    // translate colors
    ClipboardPage colors = pgPresentation.getPage(".pyColors");
    
    // The full pgPresentation is not passed here, only its .pyColors page; that page must exist,
    // since getPage is called on it without a check.
    p.setConditionalColors( translateColors(colors, type, subType, seriesType));
    
    // translate legend
    if( !"gauge".equalsIgnoreCase(type) )
    {
      p.setLegend( translateLegend(pgPresentation) );
      p.setHoverHighlighting( pgPresentation.getBoolean(".pyEnableHoverHighlight") );
    }

    // translate tooltips
    p.setTooltipsEnabled( "true".equalsIgnoreCase(pgPresentation.getString(".pyDataTooltipsEnabled")) );
    // .pyItemTooltip is read only when tooltips are enabled, and that property must then hold a
    // page.
    if(p.isTooltipsEnabled())
    {
      Tooltip tip = new Tooltip(pgPresentation.getProperty(".pyItemTooltip").getPageValue());
      p.setTooltip( tip );
    }

    // translate border
    p.setBorderEnabled( "true".equalsIgnoreCase(pgPresentation.getString(".pyYAxisGridBorderEnabled")) );
    
    // translate font size
    if (pgPresentation.getInteger(".pyDataValueFontSize") > 0)
    	p.setValueFontSize(pgPresentation.getInteger(".pyDataValueFontSize"));
    
    p.setThemeFormat(pgPresentation.getString(".pyChartFormatFromSkin"));
    
    return p;
  }
  
  /**
   * Translate legend.
   */
  public Legend translateLegend(ClipboardPage pgPresentation)
  {
    // The legend is enabled only by the exact text "true" in any case. Orientation and position
    // are parsed from the raw strings by their enum parse methods.
    Legend l = new Legend();
    
    l.setEnabled("true".equalsIgnoreCase(pgPresentation.getString(".pyEnableLegend")));
    l.setOrientation( Legend.LegendOrientation.parse(pgPresentation.getString(".pyLegendOrientation")) );
    l.setPosition( Legend.LegendPosition.parse(pgPresentation.getString(".pyLegendLocation") ));
    
    return l;
  }
  
  /**
   * Translate conditional colors.
   */
  public ConditionalColors translateColors(ClipboardPage pgColors, String type, String subType, String seriesType)
  {
    // All three outer lists start empty. Value colors always add one inner list. The .pySeries1
    // rules add one inner list to either category colors or series colors, so exactly one of those
    // two stays empty.
    ConditionalColors cc = new ConditionalColors();
    
    cc.setValueColors( new ArrayList<List<ConditionalColor>>() );
    cc.setSeriesColors( new ArrayList<List<ConditionalColor>>() );
    cc.setCategoryColors( new ArrayList<List<ConditionalColor>>() );
    
    // translate value colors
    final ClipboardProperty cpValues = pgColors.getIfPresent(".pyValue");
    
    cc.getValueColors().add( translateColorList(cpValues) );

      // translate series colors
    final ClipboardProperty cpSeries1 = pgColors.getIfPresent(".pySeries1");
    
    // Example: type "column", subtype "clustered", series type "single" sends .pySeries1 rules to
    // category colors. The same chart with series type "" sends them to series colors. A pie chart
    // sends them to category colors whatever its series type.
    final boolean isClusteredBarColChart = (("bar".equalsIgnoreCase(type) || "column".equalsIgnoreCase(type)) && "clustered".equalsIgnoreCase(subType));
    
    if ( "pie".equalsIgnoreCase(type) ||(isClusteredBarColChart && "single".equalsIgnoreCase(seriesType)))
    {
      cc.getCategoryColors().add( translateColorList(cpSeries1) );
    }
    else
    {
      cc.getSeriesColors().add( translateColorList(cpSeries1) );
    }
    
    return cc;
  }

  /**
   * Translate a clipboard property of conditional colors into a list of thesholds.
   */
  public List<List<Threshold>> translateThresholdList(ClipboardProperty cpList, Presentation p, String type, String subType)
  {
    // Always returns an outer list holding exactly one inner list, which may be empty. Rule pages
    // that carry messages are skipped. For the five arc-style gauge subtypes each rule becomes a
    // Trendpoint with computed radii; in that case p must be an AngularGaugePresentation, because
    // it is cast for the radius calculation.
    List<List<Threshold>> listReturn = new ArrayList<List<Threshold>>();
    
    List<Threshold> list = new ArrayList<Threshold>();
    
    // Only gauges of these subtypes use trendpoints; line, area, bar and column callers never set
    // usePoints, because their type is not "gauge".
    boolean usePoints = "gauge".equalsIgnoreCase(type) &&
        ("halfarch".equalsIgnoreCase(subType) ||
         "dial".equalsIgnoreCase(subType) ||
         "halfdial".equalsIgnoreCase(subType) ||
         "270degreearch".equalsIgnoreCase(subType) ||
         "speedometer".equalsIgnoreCase(subType));

    
    if(cpList != null)
    {
      // Each element of cpList is itself a ClipboardProperty whose page value is one color rule.
      Iterator it = cpList.iterator();
      while(it.hasNext())
      {
        ClipboardPage pgColor = ((ClipboardProperty) it.next()).getPageValue();
        
        // if this color has errors, then skip it
        if(pgColor.hasMessages())
          continue;
        
        Threshold cc = null;
        
        if(usePoints)
        {
          cc = new Trendpoint();
        }
        else
        {
          cc = new Threshold();
        }
        
        cc.setColor( pgColor.getString(".pyColor") );
        cc.setValue1( pgColor.getString(".pyRightOperand1") );
        cc.setValue2( pgColor.getString(".pyRightOperand2") );
        cc.setCondition( ConditionalColor.Condition.parse(pgColor.getString(".pyOperation")) );
        cc.setLabel( pgColor.getString(".pyLabel") );
        
        if ((cc.getCondition() == ConditionalColor.Condition.BETWEEN))
        {
          cc.setAlpha("70"); //default alpha for "between" thresholds is 70%
        }
        
        if (usePoints)
        {
          // The radius depends on the gauge's tick and label flags, so the angular-gauge
          // translation must set those before calling this method.
          translateTrendpointsRadiusInnerRadiusAndValueInside((AngularGaugePresentation) p, (Trendpoint) cc, subType);
        }
        
        list.add( cc );
      }
    }
    
    // Now a shortcut. If there is only one threshold and it has no value,
    // then just treat that as if this chart has no thresholds.
    if(list.size() == 1)
    {
      Threshold cc = list.get(0);
      // Only value1 is checked. Example: a lone BETWEEN rule with an empty value1 but value2 "50"
      // is still dropped. The same lone rule is kept once there are two or more rules.
      if (cc.getValue1() == null || cc.getValue1().isEmpty())
      {
        list.clear();
      }
    }
    
    // Wrapping the single list in an outer list matches the list-of-lists shape that
    // setThresholdColors takes.
    listReturn.add( list );

    return listReturn;
  }

  /**
   * translate a clipboard property of conditional colors into a list of conditional colors
   */
  public List<ConditionalColor> translateColorList(ClipboardProperty cpList)
  {
    // A null cpList, or a list whose rule pages all have messages, yields an empty list.
    List<ConditionalColor> list = new ArrayList<ConditionalColor>();
    
    if(cpList != null)
    {
      Iterator it = cpList.iterator();
      while(it.hasNext())
      {
        ClipboardPage pgColor = ((ClipboardProperty) it.next()).getPageValue();
        
        // if this color has errors, then skip it
        if(pgColor.hasMessages())
          continue;
        
        ConditionalColor cc = new ConditionalColor();
        
        cc.setColor( pgColor.getString(".pyColor") );
        cc.setValue1( pgColor.getString(".pyRightOperand1") );
        cc.setValue2( pgColor.getString(".pyRightOperand2") );
        cc.setCondition( ConditionalColor.Condition.parse(pgColor.getString(".pyOperation")) );
        
        list.add( cc );
      }
    }
    
    // Now a shortcut. If there is only one conditional color on a chart, it has no value and it does not
    // use the condition EMPTY, then just treat that as if this chart has no conditional color.
    if(list.size() == 1)
    {
      ConditionalColor cc = list.get(0);
      // Example: a single rule with condition EMPTY and blank value1 is kept, because EMPTY needs
      // no operand. The same rule with "==" and blank value1 is dropped. A null value1 drops a
      // lone rule whatever its condition.
      if(cc.getValue1() == null || ( cc.getValue1().isEmpty() && cc.getCondition() != ConditionalColor.Condition.EMPTY ))
      {
        list.clear();
      }
    }
    
    return list;
  }

  /**
   * translate the x axis
   */
  public Axis translateXAxis(ClipboardPage pgPresentation)
  {
    // Builds the axis from the .pyXAxis page, then sets the label, grid-line and grid-label flags
    // that are stored on the presentation page itself.
    Axis a = new Axis( pgPresentation.getPage(".pyXAxis") );

    a.setLabel( pgPresentation.getString(".pyXAxisLabel") );
    a.setShowGridLines( pgPresentation.getBoolean(".pyXAxisGridLinesEnabled") );
    a.setGridLabels( pgPresentation.getBoolean(".pyXAxisLabelsEnabled") );
    a.setGridLabelOrientation(pgPresentation.getString(".pyXAxisLabelOrientation") );
    
    return a;
  }

  /**
   * translate the primary y axis
   */
  public Axis translatePrimaryYAxis( ClipboardPage pgPresentation )
  {
    // Same pattern as the x axis, using the .pyYAxis1 page. In addition, the axis bounds are read
    // from the presentation page.
    Axis a = new Axis( pgPresentation.getPage(".pyYAxis1") );
    
    a.setLabel( pgPresentation.getString(".pyYAxisLabel1") );
    a.setShowGridLines( pgPresentation.getBoolean(".pyYAxisGridLinesEnabled") );
    a.setGridLabels( pgPresentation.getBoolean(".pyYAxisLabelsEnabled") );

    Double dMin = null, dMax = null;
    
    try
    {
      // A value that getDouble rejects leaves the bound null, meaning unset rather than zero, and
      // the rest of the axis is still translated.
      dMin = pgPresentation.getDouble(".pyYAxisMinimumValue");
    }
    catch(InvalidValueException ive)
    {
      dMin = null;
    }
    
    try
    {
      dMax = pgPresentation.getDouble(".pyYAxisMaximumValue");
    }
    catch(InvalidValueException ive)
    {
      dMax = null;
    }
    
    a.setMin(dMin);
    a.setMax(dMax);
    
    return a;
  }
  
  /**
   * translate presentation for pie and doughnut charts
   */
  public PieDoughnutPresentation translatePieDoughnutPresentation(ClipboardPage pgPresentation, String type, String subType)
  {
    // The progress subtype (used by progress gauges) fills limits, default color and center
    // content. Every other subtype fills pie/doughnut settings: inner radius and data-value
    // display.
    PieDoughnutPresentation p = new PieDoughnutPresentation();

    if("progress".equalsIgnoreCase(subType))
    {
      p.setLowerLimit(pgPresentation.getDouble(".pyYAxisMinimumValue"));
      p.setUpperLimit(pgPresentation.getDouble(".pyYAxisMaximumValue"));
      // The nested path reads the color field from the embedded .pyDefaultColor page.
      p.setDefaultColor(pgPresentation.getString(".pyDefaultColor.pyColor"));
      
      CenterContent centerContent = new CenterContent();
      
      String centerContentType = pgPresentation.getString(".pyCenterContent");
      centerContent.setType(centerContentType);
      
      // For image center content, the source is read from .pyImage or .pyExternalURL depending on
      // the source type. Any other source type leaves the image source unset, though scale and
      // source type are still stored.
      if ("image".equalsIgnoreCase(centerContentType))
      {
        Image image = new Image();

        image.setScale(pgPresentation.getDouble(".pyImageScale"));

        String logoSource = pgPresentation.getString(".pyIconSource");
        image.setSourceType(logoSource);
        
        if ("image".equalsIgnoreCase(logoSource))
          image.setSource(pgPresentation.getString(".pyImage"));
        else if ("exturl".equalsIgnoreCase(logoSource))
          image.setSource(pgPresentation.getString(".pyExternalURL"));

        centerContent.setImage(image);
      }
      else if ("percentage".equalsIgnoreCase(centerContentType))
      {
        centerContent.setLimitPercentage(pgPresentation.getBoolean(".pyLimitPercentageDisplay"));
        
        // An empty font-size string skips the integer read and keeps the center content's default
        // font size.
        if (!"".equalsIgnoreCase(pgPresentation.getString(".pyCenterContentFontSize")))
          centerContent.setFontSize(pgPresentation.getInteger(".pyCenterContentFontSize"));

        ClipboardPage pgFormats = pgPresentation.getPage(".pyFormats");
        final ClipboardProperty centerContentFormatRef = pgFormats.getIfPresent(".pyCenterContentFormat");

        Format f = null;
        
        if (centerContentFormatRef != null)
        { 
          final ClipboardPage pgCenterContentFormat = centerContentFormatRef.getPageValue();
          
          // These writes change the caller's format page in place. They force the mode at index 2
          // to a number type with percentage scale, so translateFormat takes its number branch
          // whenever the mode list is long enough.
          pgCenterContentFormat.putString(".pyModes(2).pyFormatType", "number");
          pgCenterContentFormat.putString(".pyModes(2).pyScale", "percentage");

          f = translateFormat(pgCenterContentFormat);
        }

        // Any result that is not a NumberFormat, such as a plain Format from a short mode list,
        // leaves the center content without a format.
        if (f != null && (f instanceof NumberFormat))
          centerContent.setFormat((NumberFormat)f);
      }
      
      p.setCenterContent(centerContent);
    }
    else
    {
      p.setInnerRadius( pgPresentation.getInteger(".pyInnerRadius") );

      //
      // Setup data values display
      //
      ShowValuesPie svp = new ShowValuesPie();
      svp.setFontSize(pgPresentation.getInteger(".pyDataValueFontSize") );
      svp.setShowLabel( "true".equalsIgnoreCase(pgPresentation.getString(".pyDataLabelSeriesNameEnabled")) );
      svp.setShowValue( "true".equalsIgnoreCase(pgPresentation.getString(".pyDataLabelSeriesValueEnabled")) );
      // Percent display is the default: any option other than "value", including an empty one,
      // shows values as percentages.
      svp.setShowValueAsPercent( !"value".equalsIgnoreCase(pgPresentation.getString(".pyDataLabelValueOption")) );
      svp.setPlacement( pgPresentation.getString(".pyDataLabelOrientation") );
      
      String pyShowDataValuesWhenOption = pgPresentation.getString(".pyShowDataValuesWhenOption");
      svp.setShowOption( ShowValues.ShowOption.parse(pyShowDataValuesWhenOption) );
      svp.setWhen( pgPresentation.getString(".pyShowDataValuesWhenCondition") );

      // Example: option WHEN with a condition property that carries a validation message falls
      // back to NEVER. A condition without messages keeps WHEN and the condition text.
      if(svp.getShowOption() == ShowValues.ShowOption.WHEN && pgPresentation.getProperty(".pyShowDataValuesWhenCondition").getMessageCount() > 0 )
      {
        // if the condition is invalid, then default to never shoing the data values
        svp.setShowOption( ShowValues.ShowOption.NEVER );
      }
      
      p.setShowValues(svp);
    }
    
    return p;
  }
  
  
  public LineAreaPresentation translateLineAreaPresentation(ClipboardPage pgPresentation, String type, String subType)
  {
    // Anchors are shown for line charts. For area charts they are shown only in the
    // overlaid-with-border case below, which also switches to a spline area.
    LineAreaPresentation p = new LineAreaPresentation();
    
    p.setShowAnchors( "line".equalsIgnoreCase(type) );
    
    if ("area".equalsIgnoreCase(type) && "overlaid".equalsIgnoreCase(subType) && "true".equalsIgnoreCase(pgPresentation.getString(".pyShowBorder")))
    {
    	p.setSplineAreaChart(true);
    	p.setShowAnchors(true);
    }
    
    p.setXAxis( translateXAxis(pgPresentation) );
    p.setPrimaryYAxis( translatePrimaryYAxis(pgPresentation) );
    // The x axis reuses the primary y axis grid, so this must run after both axes are set.
    p.getXAxis().setGrid(p.getPrimaryYAxis().getGrid());
    // Line and area types never satisfy the gauge check in translateThresholdList, so they always
    // get plain Threshold objects.
    p.setThresholdColors( translateThresholdList( pgPresentation.getPage(".pyColors").getIfPresent( ".pyThreshold1"), p, type, subType) );
    p.setInterpolate( pgPresentation.getBoolean(".pyInterpolate") );
    p.setLineThickness( pgPresentation.getInteger(".pyLineWeight") );
    // Data values are drawn in black on line/area charts, while bar/column charts use white.
    p.setValueFontColor("#000000");
    
    //
    // Setup data values display
    //
    ShowValues svp = new ShowValues();
    svp.setFontSize(pgPresentation.getInteger(".pyDataValueFontSize") );

    String pyShowDataValuesWhenOption = pgPresentation.getString(".pyShowDataValuesWhenOption");
    svp.setShowOption( ShowValues.ShowOption.parse(pyShowDataValuesWhenOption) );
    svp.setWhen( pgPresentation.getString(".pyShowDataValuesWhenCondition") );

    if(svp.getShowOption() == ShowValues.ShowOption.WHEN && pgPresentation.getProperty(".pyShowDataValuesWhenCondition").getMessageCount() > 0 )
    {
      // if the condition is invalid, then default to never showing the data values
      svp.setShowOption( ShowValues.ShowOption.NEVER );
    }
    
    p.setShowValues(svp);
    
    // The tri-state text is passed on unparsed.
    p.setShowCrossLine(pgPresentation.getString(".pyCrossLine.pyIsEnabledTriState"));
    
    return p;
  }
  
  /**
   * Passes an empty series type, so theme-color inheritance is never set by this overload.
   */
  public BarColPresentation translateBarColPresentation(ClipboardPage pgPresentation, String type, String subType)
  {
    return translateBarColPresentation(pgPresentation, type, subType, "");
  }
  
  /**
   * Builds the axes, thresholds, column spacing and data-value display for bar and column charts,
   * plus theme-color inheritance for clustered single-series charts.
   */
  public BarColPresentation translateBarColPresentation(ClipboardPage pgPresentation, String type, String subType, String seriesType)
  {
    BarColPresentation p = new BarColPresentation();
    
    p.setXAxis( translateXAxis(pgPresentation) );
    p.setPrimaryYAxis( translatePrimaryYAxis(pgPresentation) );
    p.setThresholdColors( translateThresholdList( pgPresentation.getPage(".pyColors").getIfPresent( ".pyThreshold1"), p, type, subType) );
    // Converts the width fraction to a whole percent by truncation. Example: 0.75 gives 75, while
    // 0.759 gives 75 rather than 76.
    p.setSpacePercent((int)(pgPresentation.getDouble(".pyMaxColumnWidth") * 100.0));
    p.setValueFontColor("#ffffff");
    
    //
    // Setup data values display
    //
    ShowValues svp = new ShowValues();
    svp.setFontSize(pgPresentation.getInteger(".pyDataValueFontSize") );

    String pyShowDataValuesWhenOption = pgPresentation.getString(".pyShowDataValuesWhenOption");
    svp.setShowOption( ShowValues.ShowOption.parse(pyShowDataValuesWhenOption) );
    svp.setWhen( pgPresentation.getString(".pyShowDataValuesWhenCondition") );

    if(svp.getShowOption() == ShowValues.ShowOption.WHEN && pgPresentation.getProperty(".pyShowDataValuesWhenCondition").getMessageCount() > 0 )
    {
      // if the condition is invalid, then default to never showing the data values
      svp.setShowOption( ShowValues.ShowOption.NEVER );
    }
    
    p.setShowValues(svp);
    
    // Theme-color inheritance is set only for clustered single-series charts; this is the same
    // case in which translateColors colors by category. Other charts keep the presentation
    // default.
    if("clustered".equalsIgnoreCase(subType)) 
      if("single".equalsIgnoreCase(seriesType))
        p.setEnableThemeColors(pgPresentation.getBoolean(".pyInheritThemeColors"));
    
    p.setShowCrossLine(pgPresentation.getString(".pyCrossLine.pyIsEnabledTriState"));
    
    return p;
  }
  
  /**
   * Parse the color range please, and take the maximum "upper limit" from the range is it exists
   * 
   * @param pgColor ranges who's colors we'll use.
   * @return maximum value to use.
   */
  public Double getMaximumFromColorRange(ClipboardPage pgColor)
  {
    // Operations are compared case-sensitively as exact strings. Examples: "between" with operand2
    // "80" gives 80. "<=" with operand1 "40" gives 40. ">" with operand1 "50" gives about 55. An
    // unknown operation gives 0.
    String operation = pgColor.getString(".pyOperation");
    String rightOperand1 = pgColor.getString(".pyRightOperand1");
    String rightOperand2 = pgColor.getString(".pyRightOperand2");
    
    // Use the range's limiting operand as the maximum; for greater-than
    // conditions, extend the operand by 10%. Unparsable operands give 0.
    if("between".equals(operation))
    {
      try
      {
        return Double.parseDouble(pgColor.getString(".pyRightOperand2"));
      }
      catch(NumberFormatException nfe)
      {
        return 0.0;
      }
    }
    
    if("==".equals(operation) ||
       "!=".equals(operation) ||
       "<".equals(operation) ||
       "<=".equals(operation))
    {
      try
      {
        return Double.parseDouble(pgColor.getString(".pyRightOperand1"));
      }
      catch(NumberFormatException nfe)
      {
        return 0.0;
      }
    }

    if(">".equals(operation) ||
       ">=".equals(operation))
    {
      try
      {
        return Double.parseDouble(pgColor.getString(".pyRightOperand1")) * 1.1;
      }
      catch(NumberFormatException nfe)
      {
        return 0.0;
      }
    }
    
    return 0.0;
  }

  /**
   * convert angular gauge presentation info.
   *
   */
  public AngularGaugePresentation translateAngularGaugePresentation(ClipboardPage pgPresentation, String type, String subType)
  {
    // Steps run in a fixed order. Defaults, tick flags, labels and limit display come first.
    // Limits and colors follow, then the upper limit is raised from the value color rules.
    // Annotations, thresholds and subtype options come last, because the last three read the tick
    // and label flags through gaugeUsesSmallRadius.
    AngularGaugePresentation p = new AngularGaugePresentation();

    double upperLimit = 0.0;
    double lowerLimit = 0.0;
    
    p.setDials(new ArrayList<Dial>());
    p.setColorRangeFillAlpha(100);
    p.setColorRangeFillColor("D3D3D3");
    
    // Major tick count is applied only when its property has no messages. The minor tick count is
    // applied only when both the major and minor properties are free of messages.
    if (pgPresentation.getProperty(".pyNumberOfMajorTicks").getMessageCount() == 0)
    {
      p.setMajorTickMarkNumber(pgPresentation.getInteger(".pyNumberOfMajorTicks"));
      if (pgPresentation.getProperty(".pyNumberOfMinorTicks").getMessageCount() == 0)
      {
        p.setMinorTickMarkNumber(pgPresentation.getInteger(".pyNumberOfMinorTicks"));
      }
    }
    p.setShowTickMarks(pgPresentation.getBoolean(".pyShowTicks"));
    
    //Show tick values whenever tick marks are shown.
    p.setShowTickValues(p.isShowTickMarks());
    
    // Any tick location other than "outside", including an empty one, places tick marks and tick
    // values inside.
    p.setTickMarksInside(!"outside".equalsIgnoreCase(pgPresentation.getString(".pyTickLocation")));
    p.setTickValuesInside(p.isTickMarksInside());
    
    //Convert these using the various displays and presentation attributes that would prevent them from displaying
    p.setMaxLabel(pgPresentation.getString(".pyYAxisMaximumLabel"));
    p.setMinLabel(pgPresentation.getString(".pyYAxisMinimumLabel"));
    // Text counts as shown when tick marks are on or when either limit label is non-empty. This
    // turns limit display on or off below.
    boolean bShowingText = (p.isShowTickMarks()
        || (p.getMaxLabel().length() > 0)
        || (p.getMinLabel().length() > 0));
    
    //Different gauges are drawn in different areas. Assume that by default, the gauge is drawn in an area of 300 by 300 and
    //that the gauge is centered at 150,150 in that space.
    //Any subtype algorithms for changing gauge rendering area size can adjust these settings appropriately from the defaults.
    p.setOrigW(300);
    p.setOrigH(300);
    p.setOrigX(150);
    p.setOrigY(150);
    
    if (bShowingText)
    {
      p.setShowLimits(true);
    }
    else
    {
      p.setShowLimits(false);
    }
    
    if(pgPresentation.getBoolean(".pyYAxisLabelsEnabled"))
    {
      // Value display is tied to the y-axis labels flag. When the value is shown it is placed
      // above the pivot.
      p.setShowValue(true);
      p.setValueBelowPivot(false);
    }
    else
    {
      p.setShowValue(false);
    }
    try
    {
      // An unreadable maximum or minimum leaves that limit at 0.0.
      upperLimit = pgPresentation.getDouble(".pyYAxisMaximumValue");
    }
    catch(NumberFormatException | InvalidValueException nfe2){}
    
    try
    {
      lowerLimit = pgPresentation.getDouble(".pyYAxisMinimumValue");
    }
    catch(NumberFormatException | InvalidValueException nfe2){}

    ClipboardPage colors = pgPresentation.getPage(".pyColors");

    // An empty series type is passed, so gauges never take the single-series clustered branch in
    // translateColors.
    p.setConditionalColors( translateColors(colors, type, subType, ""));


    // Scan conditional colors and find the max (UpperLimit) for the custom range.

    ClipboardProperty cpColorList = colors.getProperty(".pyValue");
    // The upper limit is only ever raised, never lowered, by the rules. Example: axis maximum 100
    // with a ">" rule on 120 gives an upper limit of about 132. A "<" rule on 50 leaves it at 100.
    Iterator it = cpColorList.iterator();
    ClipboardPage pgColor;
    Double tempRange = 0.0;
    if(it != null)
    {
      while(it.hasNext())
      {
        pgColor = ((ClipboardProperty)it.next()).getPageValue();
        tempRange = getMaximumFromColorRange(pgColor);
        upperLimit = (tempRange > upperLimit) ? tempRange : upperLimit;
      }      
    }
    p.setUpperLimit(upperLimit);
    p.setLowerLimit(lowerLimit);
    
    // Must follow the tick and label settings above, because the speedometer circle radii depend
    // on gaugeUsesSmallRadius.
    setAngularGaugeAnnotations(p, subType);

    // Runs after the tick flags are final, so each trendpoint radius matches the radius the gauge
    // itself will use.
    p.setThresholdColors( translateThresholdList( pgPresentation.getPage(".pyColors").getIfPresent( ".pyThreshold1"), p, type, subType) );
    
    // Runs last because it overrides the origin and tick styling and adds the dial. A subtype
    // outside the five handled ones leaves the dial list empty and keeps the 300 by 300 defaults.
    setChartOptionsForSubType(p, subType);
    
    return p;
  }
  
  /**
   * A BETWEEN trendpoint becomes a five-unit ring next to the base radius; any other trendpoint
   * becomes a point drawn on top. Example: large dial with base 140 gives a ring from 140 to 145
   * with values outside. Large speedometer with base 138 gives a ring from 133 to 138 with values
   * inside.
   */
  public void translateTrendpointsRadiusInnerRadiusAndValueInside(AngularGaugePresentation agp, Trendpoint tp, String subType)
  {
    boolean bUseSmall = gaugeUsesSmallRadius(agp);
    boolean bDialOrHalfDial = ("dial".equalsIgnoreCase(subType)
      || "halfdial".equalsIgnoreCase(subType));
    int baseRadius = getTrendpointsRadius(agp, subType);
    
    //Translate "between" trendpoints as rings at +5/-5 from base radius.
    if (tp.getCondition() == ConditionalColor.Condition.BETWEEN)
    {
      if (bDialOrHalfDial || bUseSmall)
      {
        tp.setRadius(Integer.toString(baseRadius + 5));
        tp.setInnerRadius(Integer.toString(baseRadius));
      }
      else
      {
        tp.setRadius(Integer.toString(baseRadius));
        tp.setInnerRadius(Integer.toString(baseRadius - 5));
      }
    }
    else // translate all other trendpoints as points along the base radius
    {
      tp.setShowOnTop(true);
    }
    
    if(bDialOrHalfDial || bUseSmall)
    {
      tp.setValueInside(false);
    }
    else
    {
      tp.setValueInside(true);
    }

  }
  
  /**
   * Looks up the trendpoint base radius by subtype and size. Example: halfarch gives 90 when small
   * and 110 when large. An unrecognised subtype gives 100 in both cases.
   */
  public int getTrendpointsRadius(AngularGaugePresentation agp, String subType)
  {
    boolean bUseSmall = gaugeUsesSmallRadius(agp);
    int radius = 100;
    if ("speedometer".equalsIgnoreCase(subType)){
      radius = bUseSmall ? 93 : 138;
    }
    else if ("dial".equalsIgnoreCase(subType))
    {
      radius = bUseSmall ? 100 : 140;
    }
    else if ("halfdial".equalsIgnoreCase(subType))
    {
      radius = bUseSmall ? 90 : 130;
    }
    else if ("halfarch".equalsIgnoreCase(subType))
    {
      radius = bUseSmall ? 90 : 110;
    }
    else if ("270degreearch".equalsIgnoreCase(subType))
    {
      radius = bUseSmall ? 100 : 120;
    }
    return radius;
    
  }
  
  /**
   * The gauge is small only when text is shown and the ticks sit outside. Example: ticks shown
   * with location "outside" gives small; the same ticks with any other location give large.
   */
  public boolean gaugeUsesSmallRadius(AngularGaugePresentation p)
  {
      boolean bShowingText = (p.isShowTickMarks()
          || ((p.getMaxLabel() != null) && (p.getMaxLabel().length() > 0))
          || ((p.getMinLabel()!= null) && (p.getMinLabel().length() > 0)));
      boolean bOutside = !p.isTickMarksInside();
      return bShowingText && bOutside;    
  }
  
  /**
   * Only speedometers get annotations: three concentric circles of radius r, r-5 and r-7, colored
   * black, red and black. Example: large gives 150, 145 and 143; small gives 100, 95 and 93. The
   * innermost radius equals the outer radius set later for the speedometer. Every other subtype
   * clears the annotations.
   */
  public void setAngularGaugeAnnotations(AngularGaugePresentation p, String subType)
  {
    if("speedometer".equalsIgnoreCase(subType))
    {
      p.setAnnotations(new Annotations());
      
      //use the smaller radius when text is shown outside the gauge
      int radius = 150;
      boolean bUseSmall = gaugeUsesSmallRadius(p);
      if (bUseSmall)
      {
        radius = 100;
      }
      
      //define annotations for speedometer as concentric black, red and black circles.
      Annotations a = p.getAnnotations();
      AnnotationGroup ag1 = new AnnotationGroup();
      ag1.setId("grp1");
      ag1.setShowBelow(true);
      // The x position is passed as a text token rather than a number, while y is fixed at 150.
      ag1.setX("$gaugeCenterX");
      ag1.setY("150");
      CircleAnnotationItem item1 = new CircleAnnotationItem();
      item1.setColor("000000");
      item1.setRadius(Integer.toString(radius));
      item1.setId("item1");
      ag1.addItem(item1);
      CircleAnnotationItem item2 = new CircleAnnotationItem();
      item2.setColor("FF0000");
      item2.setRadius(Integer.toString(radius-5));
      item2.setId("item2");
      ag1.addItem(item2);
      CircleAnnotationItem item3 = new CircleAnnotationItem();
      item3.setColor("000000");
      item3.setRadius(Integer.toString(radius-7));
      item3.setId("item3");
      ag1.addItem(item3);
      a.addGroup(ag1);
    }
    else
    {
      p.setAnnotations(null);
    }
  }
  
  /**
   * Subtypes are matched case-insensitively; an unmatched subtype changes nothing.
   */
  protected void setChartOptionsForSubType(AngularGaugePresentation agp, String subType)
  {
    if ("speedometer".equalsIgnoreCase(subType))
    {
      setChartOptionsForSpeedometer(agp);
    }
    else if ("dial".equalsIgnoreCase(subType))
    {
      setChartOptionsForDial(agp);
    }
    else if ("halfdial".equalsIgnoreCase(subType))
    {
      setChartOptionsForHalfDial(agp);
    }
    else if("halfarch".equalsIgnoreCase(subType))
    {
      setChartOptionsForHalfArch(agp);
    }
    else if ("270degreearch".equalsIgnoreCase(subType))
    {
      setChartOptionsFor270DegreeArch(agp);
    }
  }
  
  /**
   * Sweeps from 225 to -45 degrees, a 270-degree arc, on the default 300 by 300 area. Like the
   * other subtype methods, it expects the dial list created in translateAngularGaugePresentation.
   */
  protected void setChartOptionsForSpeedometer(AngularGaugePresentation agp)
  {
    agp.setColorRangeFillAlpha(0); //speedometer does not have color ranges, so make them transparent. 
    agp.setColorRangeFillColor("FFFFFF"); //speedometer does not have color ranges, so make them transparent. 
    agp.setOrigW(300);
    agp.setOrigH(300);
    agp.setOrigX(150);
    agp.setOrigY(150);
    agp.setStartAngle(225);
    agp.setEndAngle(-45);
    
    agp.setPivotBorderThickness(2);
    agp.setPivotFillColor("999999");
    
    boolean bShowingText = (agp.isShowTickMarks()
        || ((agp.getMaxLabel() != null) && (agp.getMaxLabel().length() > 0))
        || ((agp.getMinLabel()!= null) && (agp.getMinLabel().length() > 0)));
    boolean bOutside = !agp.isTickMarksInside();
    //Treat condition of showing text outside as if no text were shown, for cosmetic reasons.
    if (bShowingText && !bOutside)
    {
      // With text inside the gauge, ticks and font are white and the tick marks are thicker. In
      // every other case the thinner marks below are used.
      agp.setMajorTMColor("FFFFFF");
      agp.setMinorTMColor("FFFFFF");
      agp.setBaseFontColor("FFFFFF");
      agp.setTickValueDistance(7);
      agp.setMajorTMHeight(10);
      agp.setMinorTMHeight(5);
      agp.setMajorTMThickness(4);
      agp.setMinorTMThickness(2);
    }
    else
    {
      agp.setTickValueDistance(7);
      agp.setMajorTMHeight(6);
      agp.setMinorTMHeight(3);
      agp.setMajorTMThickness(2);
      agp.setMinorTMThickness(1);
    }
    // Uses the same smallness test as the trendpoints and annotations, so the outer radius 93 or
    // 143 matches the innermost annotation circle.
    if (gaugeUsesSmallRadius(agp))
    {
      //small speedometer outer radius is 7 less than the small base radius of 100.
      agp.setOuterRadius(93);
      agp.setInnerRadius(88); //inner radius is 5 less than the outer radius.
      agp.getDials().add(new Dial(false, "999999", null, 0, 100, 80, 3.0, 3.0));
    }
    else
    {
      //large speedometer outer radius is 7 less than the base radius of 150.
      agp.getDials().add(new Dial(false, "999999", null, 0, 100, 135, 3.0, 3.0));
      agp.setOuterRadius(143);
      agp.setInnerRadius(138); //inner radius is 5 less than the outer radius.
    }

  }
  
  /**
   * Full circle from 180 to -180 degrees with inner radius 0, so the face is solid. Origin width
   * and x keep the earlier defaults of 300 and 150.
   */
  protected void setChartOptionsForDial(AngularGaugePresentation agp)
  {
    agp.setOrigH(300);
    agp.setOrigY(150);
    agp.setStartAngle(180);
    agp.setEndAngle(-180);
    agp.setPivotFillColor("000000");
    
    agp.setTickValueDistance(7);
    agp.setMajorTMHeight(6);
    agp.setMinorTMHeight(3);
    agp.setMajorTMThickness(2);
    agp.setMinorTMThickness(1);
    
    agp.setInnerRadius(0);
    if (gaugeUsesSmallRadius(agp))
    {
      agp.setOuterRadius(100); //small dial radius is always 100, regardless of any tickMark or tickValue radius adjustments.
      agp.getDials().add(new Dial(false, "000000", null, 0, 100, 80, null, null));
    }
    else
    {
      agp.setOuterRadius(140); //large dial radius is always 140, regardless of any tickMark or tickValue radius adjustments.
      agp.getDials().add(new Dial(false, "000000", null, 0, 100, 135, null, null));
    }

  }
  
  /**
   * Half circle from 180 to 0 degrees in an area 150 high, with its center at y 140, near the
   * bottom edge. The inner radius is 0 in both sizes.
   */
  protected void setChartOptionsForHalfDial(AngularGaugePresentation agp)
  {
    agp.setOrigH(150);
    agp.setOrigY(140);
    agp.setStartAngle(180);
    agp.setEndAngle(0);
    agp.setPivotFillColor("000000");
    
    agp.setTickValueDistance(7);
    agp.setMajorTMHeight(6);
    agp.setMinorTMHeight(3);
    agp.setMajorTMThickness(2);
    agp.setMinorTMThickness(1);
    
    if (gaugeUsesSmallRadius(agp))
    {
      agp.setOuterRadius(90); //small halfdial radius is 90, regardless of any tickMark or tickValue radius adjustments.
      agp.setInnerRadius(0);
      agp.getDials().add(new Dial(false, "000000", null, 0, 100, 80, null, null));
    }
    else
    {
      agp.setOuterRadius(130); //large halfdial radius is 130, regardless of any tickMark or tickValue radius adjustments.
      agp.setInnerRadius(0);
      agp.getDials().add(new Dial(false, "000000", null, 0, 100, 135, null, null));
    }
  }
  
  /**
   * Same half-circle geometry as the half dial. The inner radius makes a ring 30 units thick: 60
   * to 90 when small, 110 to 140 when large.
   */
  protected void setChartOptionsForHalfArch(AngularGaugePresentation agp)
  {
    agp.setOrigH(150);
    agp.setOrigY(140);
    agp.setStartAngle(180);
    agp.setEndAngle(0);
    agp.setPivotFillColor("000000");
    
    agp.setTickValueDistance(7);
    agp.setMajorTMHeight(6);
    agp.setMinorTMHeight(3);
    agp.setMajorTMThickness(2);
    agp.setMinorTMThickness(1);
    
    if (gaugeUsesSmallRadius(agp))
    {
      //small halfarch dial radii are unaffected by any tick value/mark radius adjustments.
      agp.setOuterRadius(90);
      agp.setInnerRadius(60);
      agp.getDials().add(new Dial(false, "000000", null, 0, 100, 80, null, null));
    }
    else
    {
      //large halfarch dial radii are unaffected by any tick value/mark radius adjustments.
      agp.setOuterRadius(140);;
      agp.setInnerRadius(110);
      agp.getDials().add(new Dial(false, "000000", null, 0, 100, 135, null, null));
    }
  }
  
  /**
   * Same 270-degree sweep as the speedometer, drawn as a ring 30 units thick: 70 to 100 when
   * small, 120 to 150 when large.
   */
  protected void setChartOptionsFor270DegreeArch(AngularGaugePresentation agp)
  {
    agp.setOrigH(300);
    agp.setOrigY(150);
    agp.setStartAngle(225);
    agp.setEndAngle(-45);
    agp.setPivotFillColor("000000");
    
    agp.setTickValueDistance(7);
    agp.setMajorTMHeight(6);
    agp.setMinorTMHeight(3);
    agp.setMajorTMThickness(2);
    agp.setMinorTMThickness(1);
    
    if(gaugeUsesSmallRadius(agp))
    {
      agp.setOuterRadius(100); //small 270arc dial outer radius is always 100, regardless of any tick value/mark radius adjustments.
      agp.setInnerRadius(70);
      agp.getDials().add(new Dial(false, "000000", null, 0, 100, 80, null, null));
    }
    else
    {
      agp.setOuterRadius(150); //large 270arc dial outer radius is always 150, regardless of any tick value/mark radius adjustments.
      agp.setInnerRadius(120);
      agp.getDials().add(new Dial(false, "000000", null, 0, 100, 135, null, null));
    }
  }
}
