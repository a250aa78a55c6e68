/*
 * Gives each PageDirEventListener callback an empty body, so a subclass overrides only the
 * callbacks it needs. getRegisteredEvents has no body here and the class is abstract, so every
 * concrete subclass must still state which Event values it listens for.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Empty implementation of the {@link PageDirEventListener} interface
 *
 */
public abstract class PageDirEventAdapter implements PageDirEventListener {
	/**
	 * Registered with ModuleVersion when the class is initialized, before any listener instance
	 * exists.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: PageDirEventAdapter.java 141506 2015-06-24 08:18:34Z UserBravo $");
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBeforeAccess(String aPageName) {
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAccess(String aPageName, ClipboardPage aPage, boolean aUpdateAccess) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBeforeAdd(String aPageName, ClipboardPage aPage, ClipboardPage aOldPage) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAdd(String aPageName, ClipboardPage aPage) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBeforeRemove(String aPageName, ClipboardPage aPage) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRemove(String aPageName, ClipboardPage aPage) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBeforeRename(String aNewPageName, ClipboardPage aPage) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRename(String aOldPageName, String aNewPageName, ClipboardPage aPage) {
	}
}
