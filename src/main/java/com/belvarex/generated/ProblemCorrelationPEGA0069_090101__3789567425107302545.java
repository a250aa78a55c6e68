/*
 * Builds a correlation key for an alert record by joining its cluster name, rule application and
 * message ID, with no separators, and then adding a tag derived from the alert's Line text. The
 * tag is one of four things: a fixed phrase for badly formed actions, the description after "load
 * description" with instance names dropped and key parts cut short, "No Details", or "Unknown"
 * when the line cannot be parsed.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;

public class ProblemCorrelationPEGA0069_090101__3789567425107302545 extends pegaaes_pegaaes implements Function
{
  private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);


  public Object invoke(Object[] aArgs) throws Exception
  {
    // The single argument must be the alert page.
    String pzReturnValue = ProblemCorrelationPEGA006909_01_01((ClipboardPage) aArgs[0]);
    return pzReturnValue;
  }
  
  public static final String ProblemCorrelationPEGA006909_01_01(ClipboardPage alertPage)
  {
	  	//if null return empty string
	  	if (alertPage == null)
	  		return "";
	  	
	  	String alertLine = alertPage.getString(".Line");
	  	String clusterName = alertPage.getString(".ClusterName");
	  	String ruleApplication = alertPage.getString(".RuleApplication");
	  	String msgID = alertPage.getString(".MsgID");
	  	StringBuilder correlation = new StringBuilder();
	  	
	  	//try and set to by default concatenation of custerName, ruleApplication, and msgID (always available on alert record)
	  	correlation.append(clusterName).append(ruleApplication).append(msgID);
	  
	  	//parse line field
	  	try {
	  		// This check ignores case, but the split below matches "load description" plus
	  		// whitespace case-sensitively. Anything other than exactly two pieces yields Unknown.
	  		if (alertLine.toLowerCase().contains("load description badly formed action")) {
	  			correlation.append("load_description_badly_formed_action");
	  		} else {
	  			String[] lineSplit = alertLine.split("load description\\s");
	  			if(lineSplit.length == 2) {
	  				String description = lineSplit[1];
	  				if (!(description.toLowerCase().contains("no details"))) {
	  					//strip ids (example invalid key: 514-65370-974-MRTW9S on case)
		  				String[] descriptionSplit = description.split("(?=\\|)");
		  				StringBuilder descriptionStripped = new StringBuilder();
		  				// The lookahead split keeps each "|" at the start of its piece. Pieces
		  				// containing key: or openHandle: keep only the text before the first
		  				// whitespace or %20, pieces mentioning insName are dropped, and the rest
		  				// stay whole. For example, "failed key: K1 on case|insName W|timeout"
		  				// becomes "failed|timeout".
		  				for(String descriptionPart : descriptionSplit) {
		  					if(descriptionPart.contains("key:") || descriptionPart.contains("openHandle:")) {
		  						descriptionStripped.append(descriptionPart.split("\\s|%20")[0]);
		  					} else if (!(descriptionPart.contains("insName"))) {
		  						descriptionStripped.append(descriptionPart);
		  					}
		  				}
		  				//append parsed blob to correlation
		  				correlation.append(descriptionStripped);
	  				} else {
	  					correlation.append("No Details");
	  				}
	  			} else {
	  				correlation.append("Unknown");
	  			}
	  		}
	  	} catch (Exception e) {
	  		// Any exception while parsing, such as a null Line value, appends Unknown after the
	  		// prefix already built.
	  		correlation.append("Unknown");
	  	}
	    
	  	return correlation.toString();
	  	
  }
  
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  private static final String[] pzMetadataString = {"ProblemCorrelationPEGA0069", "RULE-UTILITY-FUNCTION PEGAAES PROBLEMCORRELATIONPEGA0069--(CLIPBOARDPAGE) #20210617T022802.270 GMT", "09-01-01", "20210617T022802.270 GMT", "PegaAES", "Yes"};

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

}
