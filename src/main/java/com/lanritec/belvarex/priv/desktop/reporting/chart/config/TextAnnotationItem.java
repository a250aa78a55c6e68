/*
 * Annotation item describing a text label: its content, font, size, alignment, style flags,
 * colours, margin, rotation and wrapping box. It reports its type as "text" and otherwise only
 * stores values through plain accessors, keeping sizes, margins and colours as strings exactly as
 * they are set.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class TextAnnotationItem extends AnnotationItem
{
	public static final String COPYRIGHT = "Copyright (c) 2015  Acme Software Ltd.";  //$NON-NLS-1$
	public static final String VERSION   = ModuleVersion.register("$Id: TextAnnotationItem.java 0 2019-10-10 14:59:44Z - $"); //$NON-NLS-1$

	private String text;
	private String font;
	private String fontSize;
	private String align;
	private String vAlign;
	/**
	 * bold and italic default to false, giving plain text until they are set.
	 */
	private boolean bold;
	private boolean italic;
	private String color;
	private String bgColor;
	private String leftMargin;
	private String rotateText;
	/**
	 * wrapWidth and wrapHeight are stored whether or not wrap is set, and this class does not tie
	 * them to the flag.
	 */
	private boolean wrap;
	private String wrapWidth;
	private String wrapHeight;

	/**
	 * Returns a fixed "text" key for this item kind; it is the one method here that does more than
	 * store or return a field.
	 */
	@Override
	public String getType()
	{
		return "text"; //$NON-NLS-1$
	}

	public String getText()
	{
		return text;
	}

	public void setText(String aText)
	{
		text = aText;
	}

	public String getFont()
	{
		return font;
	}

	public void setFont(String aFont)
	{
		font = aFont;
	}

	public String getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(String aFontSize)
	{
		fontSize = aFontSize;
	}

	public String getAlign()
	{
		return align;
	}

	public void setAlign(String aAlign)
	{
		align = aAlign;
	}

	public String getvAlign()
	{
		return vAlign;
	}

	public void setvAlign(String aVAlign)
	{
		vAlign = aVAlign;
	}

	public boolean isBold()
	{
		return bold;
	}

	public void setBold(boolean aBold)
	{
		bold = aBold;
	}

	public boolean isItalic()
	{
		return italic;
	}

	public void setItalic(boolean aItalic)
	{
		italic = aItalic;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String aColor)
	{
		color = aColor;
	}

	public String getBgColor()
	{
		return bgColor;
	}

	public void setBgColor(String aBgColor)
	{
		bgColor = aBgColor;
	}

	public String getLeftMargin()
	{
		return leftMargin;
	}

	public void setLeftMargin(String aLeftMargin)
	{
		leftMargin = aLeftMargin;
	}

	public String getRotateText()
	{
		return rotateText;
	}

	public void setRotateText(String aRotateText)
	{
		rotateText = aRotateText;
	}

	public boolean isWrap()
	{
		return wrap;
	}

	public void setWrap(boolean aWrap)
	{
		wrap = aWrap;
	}

	public String getWrapWidth()
	{
		return wrapWidth;
	}

	public void setWrapWidth(String aWrapWidth)
	{
		wrapWidth = aWrapWidth;
	}

	public String getWrapHeight()
	{
		return wrapHeight;
	}

	public void setWrapHeight(String aWrapHeight)
	{
		wrapHeight = aWrapHeight;
	}
}
