/*
 * Collects the properties that a report definition's conditions refer to, each as a
 * ReportingPropertyNode with name, class and data type. Parameters are gathered from the main
 * criteria, from each join's criteria and, for a summary view, from the expression bucket
 * parameters of the select fields. CriteriaConditions classifies each parameter, and only property
 * references and the two database column kinds are kept. All results go into one list that each
 * getReportPropsList call clears and returns, so an earlier result changes when the method runs
 * again.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Iterator;

public class ReportingPropertiesMetaInfo {
	public static final String COPYRIGHT = "Copyright (c) 2006  Sample Vendor Ltd.";
	public static final String VERSION = ModuleVersion.register ("$Id: ReportingPropertiesMetaInfo.java 0 2019-10-10 14:59:43Z - $");

	static String RP_PARAM = "param";
	static String RP_VALUE = "value";
	static String RP_SELFDBCOL = "selfdbcol";
	static String RP_IJDBCOL = "ijdbcolumn";
	static String RP_PROPREF = "propertyref";
	/**
	 * Reused across calls; the same list object is returned every time.
	 */
	private ArrayList reportPropsList = new ArrayList();
	private boolean bIsSummaryView = false;
	
	PublicAPI tools = null;
	ClipboardPage pgProp = null;
	ClipboardPage pgDefView = null;
	private CriteriaConditions objCC = null;
	
	/**
	 * CriteriaConditions is built from the same definition page; it later classifies parameters
	 * and maps prefixes to classes.
	 */
	public ReportingPropertiesMetaInfo(ClipboardPage pgTmpDefView) {
			PRThread thisThread = ThreadContainer.get();
			if (thisThread != null)
				tools = thisThread.getPublicAPI();
			
			pgDefView = pgTmpDefView;
			objCC = new CriteriaConditions(pgTmpDefView);
	}
	
	public ArrayList getReportPropsList() {
		reportPropsList.clear();
		setPropertyPagesLists();
		return reportPropsList;
	}
	
	public ArrayList getReportPropsList(ClipboardProperty cpParams) {
		reportPropsList.clear();
		iterateParameterProps(cpParams);		
		return reportPropsList;
	}
	
	/**
	 * Nothing is collected if .pyContentSource is absent. The summary flag is set only after the
	 * criteria and joins have been processed.
	 */
	public void setPropertyPagesLists() {
		// content page
		ClipboardProperty cpContentPage = pgDefView.getProperty(".pyContentSource");
		if(cpContentPage != null) {
			ClipboardPage pgContentPage = cpContentPage.getPageValue();
			
			// for Criteria
			ClipboardProperty cpParams = pgDefView.getProperty(".pyContentSource.pyParameters");
			iterateParameterProps(cpParams);		
			
			// for joins
			iterateJoinProps();

			// if SummaryView
			if(pgContentPage.getClassName().equals("Embed-SummaryParams")) { 
				bIsSummaryView = true;
				iterateSelectFields();
			}
		}
	}

	public void iterateJoinProps() { 
		ClipboardProperty cpJoins  = pgDefView.getProperty(".pyContentSource.pyJoins");
		//	For the joins part
		if(cpJoins != null) { 
			Iterator itrJoins = cpJoins.iterator();
			while(itrJoins.hasNext()) {
				ClipboardProperty cpJoin = (ClipboardProperty) itrJoins.next();
				ClipboardProperty cpJoinCriteriaSection = cpJoin.getPageValue().getProperty(".pyParameters"); 
				iterateParameterProps(cpJoinCriteriaSection);		
			}
		}
	}
	
	/**
	 * Expects .pySelectFields to be present; only fields whose bucket type, trimmed and
	 * lower-cased, is expression contribute their buckets' parameters.
	 */
	public void iterateSelectFields() { 
		ClipboardProperty cpAggregateFields = pgDefView.getProperty(".pyContentSource.pySelectFields");
		Iterator itrAggregateFields = cpAggregateFields.iterator();
		while(itrAggregateFields.hasNext()) { 
			ClipboardProperty cpField = (ClipboardProperty)itrAggregateFields.next();
			ClipboardPage pgFieldRow = cpField.getPageValue();
			String strBucketType = pgFieldRow.getString(".pyAdvancedFunction.pyBucketType").trim().toLowerCase();
			if(strBucketType.equals("expression")) { 
				ClipboardProperty cpBuckets = pgFieldRow.getProperty(".pyAdvancedFunction.pyBuckets");
				Iterator itrBuckets = cpBuckets.iterator();
				while(itrBuckets.hasNext()) { 
					ClipboardPage pgBucket = ((ClipboardProperty)itrBuckets.next()).getPageValue();
					ClipboardProperty cpExpressionParams = pgBucket.getProperty(".pyExpression.pyParameters");
					iterateParameterProps(cpExpressionParams);
				}
			}
		}
	}
	
	public void iterateParameterProps(ClipboardProperty cpProps) { 
		Iterator itr_parameters = cpProps.iterator();
		String strCategory = "";
		while(itr_parameters.hasNext() ) {
          ClipboardProperty cp_aParameter = (ClipboardProperty)itr_parameters.next();
          // Parameters of any other category are skipped.
          strCategory = objCC.categorizeCriteriaConditionValue(cp_aParameter);
          if(strCategory.equals(RP_PROPREF) || strCategory.equals(RP_SELFDBCOL) || strCategory.equals(RP_IJDBCOL))
          	setPropertyNode(cp_aParameter,strCategory);
		}
	}
	
	public void setPropertyNode(ClipboardProperty cp_aParameter,String strCategory) { 
		String propName = "";
		String propClass = "";
		String propDataType = "";
		boolean isAlias = false;

		ClipboardPage pgProp = cp_aParameter.getPageValue();
		String strConditionValue = pgProp.getString("pyConditionValue1");
		
		// The condition value is the property name itself, looked up first on the report class.
		// Outside a summary view, a name not defined there is searched for in each .pyFromClasses
		// additional data source in order, and the first class that defines it wins. If none does,
		// the class stays empty and no node is added.
		if (strCategory.equals(RP_SELFDBCOL)) { 
			propName = strConditionValue;
			propClass = pgDefView.getString(".pyClassName");
			
			if (!bIsSummaryView) { 
				// the property may not exist in the report class,
				// so look it up in the additional data source classes.
				String strCurrentClassName = "";
				ImmutablePropertyInfo propInfo = tools.getDictionary().getClassInfo(propClass).getImmutableTerminalPropertyInfo(propName);
				if(propInfo == null) { 
					propClass = "";
					ClipboardProperty cpClasses = pgDefView.getProperty(".pyContentSource.pyFromClasses");
					if(cpClasses != null && cpClasses.size() >0) { 
						Iterator itClasses = cpClasses.iterator();
						while(itClasses.hasNext()) { 
							ClipboardProperty cpAdditionalClass = (ClipboardProperty)itClasses.next();
							strCurrentClassName = cpAdditionalClass.getProperty(".pyAdditionalDataSource").getStringValue();
							if(!strCurrentClassName.equals("")) { 
								propInfo = tools.getDictionary().getClassInfo(strCurrentClassName).getImmutableTerminalPropertyInfo(propName);
								if(propInfo != null) { 
									propClass = strCurrentClassName;
									break;
								}
							}
						}
					}
				}
			} // end summaryview check
		} // end SELFDBCOL
		else if (strCategory.equals(RP_IJDBCOL)) { 
			// The value must contain a dot: for Prefix.Sub.Name the name is .Name, dot included,
			// and the class comes from the text before the first dot, Prefix.
			propName = strConditionValue.substring(strConditionValue.lastIndexOf("."));
			propClass = objCC.getClassForPrefixOrPage(strConditionValue.substring(0, strConditionValue.indexOf(".")));
		} else if(strCategory.equals(RP_PROPREF)) { 
			propName = strConditionValue.substring(strConditionValue.lastIndexOf("."));
			// For MyPage.Address.City the top page is MyPage, the name is .City and the path is
			// .Address.City, whose parent page gives the class.
			String strTopPage = strConditionValue.substring(0, strConditionValue.indexOf("."));
			
			// if top page exists 
			ClipboardPage pgTmp = tools.findPage(strTopPage);
			String strTmpPropertyName = strConditionValue.substring(strConditionValue.indexOf("."));
			if(pgTmp != null) { 
				ClipboardProperty cpTmp = pgTmp.getIfPresent(strTmpPropertyName);
				if(cpTmp != null) { 
					propClass = cpTmp.getParentPage().getClassName();
				}
			} else { 
				// page does not exist: create a temporary page of its class,
				// get the property's class and then remove the page
				String tmpPageClass = objCC.getClassForPrefixOrPage(strTopPage);
				// An empty class from the prefix lookup leaves the class unresolved, so no node is
				// recorded.
				if(!tmpPageClass.equals("")) {
					ClipboardPage pg = tools.createPage(tmpPageClass,"");
					ClipboardProperty cpTmp = pg.getProperty(strTmpPropertyName);
					if(cpTmp != null)
						propClass = cpTmp.getParentPage().getClassName();
					pg.removeFromClipboard();
				}
			}
		} // end if reportProperty
			
		//get the datatype
		ClassDefinition cdCurrentClass = null;
		// Any failure here leaves the data type empty without dropping the node.
		try { 
			cdCurrentClass = tools.getDatabase().getClassDef(propClass);
			propDataType = tools.getDictionary().fromDefinition(cdCurrentClass.getName(),propName,"pyStringType");
		} catch (Exception e) { }
		
		// Only nodes with both a name and a class are recorded; the alias flag is always false
		// here.
		if(!propName.equals("") && !propClass.equals("")) {
			// add to the list for the returnval
			ReportingPropertyNode rpNode = new ReportingPropertyNode();
			rpNode.setPropName(propName);
			rpNode.setPropClass(propClass);
			rpNode.setPropDataType(propDataType);
			rpNode.setAliasProp(isAlias);
			reportPropsList.add(rpNode);
		}
	}

}
