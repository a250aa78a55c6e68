package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for assembly context in a Page Context in page-IL-based assemblies.
 * 
 * 
 */
public interface CrossScopeAssemblyContext {
    /**
     * Registered in the module version table when the interface is first initialized.
     */
    static final String VERSION = ModuleVersion.register("$Id: CrossScopeAssemblyContext.java 28676 2012-06-04 11:23:43Z DeveloperTwo $");

    /**
     * Set the flag of forcing py* and pc* lookup first.
     * @param aValue
     */
    public void setForcePAndCLookup(boolean aValue);
 
    /**
     * Get the flag of forcing py* and pc* lookup first.
     * @return
     */
    public boolean getForcePAndCLookup();
}
