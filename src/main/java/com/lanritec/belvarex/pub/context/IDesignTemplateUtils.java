package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Interface to support Design Template Functions (like converting a region into a section).
 * This gets initialized by the container based upon the version of code.  If the version is not capable of supporting
 * these is backed by a default implementation (that is either a noop or simply throws an exception).
 *
 *
 */
public interface IDesignTemplateUtils 
{

	   /**
	    * Registered when the interface is first initialized.
	    */
	   static final String VERSION = ModuleVersion.register("$Id: IDesignTemplateUtils.java 201253 2016-06-29 16:05:41Z dev06 $");
	
	   
	   
	   	/**
	   	 * Merge fromPage into target.
	   	 * 
	   	 * @param target The main target (TargetModel).
	   	 * @param fromPage The page with the changes.
	   	 */
	   	void mergeModels(ClipboardPage target, ClipboardPage fromPage);
	
	   	/**
	   	 * Merge fromPage into target.
	   	 * 
	   	 * @param p1 The pr thread.
	   	 * @param target The main target (TargetModel).
	   	 * @param fromPage The page with the changes.
	   	 */
	   	void mergeModels(PublicAPI p1, ClipboardPage target, ClipboardPage fromPage);
	 
	   	
	   	/**
	   	 * Convert the region into a section.  This is generally done on
	   	 * cloned pages so that the original page is not bashed.
	   	 * 
	   	 * @param section
	   	 * @param region
	   	 */
	   	void convertRegionToSectionModel(ClipboardPage section, ClipboardPage region);
	
	   	
	   	
	   	/**
	   	 * Convert the region into a section.  This is generally done on
	   	 * cloned pages so that the original page is not bashed.
	   	 * 
	   	 * @param p1 The pr thread.
	   	 * @param section
	   	 * @param region
	   	 */
	   	void convertRegionToSectionModel(PublicAPI p1, ClipboardPage section, ClipboardPage region);
	
	   	
	   	/**
	   	 * Build the regions from a Section (Template) model.
	   	 * 
	   	 * @param sectionModel
	   	 */
	   	void buildRegions(ClipboardPage sectionModel);

	   	/**
	   	 * Build the regions from a Section (Template) model.
	   	 * 
	   	 * @param thread
	   	 * @param sectionModel
	   	 */
	   	void buildRegions(PublicAPI thread, ClipboardPage sectionModel);
	   	
	   	
	   	/**
	   	 * Reconfigures an existing design off of another region.   Basically the
	   	 * Regions
	   	 * 
	   	 * @param thread
	   	 * @param targetModel tempModel that will be modified
	   	 * @param sourceModel  TempModel who regions will be applied to the target.
	   	 */
	   	void changeDesignTemplateRegions(PublicAPI thread, ClipboardPage targetModel, ClipboardPage sourceModel);  
	
	   	/**
	   	 * Move cell model to the region model.
	   	 * 
	   	 * @param thread
	   	 * @param cellModel
	   	 * @param regionModel
	   	 */
	   	void moveCellToRegion(PublicAPI thread, ClipboardPage cellModel, ClipboardPage regionModel);  
	
	
	   	/**
	   	 * Get the DT editing interface.
	   	 * 
	   	 * @return the design template editing interface
	   	 */
	   	IDesignTemplateEditing getDesignTemplateEditing();
	   	
	   	
	   	/**
	   	 * This method checks if a particular cell is one the children of the section.
	   	 * @param sectionModel SectionModel to check if it has a cell with the name passed in.
	   	 * @param cellName This is the name of the cell that is being checked.
	   	 * @return Returns true if a cell with this name is a child of the section.
	   	 */
	   	boolean isCellPresentInSection(ClipboardPage sectionModel, String cellName);
	
	   	
	   	/**
	   	 * Convert a regular section into a constrained page.
	   	 * @param sectionModel
	   	 */
	   	boolean convertToTemplatedSection(ClipboardPage sectionModel);
	   	
	   	
	   	/**
	   	 * Can we convert a regular section into a constrained page?   This is never
	   	 * true for regular engine and is generally true for the designer tool.  It can
	   	 * only be an empty section model (no children) and there is no design template set.
	   	 * @param sectionModel
	   	 * @return true if it can be done. False otherwise.
	   	 */
	   	boolean canConvertToTemplatedSection(ClipboardPage sectionModel);

}
