package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.RuleFileConclusion;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.Map;

/**
 * RFT Conclusions are essentially the contents of a rule, along with the
 * information (e.g. mime type) necessary to use the contents.
 */
public class RuleFileTextConclusion extends RuleFileConclusionBase

{

	  private static final String VERSION =
	      ModuleVersion.register("$Id: RuleFileTextConclusion.java 151016 2015-08-28 08:46:16Z JaneDoe $");

	/** Log object for this class. */
	private static final LogHelper oLog = new LogHelper(RuleFileTextConclusion.class);

	private static final long serialVersionUID = 3208573459760000010L;

	/**
	 * Passed to the conclusion cache with every lookup; change it whenever the stored shape of
	 * this conclusion changes.
	 */
	static final String sVersion = "26";

	public static final String sType = "RuleFileText";

	/**
	 * Registered once at class load using a throwaway instance; the cache hands this ID back to
	 * identify RuleFileText conclusions, so getTypeID and getConclusion depend on it.
	 */
	static final int sTypeID = PREngineProvider.getExec().getConclusionCache().registerConclusionType(new RuleFileTextConclusion());
	public static final String sClassName = "Rule-File-Text";

    RuleFileTextConclusion()
    {
    	super();
    }

    public void initialize(String aName, TenantIdentifier tenant)
    {
        initialize(sClassName, aName, null, tenant);
    }

    public void initialize(String aName, Map aInitParams, TenantIdentifier tenant)
    {
        initialize(sClassName, aName, aInitParams, tenant);
    }



    public Conclusion newInstance()
    {
        return new RuleFileTextConclusion();
    }

    public String getTypeName()
    {
        return sType;
    }

    public int getTypeID()
    {
        return sTypeID;
    }

    public String getVersion()
    {
        return sVersion;
    }

    public int getAbsoluteMinSize()
    {
        return 1200;
    }

    public String getClassName()
    {
        return sClassName;
    }

    /**
     * With forAssembleStatic set, the flag travels to initialization as the init parameter
     * "forAssembleStatic"; otherwise the cache is asked without init parameters.
     */
    public static RuleFileConclusion getConclusion(TenantIdentifier aForTenant, String aFileName, boolean forAssembleStatic)
    {
        if(forAssembleStatic){
            Map initParams = new HashMap();
            initParams.put("forAssembleStatic", forAssembleStatic);
            return (RuleFileConclusion)PREngineProvider.getExec().getConclusionCache().getOrCreate(sTypeID, aFileName, sVersion, initParams);
        }
        else{
            return (RuleFileConclusion)PREngineProvider.getExec().getConclusionCache().getOrCreate(sTypeID, aFileName, sVersion);
        }
    }

    /**
     * Returns the RFT value based on the parameter keys provided.
     * @param aPotentialDependencyKeys A StringMap which contains the keys.
     * @return the RFT value. Returns <code>null</code> if unable to find the RFT value.
     */
    public String getNameFromDependency(StringMap aPotentialDependencyKeys)
    {
        // Rule-File-Text and System-Static-Content both map to the key fileName + "." + fileType,
        // e.g. "app" and "js" give "app.js"; any other class yields null.
        String lObjClass = aPotentialDependencyKeys.getString("pxObjClass");
        if (sClassName.equals(lObjClass) || "System-Static-Content".equals(lObjClass)) {
            StringBuilder buf = StringBuilderFactory.acquire(128);
            buf.append(aPotentialDependencyKeys.getString("pyFileName"))
                .append(".").append(aPotentialDependencyKeys.getString("pyFileType"));

            // Returns the pooled builder and hands back its contents, so buf must not be used
            // after this call.
            return StringBuilderFactory.exchangeForString(buf);
        }
        else {
            return null;
        }

    }

    /**
     * Checks if the class name specified is the class name of this conclusion or the static content class.
     * @param aClassName Class name to be checked.
     * @return <code>true</code> if the class name matches. Otherwise, <code>false</code>.
     */
    public boolean checkIfDependentRule(String aClassName)
    {
        // aClassName must not be null, since equals is called on it.
        return (aClassName.equals(sClassName) || "System-Static-Content".equals(aClassName));
    }


    /**
     * Returns <code>true</code> since RFT params can be resolved from dependency.
     * @return <code>true</code>
     */
    public boolean canResolveKeyFromDependentRule()
    {
        return true;
    }
}
