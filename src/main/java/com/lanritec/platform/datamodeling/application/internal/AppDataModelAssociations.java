/*
 * Adds association entries to the class pages of an existing model page, reading its pxResults,
 * its pyClassIndexMap and each class page's pyPropertyIndexMap. populateAssociations looks up the
 * stored associations of every class and keeps those whose foreign key the helper accepts. It
 * links them to the target class when that class is in the application, and to each listed
 * descendant of the target. populateCoveredClassAssociations runs a coverable work type action per
 * case class and turns each returned class into a new association page.
 */
package com.lanritec.platform.datamodeling.application.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datamodeling.application.internal.utils.AppDataModelStaticUtils;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to get associations for the data model's classes
 *
 */
public class AppDataModelAssociations {
	
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final AppDataModelAssociationsHelper helper;
	private static final Logger slf4jLog = LoggerFactory.getLogger(AppDataModelAssociations.class);

	@Inject
	AppDataModelAssociations(AppDataModelAssociationsHelper helper) {
        this.helper = helper;
	}
	
	/**
	 * returnPage must already hold pyClassIndexMap and a pyPropertyIndexMap on every class page.
	 */
	void populateAssociations(PegaAPI aTools, ClipboardPage returnPage, String appName, String appVersion) {
		ParameterPage params = AppDataModelStaticUtils.prepareParameterPage(appName, appVersion);
		ClipboardProperty classesForApp = returnPage.getProperty("pxResults");

        StringMap descendantClassesMap = helper.getDescendantsMapForAppClasses(aTools, classesForApp);
        StringMap classIndexMap = (HashStringMap)returnPage.getObject("pyClassIndexMap");

        for (int i=1;i<=classesForApp.size();i++) {
			// Get source class page
			ClipboardPage sourceClassPg = classesForApp.getPageValue(i);
			// Get relevant property fields
			StringMap propertyMapForSource = (HashStringMap)sourceClassPg.getObject("pyPropertyIndexMap");
			// One parameter page is reused for all classes, and ContextClass is overwritten before
			// each lookup.
			params.putString("ContextClass", sourceClassPg.getString("pyClassName"));
			ClipboardProperty associationResults = aTools.findPage("D_pzAssociationsFromClass", params).getProperty("pxResults");
			for (int j=1;j<=associationResults.size();j++) {
				// Get current association
				ClipboardPage currentAssociation = associationResults.getPageValue(j);
				ClipboardPage simpleJoin = currentAssociation.getPage("pySimpleJoin");

				// Only the first foreign key and the first class key of each join are used; when
				// the helper returns null, the association is skipped.
				String foreignKey = simpleJoin.getString(".pyForeignKeys(1).pyKeyName");
				ClipboardPage propertyPageForSource = helper.isForeignKeyValidForDataModel(sourceClassPg, propertyMapForSource, classesForApp, classIndexMap, foreignKey);
				if (propertyPageForSource != null) {
					// Get target class key
					String targetPropertyName = simpleJoin.getString(".pyClassKeysList(1).pyKeyName");
					String targetPropertyClass = simpleJoin.getString("pyTargetClass");
					boolean isPzInsKey = "pzInsKey".equals(targetPropertyName);

					// Both branches can apply: a target that is an application class and also has
					// descendants gets one direct entry, with an empty descendant name, plus one
					// entry per descendant. A list such as "A,B" yields entries for A and B.
					if (classIndexMap.containsKey(targetPropertyClass)) {
						// Source to target
                        StringMap propertyMapForTarget = helper.getPropertiesForClass(classesForApp, classIndexMap, targetPropertyClass);
						helper.addAssociation(isPzInsKey, targetPropertyName, propertyMapForTarget, sourceClassPg, currentAssociation, "", propertyPageForSource);
					}
					if (descendantClassesMap.containsKey(targetPropertyClass)) {
						// Source to all descendant classes
						String[] descendantClasses = descendantClassesMap.getString(targetPropertyClass).split(",");
						for(String descendantClass: descendantClasses) {
                            StringMap propertyMapForDescendant = helper.getPropertiesForClass(classesForApp, classIndexMap, descendantClass);
							helper.addAssociation(isPzInsKey, targetPropertyName, propertyMapForDescendant, sourceClassPg, currentAssociation, descendantClass, propertyPageForSource);
						}
					}
				}
			}
		}
	}

	/**
	 * Add covered class associations for case classes
	 * @param aTools
	 * @param returnPage
	 */
	void populateCoveredClassAssociations(PegaAPI aTools, ClipboardPage returnPage) {
		ClipboardProperty classesForApp = returnPage.getProperty("pxResults");

		for (int i=1;i<=classesForApp.size();i++) {
			ClipboardPage sourceClassPg = classesForApp.getPageValue(i);
			// Only pages typed CaseClass are handled; if the action fails, that class is skipped
			// and the loop continues.
			if ("CaseClass".equals(sourceClassPg.getString("pyMetadataType"))) {
				
				String className = sourceClassPg.getString("pyClassName");
				
				if (getCoverableWorkTypeInfo(aTools, className)) {
					processCoverableWorkTypeResults(aTools, sourceClassPg, className);
				}
			}
		}

	}
	
	/**
	 * Execute the activity for getting coverable worktype
	 * @param tools
	 * @param className
	 * @return true if the activity ran without an exception
	 */
	boolean getCoverableWorkTypeInfo(PegaAPI tools, String className) {
		ParameterPage pp = new ParameterPage();
		StringMap caseType = new HashStringMap();
		caseType.putString("pxObjClass", "Rule-Obj-CaseType");
		caseType.putString("pyPurpose", "pyDefault");
		caseType.putString("pyClassName", className);
		pp.putString("pyCaseTypePurpose", "GETCOVERABLEWORKTYPEINFO");
		// processCoverableWorkTypeResults reads this list name next, so the two names must match.
		pp.putString("PageListName", "CoverableClassInfoTemp");
		try {
			tools.doAction(caseType, null, pp);
			return true;
		} catch (Exception e) {
			slf4jLog.error("Error while trying to get the GETCOVERABLEWORKTYPEINFO purpose for " + className,e);
			return false;
		}
	}
	
	/**
	 * The temporary list is shared by all case classes, so this runs only after a successful
	 * action for the same class. Each result's pyClass becomes the target of one new association,
	 * labeled with that class's dictionary pyLabel.
	 */
	void processCoverableWorkTypeResults(PegaAPI tools, ClipboardPage sourceClassPg, String className) {
		ClipboardProperty caseResults = tools.findPage("CoverableClassInfoTemp").getProperty("pxResults");
		ClipboardProperty sourceClassPgAssocs = sourceClassPg.getProperty("pyAssociations");
		
		for (int j=1;j<=caseResults.size();j++) {
			// Association created on the fly for each coverable class
			ClipboardPage newAssoc = tools.createPage("Rule-Obj-Association", "");
			newAssoc.putString("pyClassName", className);
			newAssoc.putString("pyIsCoveredClassAssociation", "true");
			
			ClipboardPage simpleJoin = newAssoc.getPage("pySimpleJoin");
			// setting source, target classnames and labels
			simpleJoin.putString("pySourceClass", className);
			simpleJoin.putString("pySourceClassLabel", sourceClassPg.getString("pyLabel"));
			simpleJoin.putString("pyTargetClass", caseResults.getPageValue(j).getString("pyClass"));
			simpleJoin.putString("pyTargetClassLabel", tools.getDictionary().fromDefinition(caseResults.getPageValue(j).getString("pyClass"), "pyLabel"));
			
			sourceClassPgAssocs.add(newAssoc);
		}
	}
}
