/*
 * Declares operations on design-template models held as clipboard pages: merging two models,
 * turning a region into a section model, building regions, changing regions between templates,
 * moving a cell to another region and checking whether a section holds a cell. The first three
 * come in pairs, one form without and one with the caller's PublicAPI.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface IDesignTemplateUtils {
	 public static final String  VERSION        = ModuleVersion.register("$Id: IDesignTemplateUtils.java 0 2019-10-10 14:59:53Z - $");
	
	 public void mergeModels(ClipboardPage target, ClipboardPage source);
	
	 public void mergeModels(PublicAPI callerPublicAPI, ClipboardPage target, ClipboardPage source);
	  
	 public void convertRegionToSectionModel(ClipboardPage model, ClipboardPage source);

	 public void convertRegionToSectionModel(PublicAPI callerPublicAPI, ClipboardPage model, ClipboardPage source);
	  
	 public void buildRegions(ClipboardPage model);
	  
	 public void buildRegions(PublicAPI callerPublicAPI, ClipboardPage model);
	  
	 public void changeDesignTemplateRegions(PublicAPI callerPublicAPI, ClipboardPage from, ClipboardPage to);

	 public void moveCellToRegion(PublicAPI callerPublicAPI, ClipboardPage cell, ClipboardPage anotherRegion)	;

	 /**
	  * Returns the companion editing interface, so callers of these utilities can also reach the
	  * cell model updates.
	  */
	 public IDesignTemplateEditing getDesignTemplateEditing();
	 
	 public boolean isCellPresentInSection(final ClipboardPage sectionModelHolder, final String sectionName);
}
