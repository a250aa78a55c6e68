/*
 * Operation that reads one named property from a page, exposed as a static method handle that
 * generated query chains invoke. The constructor flag picks process or processIfPresent as the
 * handle. getIfPresentOp creates the if-present twin on first request and caches it. Both static
 * methods return null for a null page, so a chain stops at a missing page without failing.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.util.Objects;

public class PropertyOperation extends AbstractPropertyOperation {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final MethodHandle clipboardPageMethodHandle;
	private PropertyOperation ifPresentOperation = null;
	
	PropertyOperation(boolean ifPresent) {
		// Type 's' is the code PropertyReferenceProvider.getReference handles by appending the
		// delimiter and one parameter, so this operation consumes exactly one name parameter.
		super('s', true, "Clipboard property");
		clipboardPageMethodHandle = lookUpStaticMethodHandle(
				ifPresent?"processIfPresent":"process", MethodType.methodType(ClipboardProperty.class, ClipboardPage.class, String.class));
	}
	
	PropertyOperation() {
		this(false);
	}
	
	/**
	 * The handle type looked up in the constructor is (ClipboardPage, String) returning
	 * ClipboardProperty, so this signature and processIfPresent's must stay in step with it.
	 */
	public static ClipboardProperty process(ClipboardPage aPage, String key) {	
		return (Objects.isNull(aPage) ? null : ((ClipboardPageAPI) aPage).getProperty(true, key));
	}
	
	public static ClipboardProperty processIfPresent(ClipboardPage aPage, String key) {	
		return (Objects.isNull(aPage) ? null : ((ClipboardPageAPI) aPage).getIfPresent(true, key));
	}

	@Override
	public MethodHandle getLegacyMethodHandle() {
		return clipboardPageMethodHandle;
	}

	@Override
	public Operation getIfPresentOp() {
		// Created on first call and reused afterward, so repeated if-present rewrites share one
		// instance.
		if(ifPresentOperation == null) {
			ifPresentOperation = new PropertyOperation(true);
		}
		return ifPresentOperation;
	}
}
