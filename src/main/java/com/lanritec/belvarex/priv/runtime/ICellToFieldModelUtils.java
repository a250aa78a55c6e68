package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Cell toField Model Supporting API
 * 
 */
public interface ICellToFieldModelUtils {
	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: ICellToFieldModelUtils.java 0 2019-10-10 14:59:49Z - $");
	/**
	 * Does the unified model mapping for VB>CellProperty to CellProperty>Field
	 * for Data Pages, Page List and Pages
	 * 
	 * @param aPageAndParameters
	 * @param aPageRef
	 * @return
	 * @throws PRException
	 */
	public ClipboardPage getFieldPage(ClipboardPage aPageAndParameters, String aPageRef)
			throws PRException;
}
