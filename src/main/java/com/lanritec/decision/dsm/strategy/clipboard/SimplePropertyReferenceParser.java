/*
 * Splits a dotted property reference such as pyPage.pyProp(AA).pyValue(1) into callbacks on a
 * ParsedReferenceHandler, scanning the string once, one character at a time. A name followed by
 * parentheses becomes a list callback when the subscript is all digits or the <FIRST> or <LAST>
 * code. Any other subscript text makes it a group callback. Other dot-separated names become
 * property callbacks. main runs parse over sample references and prints each callback.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

public class SimplePropertyReferenceParser
{
	public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";  //$NON-NLS-1$

	public static final String VERSION = ModuleVersion.register("$Id: SimplePropertyReferenceParser.java 0 2019-10-10 14:59:40Z - $"); //$NON-NLS-1$

    private static final char[] LAST = {'L','A','S','T'};
    private static final char[] FIRST = {'F','I','R','S','T'};

	/**
	 * The reference must be non-null and non-empty, since charAt(0) is read first. For example,
	 * "pyPage.pyProp(AA).pyValue" gives Property pyPage, Group pyProp:AA, Property pyValue. The
	 * '.' right after ')' emits nothing because the checkpoint already points at it.
	 */
	private static void parse(String reference, ParsedReferenceHandler handler) 
	{
		if (reference.charAt(0) == '.')
		{
			reference = reference.substring(1);
		}
		final int length = reference.length();
		// lastCheckPointIndex marks where the current name or subscript text begins.
		int lastCheckPointIndex = 0;
		boolean bracketOpened = false;
		boolean numericSubscript = true;
		int numericSubscriptValue = 0;
		String propertyBeforeBrackets = null;
		// A value of -1 means no '<' has been seen in the current subscript. Otherwise it counts
		// the characters after '<', which are compared with FIRST and LAST.
		int specialSubscriptIndex = -1;
		// first and last start true and are narrowed letter by letter while a special subscript is
		// read.
		boolean first = true;
		boolean last = true;
		for (int i=0; i<length; i++)
		{
			char c = reference.charAt(i);
			switch(c)
			{
			case '(':
				propertyBeforeBrackets = reference.substring(lastCheckPointIndex, i);
				lastCheckPointIndex = i + 1;
				bracketOpened = true;
				break;
			case ')':
				bracketOpened = false;
				// Empty parentheses emit nothing, and the name before them is dropped.
				if (lastCheckPointIndex != i)
				{
					if (specialSubscriptIndex >= 0)
					{
						// FIRST maps to index 1 and is checked before last. With <LAST>, first
						// turns false at 'L' versus 'F', while last matches all four letters.
						if (first)
						{
							handler.handleList(propertyBeforeBrackets, 1);
						}
						else if (last)
						{
							// -1 stands for the last element of the list.
							handler.handleList(propertyBeforeBrackets, -1);
						}
						else
						{
							throw new IllegalStateException("Unknown subscript code was used");
						}
					}
					else if (numericSubscript)
					{
						handler.handleList(propertyBeforeBrackets, numericSubscriptValue);
					}
					else
					{
						handler.handleGroup(propertyBeforeBrackets, reference.substring(lastCheckPointIndex, i));
					}
				}
				// All subscript state is reset so that the next bracket pair starts fresh.
				propertyBeforeBrackets = null;
				specialSubscriptIndex = -1;
				numericSubscript = true;
				numericSubscriptValue = 0;
				lastCheckPointIndex = i + 1;
				first = true;
				last = true;
				break;
			case '.':
				if (lastCheckPointIndex != i)
				{
					String property = reference.substring(lastCheckPointIndex, i);
					handler.handleProperty(property);
				}
				lastCheckPointIndex = i + 1;
				break;
			// '<' and '>' themselves are never compared with the codes; '>' is skipped entirely.
			case '<':
				specialSubscriptIndex = 0;
				break;
			case '>':
				break;
			default:
				// Characters outside brackets are not inspected. They are cut out later by
				// checkpoint substrings.
				if (bracketOpened)
				{
					if (specialSubscriptIndex >= 0)
					{
						if (first && specialSubscriptIndex < FIRST.length)
						{
							first &= (c == FIRST[specialSubscriptIndex]);
						}
						if (last && specialSubscriptIndex < LAST.length)
						{
							last &= (c == LAST[specialSubscriptIndex]);
						}
						specialSubscriptIndex++;
					}
					else
					{
						// Once a non-digit appears the flag stays false. For example, "12"
						// accumulates 0*10+1 = 1, then 1*10+2 = 12.
						numericSubscript &= (Character.isDigit(c));
						if (numericSubscript)
						{
							numericSubscriptValue = numericSubscriptValue * 10 +  c - '0';
						}
					}
				}
				break;
			}
		}
		// Emits the trailing name after the last '.' or ')', as with pyName in "pyPage.pyProp".
		if (lastCheckPointIndex != length)
		{
			handler.handleProperty(reference.substring(lastCheckPointIndex, length));
		}
	}
	
	/**
	 * Receives callbacks in the order their segments appear in the reference.
	 */
	public interface ParsedReferenceHandler 
	{
		void handleProperty(String property);
		void handleList(String property, int index);
		void handleGroup(String property, String key);
	}
	
	public static void main(String[] args) 
	{
		String[] keys = new String[]{"pyName", ".pyName", ".pyPage.pyProp", "pyPage.pyProp", ".pyPage.pyProp(AA)", "pyPage.pyProp(AA).pyValue", "pyPage.pyProp(AA).pyValue(1)", "pyPage.pyProp(AA).pyValue(12).pyName", "pyPage.pyProp(154).pyGroup(BB).pyValue(12).pyName", "pyPage.pyProp(154).pyGroup(BB).pyValue(<FIRST>).pyName(12).pyValue(<LAST>).pyName"};
		for (String key : keys)
		{
			System.out.println("============== " + key);
			parse(key, new ParsedReferenceHandler() {
				@Override
				public void handleProperty(String property) {
					System.out.println("Property " + property);
				}
				@Override
				public void handleList(String property, int index) {
					System.out.println("List " + property + ":" + index);
				}
				@Override
				public void handleGroup(String property, String subscript) {
					System.out.println("Group " + property + ":" + subscript);
				}
			});
		}
	}
}
