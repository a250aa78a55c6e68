/*
 * Collects validation messages grouped by section name, along with the name of the section
 * currently being processed. The map is created once and handed out directly by getValidationMsg,
 * so callers fill it in place.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidationContent {
	
    private static final String VERSION =
          ModuleVersion.register("$Id: ValidationContent.java 207693 2016-08-11 23:17:59Z AuthorTwo $");
   
    public String getCurrentSection() {
		return currentSection;
	}

	public void setCurrentSection(String currentSection) {
		this.currentSection = currentSection;
	}

	Map<String, List<String>> validationMsg = new HashMap<String, List<String>> ();
    /**
     * Starts null until set.
     */
    String currentSection;

   /**
    * Returns Exception messages grouped by section.  Key => [section name].
	* @return The Map of Validation Messages.
    */    
    
	public Map<String, List<String>> getValidationMsg() {
		return this.validationMsg;
	}
}
