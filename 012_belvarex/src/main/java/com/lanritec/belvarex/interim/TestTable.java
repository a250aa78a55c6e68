/*
 * Stores each DatabaseTestFunction under its shortcut converted to upper case, so a later test
 * with the same shortcut (in any case) replaces the earlier one. printOptions writes every stored
 * test's original shortcut and description, one per line, in the Hashtable's unspecified iteration
 * order.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Hashtable;
import java.util.Iterator;

class TestTable extends Hashtable
{
	static final long serialVersionUID = 1605070119251920000L;

	void registerTest(DatabaseTestFunction test)
	{
		put(StringUtils.toUpperCase(null, test.getShortcut()), test);
	}

	void printOptions()
	{
		Iterator optionIter = values().iterator();
		while (optionIter.hasNext())
		{
			DatabaseTestFunction option = (DatabaseTestFunction) optionIter.next();
			System.out.println("\t" + option.getShortcut() + " - " + option.getDescription());
		}
	}
}
