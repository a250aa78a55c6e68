package com.lanritec.belvarex.priv.correspondence;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CorrespondenceUtils {
	public static final String COPYRIGHT = "Copyright (c) 2017  Acme Corp.";
	public static final String VERSION = ModuleVersion
			.register("$Id: CorrespondenceUtils.java 0 2019-10-10 14:59:42Z - $");
	private static final LogHelper oLog = new LogHelper(CorrespondenceUtils.class);
	
	/**
	 * switchTemplate is used to retrieve the region names found in the given template source html
	 * and assign them to the email region pages' .pyRegionName property
	 * @param streamName - template stream name to be selected, "" or null if an already stored template in
	 * .pyEmailTemplateStream should be used
	 * @param className - template class name to be selected, "" or null if an already stored template in
	 * .pyEmailTemplateStream should be used
	 * @param correspondencePage - the top level correspondence page containing previously stored data on the current email
	 * 
	 */
	public static void switchTemplate(PublicAPI tools, String streamName, String className, ClipboardPage correspondencePage) {

		// A new template is loaded only when both names are non-empty. Otherwise the template
		// already stored in .pyEmailTemplateStream is kept.
		if(
				streamName != null && !"".equals(streamName) &&
						className != null && !"".equals(className)
				){
			CorrespondenceUtils.objOpen(tools, correspondencePage, streamName, className);
		}

		//if no email template selected, use the default template pzSampleOneColumnEmail
		if(correspondencePage.isEmpty("pyEmailTemplateStream")){
			CorrespondenceUtils.objOpen(tools, correspondencePage, "pzSampleOneColumnEmail", "@baseclass");
		}

		// The lazy ".+?" takes the shortest quoted value, so each region name ends at its own
		// closing quote. Names may use either double or single quotes.
		String pattern = "data-pega-region=(\"(?<regionNameDoubleQuotes>.+?)\"|'(?<regionNameSingleQuotes>.+?)')";
		String emailTemplateHtml = correspondencePage.getString("pyEmailTemplateStream");
		Pattern r = Pattern.compile (pattern);
		Matcher m = r.matcher(emailTemplateHtml);

		//loop through all data-pega-region definitions
		while(m.find()){
			//double or single quotes values
			String regionName = (m.group("regionNameDoubleQuotes") != null) ? m.group("regionNameDoubleQuotes"): m.group("regionNameSingleQuotes");
			// Non-word characters are removed so the name can be used as a page-list subscript.
			// For example, "Main-Body 1" becomes "mainbody1". The unstripped name is still kept in
			// pyRegionName for selector lookups.
			String strippedRegionName = regionName.replaceAll("[^\\w]", "").toLowerCase();


			//probe and force the content to be loaded by getting its value
			ClipboardPage emailRegionPage = tools.findPage(".pyEmailRegions(" + strippedRegionName + ")");
			// If the page does not yet exist, getPage creates it. Reading pyContent then forces
			// that property to be loaded.
			if(emailRegionPage == null){
				emailRegionPage = correspondencePage.getPage("pyEmailRegions(" + strippedRegionName + ")");
				emailRegionPage.getProperty("pyContent");
			}

			emailRegionPage.putString("pyRegionName", regionName);
			//fill the pyContent with the template's value unless the region was edited
			if(!emailRegionPage.getBoolean("pyIsDirty")){
				String regionSelector = "[data-pega-region=\"" + regionName + "\"]";
				String placeholderContent = ((PegaAPI) tools).getHTMLParserUtility().getElementHtml(emailTemplateHtml, regionSelector);
				emailRegionPage.putString("pyContent", placeholderContent);
			}
		}
	}

	/**
	 * mergeTemplate is used to merge the updated region contents into the previously selected template and forward it to processing for rendering it
	 * with pega tags
	 * @param correspondencePage - the top level correspondence page containing previously stored data on the current email
	 * @return text String - the rendered email, or the merged source if it could not be rendered
	 */
	public static String mergeTemplate(PublicAPI tools, ClipboardPage correspondencePage) {

		// Any error from a previous merge is cleared, so a stale message does not show when this
		// render succeeds.
		correspondencePage.putString("pzErrorMessage", "");
		String processedEmail = "";
		String mergedEmail = correspondencePage.getString("pyEmailTemplateStream"); //empty if template not initialized yet

		Iterator correspondencePageIterator = correspondencePage.getProperty("pyEmailRegions").iterator();
		while(correspondencePageIterator.hasNext()){

			ClipboardPage emailRegionPage = ((ClipboardProperty) correspondencePageIterator.next()).getPageValue();
			String regionName = emailRegionPage.getString("pyRegionName");
			// Regions with no name were never matched to the template, so they are skipped rather
			// than merged.
			if(!"".equals(regionName)){
				String regionSelector = "[data-pega-region=\"" + regionName + "\"]";
				String content = emailRegionPage.getString("pyContent");

				mergedEmail = ((PegaAPI) tools).getHTMLParserUtility().replaceContent(mergedEmail,
						regionSelector,
						content.toString()
				);
			}

		}
		correspondencePage.putString("pySourceStream", mergedEmail);


		//wrap section, paragraph and property tags for rendering
		//first wrap section includes in data-pega-section spans
		String pattern ="(?<!['\"])(<pega:include[^>]*?)((?<sectionName1>name=['\"])(?<sectionNameValue1>[^ ]*?)(['\"])([^>]*?)(type=['\"]Rule-HTML-Section['\"])|(type=['\"]Rule-HTML-Section['\"])([^>]*?)(?<sectionName2>name=['\"])(?<sectionNameValue2>[^ ]*?)(['\"]))(.*?>)(\n*)(</pega:include>)";
		Pattern r = Pattern.compile (pattern);
		Matcher m = r.matcher(mergedEmail);
		while(m.find()){
			String sectionName = "";
			if(m.group("sectionName1") != null && m.group("sectionName1").contains("name")){
				sectionName = m.group("sectionNameValue1");
			}
			else if(m.group("sectionName2") != null && m.group("sectionName2").contains("name")){
				sectionName = m.group("sectionNameValue2");
			}
			// replace() swaps every identical copy of the match. A second identical include would
			// therefore be wrapped again on the next find, since the matcher still scans the
			// original string.
			mergedEmail = mergedEmail.replace(m.group(0), "<span data-pega-section=\"" + sectionName + "\">" + m.group(0) + "</span>");
		}

		//then look for paragraphs
		pattern ="(?<!['\"])(<pega:include[^>]*?)((?<paragraphName1>name=['\"])(?<paragraphNameValue1>[^ ]*?)(['\"])([^>]*?)(type=['\"]Rule-HTML-Paragraph['\"])|(type=['\"]Rule-HTML-Paragraph['\"])([^>]*?)(?<paragraphName2>name=['\"])(?<paragraphNameValue2>[^ ]*?)(['\"]))(.*?>)(\n*)(</pega:include>)";
		r = Pattern.compile (pattern);
		m = r.matcher(mergedEmail);
		while(m.find()){
			String paragraphName = "";
			if(m.group("paragraphName1") != null && m.group("paragraphName1").contains("name")){
				paragraphName = m.group("paragraphNameValue1");
			}
			else if(m.group("paragraphName2") != null && m.group("paragraphName2").contains("name")){
				paragraphName = m.group("paragraphNameValue2");
			}
			mergedEmail = mergedEmail.replace(m.group(0), "<span data-pega-paragraph=\"" + paragraphName + "\">" + m.group(0) + "</span>");
		}

		//and finally properties
		pattern ="(?<!['\"])(<pega:reference.*?)(name=['\"])(?<propertyName>.*?)(['\"])(.*?>)(\n*)(</pega:reference>)";
		r = Pattern.compile (pattern);
		m = r.matcher(mergedEmail);
		while(m.find()){
			String propertyName = m.group("propertyName");
			// The property reference is replaced, not wrapped, by a "<<name>>" placeholder, so it
			// is not evaluated when rendered.
			mergedEmail = mergedEmail.replace(m.group(0), "<span data-pega-property=\"" + propertyName + "\"><<" + propertyName + ">></span>");
		}

    	Database db = tools.getDatabase();

		String operatorId = tools.findPage("pxThread").getString(".pxSecuritySnapshot.pxUserIdentifier");
		String operatorPersonalRuleSet = tools.findPage("pxThread").getString(".pxSecuritySnapshot.pxPersonalRuleSetName");

		// Rendering needs a temporary rule saved into the operator's personal ruleset. Without a
		// personal ruleset, the merged source is returned unrendered.
		if(!"".equals(operatorPersonalRuleSet)){

			ClipboardPage tempFragmentPg = tools.createPage("Rule-HTML-Fragment", "");
    		tools.applyModel(tempFragmentPg, (ParameterPage) null, "pyDefault");
			// The stream name includes the operator and current millis, so that concurrent
			// previews do not overwrite each other's temporary rule.
			tempFragmentPg.putString("pyStreamName", "Email_Preview_" + operatorId + "_" + System.currentTimeMillis());
    		tempFragmentPg.putString("pyRuleSet", operatorPersonalRuleSet);
    		tempFragmentPg.putString("pyRuleSetVersion", "01-01-01");
			tempFragmentPg.putString("pySourceStream", mergedEmail);
    		tempFragmentPg.putString("pyHTMLfragAPIversion", "04-02");
    		tempFragmentPg.putString("pyJavaGenerateAPIVersion", "04-02");

        	boolean exceptionWhileCreatingNewRule = false;

    		try {db.save(tempFragmentPg, false, false);}

    		catch (Exception e){
    			//save failed, may not have personal ruleset rights
    			exceptionWhileCreatingNewRule = true;
    		}
    		
    		if(exceptionWhileCreatingNewRule){
    			
    			processedEmail = tools.getLocalizedTextForString("pyCaption", "Unable to preview email");
    		}
    		else{
    			
    			ClipboardPage streamProcessOnPage = tools.createPage(correspondencePage.getString("pyClassName"), "");
    			tools.applyModel(streamProcessOnPage, (ParameterPage) null, "pyDefault");
    			
    			try {
    				
    				// Design mode is set before rendering so the output keeps design-time markup.
    				tools.putParamValue("pyPegaDesignMode", true);
    				processedEmail = tools.getStream(tempFragmentPg, streamProcessOnPage);
    			}
    			catch (Exception e) {
    				// If rendering fails, the merged source is returned instead, in line with the
    				// method's contract.
    				processedEmail = mergedEmail;
    			}
    			
    			//30 is the error severity
    			if (tools.getThread().getStepStatus().getWorstSeverity() == 30) {
    				
    				String stepStatusMessage = ((PegaAPI) tools).getHTMLParserUtility().decodeText(tools.getThread().getStepStatus().getWorstMessage());
    				correspondencePage.putString("pzErrorMessage", stepStatusMessage);
    			}
	    			
    			try {

        			// The temporary rule is always deleted after a render attempt. A failed delete
        			// is ignored and can leave the rule behind.
        			db.delete(tempFragmentPg, false);
        		}
        		catch (Exception e){ } //delete failed, ignore

	    		if (tools.getThread().getStepStatus().getWorstSeverity() == 30) {
	    			
	    			String stepStatusMessage = ((PegaAPI) tools).getHTMLParserUtility().decodeText(tools.getThread().getStepStatus().getWorstMessage());
        			correspondencePage.putString("pzErrorMessage", stepStatusMessage);
	    		}
    		}
		}
		else{
			
			processedEmail = mergedEmail;
		}

		return processedEmail;
	}

	/**
	 * restoreRegionPlaceholder lets the designer restore the original html template region content
	 * into the current email source stream
	 * @param emailRegionPage - the email region page from where the current email region to update is extracted
	 */
	public static void restoreRegionPlaceholder(PublicAPI tools, ClipboardPage emailRegionPage) {

		// Only region pages that have a subscript, meaning list entries, are restored.
		ClipboardProperty regionSubscript = emailRegionPage.getIfPresent("pxSubscript");

		if(regionSubscript != null){

			ClipboardProperty regionNameProperty = emailRegionPage.getIfPresent("pyRegionName");
			String regionName = regionNameProperty != null ? regionNameProperty.toString() : null;
			ClipboardProperty emailTemplateStream = emailRegionPage.getParentPage().getIfPresent("pyEmailTemplateStream");

			if(regionName != null && emailTemplateStream != null){

				String regionSelector = "[data-pega-region=\"" + regionName + "\"]";

				ClipboardProperty content = emailRegionPage.getProperty("pyContent");
				ClipboardProperty contentTemp = emailRegionPage.getProperty("pyContentTemp");
				String regionContentFromTemplate = ((PegaAPI) tools).getHTMLParserUtility().getElementHtml(emailTemplateStream.toString(), regionSelector);
				// Both pyContent and pyContentTemp get the template content, so the working copy
				// matches what is shown.
				content.setValue(regionContentFromTemplate);
				contentTemp.setValue(regionContentFromTemplate);
			}
		}
	}

	/**
	 * objOpen opens the email template section and stores its source and name on the correspondence page
	 * @param streamName - the template's stream name
	 * @param className - the template's class name
	 * @param correspondencePage - the top level correspondence page containing previously stored data on the current email
	 */
	private static ClipboardPage objOpen(PublicAPI tools, ClipboardPage correspondencePage,
			String streamName, String className) {

		ClipboardPage pyEmailTemplatePage = null;

		HashStringMap smKeys = new HashStringMap();
		smKeys.putString("pxObjClass", "Rule-HTML-Section");
		smKeys.putString("pyStreamName", streamName);
		smKeys.putString("pyClassName", className);

		try{
			// A DatabaseException is swallowed and null is returned. In that case the
			// correspondence page keeps its earlier template values.
			pyEmailTemplatePage = tools.getDatabase().open(smKeys, false);

			if(pyEmailTemplatePage != null) {
				ClipboardProperty pySourceStream  = pyEmailTemplatePage.getProperty("pySourceStream");
				correspondencePage.putString("pyEmailTemplateStream", pySourceStream.getStringValue());
				correspondencePage.putString("pyEmailTemplateName", streamName);
			}
		}
		catch(DatabaseException e){}

		return pyEmailTemplatePage;
	}
	
	
}
