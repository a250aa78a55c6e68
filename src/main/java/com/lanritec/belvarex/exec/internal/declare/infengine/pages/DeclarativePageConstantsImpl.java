package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.regex.Matcher;

public class DeclarativePageConstantsImpl implements DeclarativePageConstantsAPI

{

	private static final String VERSION =
		  ModuleVersion.register("$Id: DeclarativePageConstantsImpl.java 48584 2013-03-11 15:10:38Z devuser1 $");

	  private DeclarativePageConstantsImpl()
	  {
		  if (!gEnabled)
		  {
			  oLog.infoForced("Declarative pages disabled on this node.");
		  }
	  }

	  // ----------------- Singleton Mgmt ------------

	  public static final LogHelper oLog = new LogHelper(DeclarativePageConstantsImpl.class);

	  private static final DeclarativePageConstantsImpl gInstance = new DeclarativePageConstantsImpl();

	  public static final DeclarativePageConstantsImpl getInstance ()
	  {
	    return gInstance;
	  }

	  @Override
	  public final String filterPageName (String aName)
	  {
	    // Reference page names look like "Declare_Ref_<name>_pzKey_<key>"; the last "_pzKey_"
	    // suffix is stripped so every keyed reference maps back to one base name.
	    if (aName.startsWith("Declare_Ref_"))
	    {
	      int idx = aName.lastIndexOf("_pzKey_");
	      // The suffix must start after the prefix, with at least one character between, so
	      // "Declare_Ref__pzKey_x" is returned unchanged.
	      if (idx > "Declare_Ref_".length())
	        return aName.substring(0, idx);
	    }
	    return aName;
	  }

	  @Override
	  public final String refGetDirKey (String aDefKey, String aPageName)
	  {
	    // Directory keys join definition key and page name with "@"; getDefKey, refGetPageName and
	    // isRefPage split on the first "@", so the definition key must not contain one.
	    return StringUtils.concat(0, aDefKey, "@", aPageName);
	  }

	  @Override
	  public final String getDefKey (String aDirKey)
	  {
	    int idx = aDirKey.indexOf("@");
	    return (idx >= 0 ? aDirKey.substring(0,idx) : aDirKey);
	  }

	  @Override
	  public final String refGetPageName (String aRefDirKey)
	  {
	    // With no "@", indexOf gives -1 and the whole key is returned as the page name.
	    return aRefDirKey.substring(aRefDirKey.indexOf("@") + 1);
	  }

	  @Override
	  public final boolean isRefPage (String aDirKey)
	  {
	    return (aDirKey.indexOf("@") >= 0);
	  }
	  /**
	   * Given the parameterized DP name, this method will return the corresponding DP name
	   * @param aName
	   * @return DPName if aName is an parameterized DP name, aName otherwise
	   */
	@Override
	public String getDPNameFromParameterizedDPName(String aName) {
		String dpName = aName;
		if( (aName != null) ){
			// Cheap pre-check: names that do not end in "pz" skip the regex entirely, so the
			// postfix pattern is assumed to always end that way.
			if( !dpName.endsWith("pz") ){
				return dpName;
			}
			Matcher matcher = parameterizedDPNamePostfixPattern.matcher(aName);
			if( matcher.find() ){
				dpName = aName.substring(0, matcher.start());
			}
		}
		return dpName;
	}
	/**
	 * Given a parameterized DP name, this method will return a string array where the first
	 * element is the base DP name and the second element is the hash, if any
	 * @param aName
	 * @return String[2]
	 */
	public String[] getDPFromParameterizedDPName(String aName) {
		// A null name returns both elements null; a non-matching name returns the name and an
		// empty hash.
		String[] dpName = new String[2];

		if( (aName != null) ){
			Matcher matcher = parameterizedDPNamePostfixPattern.matcher(aName);
			if( matcher.find() ){
				dpName[0] = aName.substring(0, matcher.start());
				dpName[1] = aName.substring(matcher.start());
			} else {
				dpName[0] = aName;
				dpName[1] = "";
			}
		}

		return dpName;
	}

	/**
	 * Given a DP name, return true if its a parameterized DP else false
	 */
	@Override
	public boolean isParameterizedDPName(String aName) {
		boolean isParamDPName = false;

		if( (aName != null) ){
			String dpName = null;
			Matcher matcher = parameterizedDPNamePostfixPattern.matcher(aName);
			if( matcher.find() ){
				dpName = aName.substring(0, matcher.start());
				// A name that is only the postfix (match at index 0) is not counted as
				// parameterized.
				if(dpName.length() > 0) isParamDPName = true;
			}
		}
		return isParamDPName;
	}
}
