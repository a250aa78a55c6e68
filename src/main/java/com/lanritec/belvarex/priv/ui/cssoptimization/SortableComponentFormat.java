/*
 * Holds one row of the component, format and rule report. Rows are ordered by purpose, then
 * format, then rule name, each compared ignoring case, so sorting a list groups rows into the
 * contiguous runs that the tree builders in OptimizedInfo expect. The constructor turns the
 * category text into an enum and replaces a null format with the text null.
 */
package com.lanritec.belvarex.priv.ui.cssoptimization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;

public class SortableComponentFormat implements Comparable<SortableComponentFormat>
{
  public static final String VERSION = ModuleVersion.register("$Id: SortableComponentFormat.java 0 2019-10-10 14:59:51Z - $");
  private final static LogHelper oLog = new LogHelper(SortableComponentFormat.class);

  private ComponentStore.ComponentCategory compCat;
  private String compPurpose;
  private String compFormat;
  private int compTotalFormats;
  private String compFormatRuleName;
  private String compFormatRuleKey;
  
  public ComponentStore.ComponentCategory getCategory() { 
	  return compCat;
  }
  public String getPurpose() { 
	  return compPurpose;
  }
  public String getFormat() { 
	  return compFormat;
  }
  
  public int getTotalFormats() { 
	  return compTotalFormats;
  }
  public String getFormatRuleName() { 
	  return compFormatRuleName;
  }

  public String getFormatRuleKey() { 
	  return compFormatRuleKey;
  }
  
  /**
   * Null or unknown category text falls back to ACTION; matching is case-sensitive, so control
   * maps to ACTION, not CONTROL.
   */
  SortableComponentFormat(
		  String inCat, 
		  String inPurpose, 
		  String inFormat, 
		  int inTotalFormats, 
		  String inRuleName, 
		  String inRuleKey) {

	  if (null == inCat) {
		  compCat = ComponentStore.ComponentCategory.ACTION;
		  oLog.debug("Unexpected ComponentCategory:" + inCat + " allow default to ComponentCategory.ACTION");
	  } else {
		  switch (inCat) {
		  case "Control":
			  compCat = ComponentStore.ComponentCategory.CONTROL;
			  break;
		  case "Layout":
			  compCat = ComponentStore.ComponentCategory.LAYOUT;
			  break;
		  case "Action":
			  compCat = ComponentStore.ComponentCategory.ACTION;
			  break;
		  case "Rule":
			  compCat = ComponentStore.ComponentCategory.RULE;
			  break;
		  case "Report":
			  compCat = ComponentStore.ComponentCategory.REPORT;
			  break;
		  default:
			  compCat = ComponentStore.ComponentCategory.ACTION;
			  oLog.debug("Unexpected ComponentCategory:" + inCat + " allow default to ComponentCategory.ACTION");
			  break;
		  }
	  }
	  // Replacing a null format keeps compareTo and the ignore-case comparisons in OptimizedInfo
	  // from failing on it; purpose, rule name and key are stored as given and must be non-null
	  // for the same reason.
	  if (null == inFormat) {
		  oLog.debug("Unexpected Format: " + inFormat + " allow default to \"null\"");
		  inFormat = "null"; // Careful here. this is a String null, not a Java null.
	  }
	  
	  compPurpose = inPurpose;
	  compFormat = inFormat;
	  compTotalFormats = inTotalFormats;
	  compFormatRuleName = inRuleName;
	  compFormatRuleKey = inRuleKey;
  }
  
  
  /**
   * Category, total count and rule key are not consulted, so two rows that differ only in those
   * compare equal and keep their list order under Collections.sort. For example, (Button, bold,
   * r2) against (button, Bold, R1) ties on purpose and format, and r2 against R1 gives a positive
   * result.
   */
  public int compareTo(SortableComponentFormat scf) {
	  int retVal = 0;
	  if (this.compPurpose.equalsIgnoreCase(scf.compPurpose)) {
		  if (this.compFormat.equalsIgnoreCase(scf.compFormat)) {
			  if (this.compFormatRuleName.equalsIgnoreCase(scf.compFormatRuleName)) {
				  retVal = 0;
			  } else {
				  retVal = compFormatRuleName.compareToIgnoreCase(scf.compFormatRuleName);
			  }
		  } else {
			  retVal = this.compFormat.compareToIgnoreCase(scf.compFormat);
		  }
	  } else {
		  retVal =  this.compPurpose.compareToIgnoreCase(scf.compPurpose);
	  }
	  return retVal;
  }
  
}
