package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 *
 * <p>This is the model class for Line element in charts.</P>
 */
public class Line {

    public static final String COPYRIGHT =
            "Copyright (c) 2018 Example Corp.";

    /**
     * VERSION.
     */
    public static final String VERSION = ModuleVersion.register("$Id: Line.java 0 2019-10-10 14:59:44Z - $");


    /**
     * width of border.
     */
    private Integer width;

    /**
     * corner radius of border.
     */
    private Integer cornerRadius;

    /**
     * if the line is dashed or solid.
     */
    private Boolean isDashed;

    /**
     * dash length.
     */
    private Integer dashLength;

    /**
     * dash gap.
     */
    private Integer dashedGap;

    /**
     * line style attribute.
     */
    private String lineStyle;

    /**
     * border color.
     */
    private ConditionalColor color;

    /**
     * Default constructor.
     */
    public Line() {
        // Default empty constructor.
    }

    /**
     * Constructor using clipboard page containing details.
     *
     * @param pgLine - page containing the line details
     */
    public Line(final ClipboardPage pgLine) {

        // Each attribute is read only when present and non-empty, so a missing property leaves the
        // field null rather than zero.
        final ClipboardProperty prWidth = pgLine.getIfPresent(".pyWidth");
        if (null != prWidth && !prWidth.isEmpty()) {
            width = prWidth.toInteger();
        }

        final ClipboardProperty prCornerRadius = pgLine.getIfPresent(".pyCornerRadius");
        if (null != prCornerRadius && !prCornerRadius.isEmpty()) {
            cornerRadius = prCornerRadius.toInteger();
        }

        // color specified
        final ClipboardProperty prItemColor = pgLine.getIfPresent(".pyItemColor");
        // Unlike the other properties, color is built whenever the property exists, even if it is
        // empty; the page value is handed to ConditionalColor as is.
        if (null != prItemColor) {
            color = new ConditionalColor(prItemColor.getPageValue());
        }

        // line style
        final ClipboardProperty pyLineStyle = pgLine.getIfPresent(".pyLineStyle");
        if (null != pyLineStyle && !pyLineStyle.isEmpty()) {
            this.lineStyle = pyLineStyle.getStringValue();
            // The style string is stored as given, and the dash fields are derived from it. A
            // style that is not recognised leaves the dash fields null.
            this.setLineStyleValues(this.lineStyle);
        }
    }

    /**
     * Set the attributes with default values depending on the type of line style.
     *
     * @param lineStyle - style of the line (Dashed, Solid, Dotted)
     */
    private void setLineStyleValues(final String lineStyle) {
        // Matching ignores case. Dotted means dashes of 2 and gaps of 2, and dashed means 10 and
        // 10. Solid sets only isDashed=false and leaves length and gap null.
        if ("dotted".equalsIgnoreCase(lineStyle)) {
            this.isDashed = true;
            this.dashLength = 2;
            this.dashedGap = 2;
        } else if ("dashed".equalsIgnoreCase(lineStyle)) {
            this.isDashed = true;
            this.dashLength = 10;
            this.dashedGap = 10;
        } else if ("solid".equalsIgnoreCase(lineStyle)) {
            this.isDashed = false;
        }
    }

    /**
     * @return if border is dashed
     */
    public Boolean isDashed() {
        return this.isDashed;
    }


    /**
     * @return dash length
     */
    public Integer getDashLength() {
        return this.dashLength;
    }


    /**
     * @return dash gap
     */
    public Integer getDashedGap() {
        return this.dashedGap;
    }


    /**
     * @return color of the border
     */
    public ConditionalColor getColor() {
        // The color is created lazily so callers never get null; the first call stores an empty
        // ConditionalColor on this line.
        if (null == this.color) {
            this.color = new ConditionalColor();
        }
        return this.color;
    }


    /**
     * @return line style
     */
    public String getLineStyle() {
        return this.lineStyle;
    }


    /**
     * @param lineStyle - line style
     */
    public void setLineStyle(final String lineStyle) {
        // Unlike the constructor, this setter does not recompute isDashed, dashLength or
        // dashedGap, so those keep whatever the earlier style set.
        this.lineStyle = lineStyle;
    }


    /**
     * @return thickness of the line
     */
    public Integer getWidth() {
        return this.width;
    }


    /**
     * @return Corner radius of the line
     */
    public Integer getCornerRadius() {
        return this.cornerRadius;
    }
}
