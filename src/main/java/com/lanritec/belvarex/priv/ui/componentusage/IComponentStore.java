/*
 * Contract for a component collection: iteration, total and used counts, lookup by id within a
 * component category, blacklisting by an array of ids, and two diagnostic print methods.
 */
package com.lanritec.belvarex.priv.ui.componentusage;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.component.IComponent;

import java.util.Iterator;

public interface IComponentStore {
	String VERSION = ModuleVersion.register("$Id: IComponentStore.java 0 2019-10-10 14:59:51Z - $");

	public Iterator<IComponent> iterator();
	public int size();
	public int getUsedCount();
	public IComponent getComponentByID(String componentId, ComponentStore.ComponentCategory cType);
	public void blackListComponent(String[] componentId);
	public void printNames();
	public void printState();
}
