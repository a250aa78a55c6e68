package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Interface to support editing Design Templates.  This interface does not
 * implement the full capabilities, but only the Cell editing primitives.
 *
 *
 */
public interface IDesignTemplateEditing 
{

	   /**
	    * Registered when the interface is first initialized.
	    */
	   static final String VERSION = ModuleVersion.register("$Id$");
	
	   
	   
	   	/**
	   	 * Given a cell model clipboard page, and a template page, insert the cell model
	   	 * into the template page.
	   	 * Currently the region that the cell model is to be placed in is specified by an attribute
	   	 * called RegionName in the cell model.   If it is not specified, the default regionID ('Primary') is used.
	   	 * 
	   	 * @param thread
	   	 * @param cellModelTemp
	   	 * @param templateModel
	   	 */
	   	void updateCellModel(PublicAPI thread, ClipboardPage cellModelTemp, ClipboardPage templateModel ); 

	   	
	   	/**
	   	 * Given a cell model clipboard page, and a template page,
	   	 * and RegionModel, insert the cell model into that region of the temp.
	   	 * Currently the region that the cell model is to be placed in is specified by an attribute
	   	 * called RegionName in the cell model.   If it is not this is used.  If neither
	   	 * is set, this a not match any region.
	   	 * 
	   	 * @param thread
	   	 * @param cellModelTemp
	   	 * @param templateModel
	   	 * @param regionModel  Region we are trying to get the cell to.
	   	 */
	   	void updateCellModel(PublicAPI thread, ClipboardPage cellModelTemp, ClipboardPage templateModel, ClipboardPage regionModel); 
	
	   	
	   	
}
