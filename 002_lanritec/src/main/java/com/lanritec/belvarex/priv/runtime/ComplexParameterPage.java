package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Map;

/**
 * The complex parameter page is a new improved parameter page to be able to use
 * any data-page as parameter page wich allows to use any property. Beside this
 * the complex parameter page uses a clipboard page.
 * 
 */
public final class ComplexParameterPage extends ParameterPage {

	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion
			.register("$Id: ComplexParameterPage.java 0 2019-10-10 14:59:48Z - $");

	private static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";

	/** Attribute: mContent */
	private final ClipboardPage mContent;

	/**
	 * Constructor which takes a clipboardpage as argument.
	 */
	public ComplexParameterPage(ClipboardPage aPage) {
		mContent = aPage;
	}

	/**
	 * Constructor which wraps the constructor of parameterpage to be able to
	 * have a complicated parameterpage.
	 * 
	 * @param aPega used to create the backing clipboard page.
	 */
	public ComplexParameterPage(PegaStreamAPI aPega) {
		// The page is created with both arguments null; what that yields is up to
		// PegaStreamAPI.createPage, and every other member here assumes the result is non-null.
		mContent = aPega.createPage(null, null);
	}
	
	/**
	 * All Map access inherited from ParameterPage goes through this, so reads and writes land on
	 * the clipboard page rather than on a separate map.
	 */
	@Override
	protected Map getContent() {
		return mContent;
	}

	/**
	 * Returns null rather than creating the property when the reference is absent, so probing does
	 * not add entries.
	 */
	public ClipboardProperty getPropertyIfPresent(String aReference) {
		return mContent.getIfPresent(aReference);
	}
	
	@Override
	public Object get(Object aName) {
		return getContent().get(aName);
	}

	/**
	 * Stores through the clipboard's own string setter instead of the inherited map put, so the
	 * page decides how the value is typed.
	 */
	@Override
	public void define(String aName, String aValue) {
		((ClipboardPage) getContent()).putString(aName, aValue);
	}

	@Override
	public void define(String aName, ClipboardProperty aProperty) {
		put(aName, aProperty);
	}
}
