/*
 * Describes one application: its name, version, tenant hash, ordered rulesets, and the application
 * it is built on, which links it into a chain through builtOn. init fixes the ruleset lists at
 * construction. The hash, pure hash and effective ruleset-list hash are computed on first request
 * and cached, each folding in values from further up the chain, so a change there changes this
 * application's values. toMap exposes them for serialization, and the writtenToDb and
 * parentIncluded flags are set and read by callers.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppInfoImpl implements AppInfo, MapSerializer {
	
    private static final String VERSION = ModuleVersion.register("$Id: AppInfoImpl.java 129376 2015-03-25 18:32:07Z jdoe $");

	/**
	 * Names longer than this are cut to their first 125 characters in the hash prefix.
	 */
	private static final int MAX_LENGTH_APPNAME = 125;

	private String name;
    
    private String version;
    
    private AppInfo.AppType appType;
    
    private String hash;
    
    /**
     * Appended to both hash inputs unless it is null or equals the default shared tenant's hash.
     */
    private String mTenantIDHash;
    
    private String effectiveRSLH;
    
    private List<RuleSetSpecification> standardRuleSets;
    
    private List<RuleSetSpecification> sharedRuleSets;
    
    private List<RuleSetSpecification> pegaRuleSets;
    
    
    /**
     * The list that getRuleSets returns and hash walks. For Basic applications it holds the
     * standard then shared rulesets, with the entries passing isTypeBranchPegaOrPega moved to the
     * end; for other types it is the standard list alone.
     */
    private List<RuleSetSpecification> ruleSets;
    
	private AppInfo builtOn;

	/**
	 * Hash over non-branch rulesets only; computed in the same pass as hash.
	 */
	private String pureHash;
	/**
	 * Both flags start false and change only through their setters.
	 */
	private AtomicBoolean writtenToDb = new AtomicBoolean(false);
	private AtomicBoolean parentIncluded = new AtomicBoolean(false);

    
    public AppInfoImpl(String name, String version, String aTenantIDHash, List<RuleSetSpecification> standardRuleSets, List<RuleSetSpecification> sharedRuleSets, AppInfo builtOn)
    {
        init(name, version, aTenantIDHash, standardRuleSets, sharedRuleSets, builtOn, AppInfo.AppType.Basic);
    }
    
    /**
     * A null ruleset leaves the standard list null, so the application ends up with no rulesets.
     */
    public AppInfoImpl(String name, String version, String aTenantIDHash, RuleSetSpecification ruleset, AppInfo builtOn, AppInfo.AppType appType)
    {
    	List<RuleSetSpecification> rsl = null;
    	if (ruleset != null) {
    		rsl = new ArrayList<RuleSetSpecification>();
    		rsl.add(ruleset);
    	}
        init(name, version, aTenantIDHash,rsl, null, builtOn, appType);
    }

    
    public AppInfoImpl(String name, String version, String aTenantIDHash, List<RuleSetSpecification> standardRuleSets, List<RuleSetSpecification> sharedRuleSets, AppInfo builtOn, AppInfo.AppType appType)
    {
        init(name, version, aTenantIDHash, standardRuleSets, sharedRuleSets, builtOn, appType);
    }
    
    private void init(String name, String version, String aTenantIDHash, List<RuleSetSpecification> standardRuleSets, List<RuleSetSpecification> sharedRuleSets, AppInfo builtOn, AppInfo.AppType appType)
    {
        mTenantIDHash = aTenantIDHash;
    	this.name = name;
        this.version = version;
        this.builtOn = builtOn;
        this.appType = appType;
        
        // For Basic, the entries passing isTypeBranchPegaOrPega are taken from the standard list
        // first and then from the shared list, keeping that order.
        if(appType.equals(AppInfo.AppType.Basic)){
            //check standardRuleSet for Pega or Branch pega
            List<RuleSetSpecification> tmp = extractPegaList(standardRuleSets);
            
            // an empty result may be the immutable empty list, so take the shared list instead of adding to it
            if (tmp == null || tmp.isEmpty()){
               tmp = extractPegaList(sharedRuleSets);
                
            }else{
                // tmp is a new ArrayList here because it is non-empty, so the shared matches can
                // be appended to it.
                tmp.addAll(extractPegaList(sharedRuleSets));
            }
            
            if(tmp !=null)
                pegaRuleSets = Collections.unmodifiableList(tmp);
            
            // Input lists are copied before wrapping, so later changes to the caller's lists do
            // not reach this object. An empty input leaves the field null and the getter returns
            // an empty list.
            if (standardRuleSets != null && !standardRuleSets.isEmpty()) {
                tmp = new ArrayList<RuleSetSpecification>(standardRuleSets);
                this.standardRuleSets = Collections.unmodifiableList(tmp);
            }
            
            if (sharedRuleSets != null && !sharedRuleSets.isEmpty()) {
                tmp = new ArrayList<RuleSetSpecification>(sharedRuleSets);
                this.sharedRuleSets = Collections.unmodifiableList(tmp);
            }

            tmp = new ArrayList<RuleSetSpecification>();
            
            if (this.standardRuleSets != null) {
                tmp.addAll(this.standardRuleSets);
            } 
            
            if (this.sharedRuleSets != null) {
                tmp.addAll(this.sharedRuleSets);
            } 
            
            // move the Pega rulesets to the end
            tmp.removeAll(pegaRuleSets);
            // removeAll drops every entry equal to one in pegaRuleSets, and they come back in
            // pegaRuleSets order. For standard [App, P1] and shared [Lib, P2], with P1 and P2
            // passing the test, the result is [App, Lib, P1, P2].
            tmp.addAll(pegaRuleSets);
            
            ruleSets = Collections.unmodifiableList(tmp);
        }else {
            // Other types use only the standard list. sharedRuleSets is ignored and pegaRuleSets
            // stays null, so getPegaRuleSets returns an empty list.
            if (standardRuleSets != null && !standardRuleSets.isEmpty()) {
                List<RuleSetSpecification> tmp = new ArrayList<RuleSetSpecification>(standardRuleSets);
                this.standardRuleSets = Collections.unmodifiableList(tmp);
                ruleSets = this.standardRuleSets;
            }
        }
    
    }
    
	public String getName()
    {
        return name;
    }
    
    public String getVersion()
    {
        return version;
    }
    
    public AppInfo.AppType getAppType(){
        return appType;
    }
    
    /**
     * The first call to getHash or getPureHash computes both values through hash().
     */
    public String getHash()
    {
    	if (hash == null) {
    		hash();
    	}
        return hash;
    }
    
    public AppInfo getBuiltOn()
    {
        return builtOn;
    }
    
    public List<RuleSetSpecification> getStandardRuleSets()
    {
        return standardRuleSets == null ? Collections.<RuleSetSpecification>emptyList() :standardRuleSets;
    }
    
    public List<RuleSetSpecification> getSharedRuleSets()
    {
        return sharedRuleSets == null ? Collections.<RuleSetSpecification>emptyList() :sharedRuleSets;
    }
    
    /**
     * 
     * @return
     * this list is the RuleSet that defined by pega or pegaBranch
     */
    public List<RuleSetSpecification> getPegaRuleSets()
    {
        return pegaRuleSets == null ? Collections.<RuleSetSpecification>emptyList() :pegaRuleSets;
    }
    
    public List<RuleSetSpecification> getRuleSets() {    
        
        return ruleSets == null? Collections.<RuleSetSpecification>emptyList():ruleSets;

    }
    
    /**
     * Builds two strings of "|name version" pairs: one over every ruleset and one skipping branch
     * rulesets. Each then gets "|" plus the tenant hash when it applies, and "|" plus the parent's
     * hash or pure hash, which computes the parent's values in turn. For App at version V and
     * branch Br at W, with no tenant or parent, the inputs are "|App V|Br W" and "|App V".
     */
    private void hash() {
        final char delim = '|';
        StringBuilder sb = new StringBuilder("");
        StringBuilder sb2 = new StringBuilder("");
        for (RuleSetSpecification rss : getRuleSets()) {
            sb.append(delim).append(rss.getName()).append(" ").append(rss.getVersionString());
            if (!rss.isTypeBranch()) {
            	sb2.append(delim).append(rss.getName()).append(" ").append(rss.getVersionString());            
            }
        }
        
        if (mTenantIDHash != null && !mTenantIDHash.equals(TenantIdentifier.oDefaultShared.getTenantHash())) {
            sb.append(delim).append(mTenantIDHash);
            sb2.append(delim).append(mTenantIDHash);
        }
            

        if (builtOn != null){
            sb.append(delim).append(builtOn.getHash()); 
            sb2.append(delim).append(builtOn.getPureHash());
        }
        String hashStr = sb.toString();
        String hashStr2 = sb2.toString();
        // generateHash prefixes each digest to give name!version$digest.
        hash = generateHash(PREngineProvider.getExec().getPRCryptoUtils().digestString(hashStr));
        // When no branch ruleset and no differing parent value changed the input, the two strings
        // match and the pure hash reuses the same value instead of digesting again.
        if (hashStr.equals(hashStr2)) {
        	pureHash = hash;
        } else {
        	pureHash = generateHash(PREngineProvider.getExec().getPRCryptoUtils().digestString(hashStr2));
        }
    }
    
    private String generateHash(String hashOfPureRuleSets) {
        return validateAndTrimAppName(name) + '!' + version + '$' + hashOfPureRuleSets;
    }
    
    private static String validateAndTrimAppName(String name) {
        return name.length() > MAX_LENGTH_APPNAME ? name.substring(0, MAX_LENGTH_APPNAME) : name;
    }

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.authorization.AppInfo#isWrittenToDb()
	 */
	@Override
	public boolean isWrittenToDb()
	{
		return writtenToDb.get();
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.authorization.AppInfo#setWrittenToDb(boolean)
	 */
	@Override
	public void setWrittenToDb(boolean wroteIt)
	{
		writtenToDb.set(wroteIt);
	}


	@Override
	public String isParentIncluded()
	{
		// AtomicBoolean.toString yields "true" or "false", so the flag is returned as text.
		return parentIncluded.toString();
	}


	@Override
	public void setParentIncluded(boolean included)
	{
		parentIncluded.set(included);
	}

	@Override
	public String getEffictiveRSLH() {
		if (effectiveRSLH != null) {
			return effectiveRSLH;
		}
		
		// Walks this application and then each parent, keeping a ruleset only if neither an equal
		// entry nor one with the same name is already kept, so the nearest application's version
		// of a name wins. For child [App V2] over parent [App V1, Lib V1], the kept list is [App
		// V2, Lib V1], and the digest is taken over its toString.
		List<RuleSetSpecification>  mEffectiveRsl = new ArrayList<RuleSetSpecification>();
        for (AppInfo it = this; it != null; it = it.getBuiltOn()) {
	            for (RuleSetSpecification rss : it.getRuleSets()) {
	                if (!mEffectiveRsl.contains(rss) && !nameExists(mEffectiveRsl,rss.getName())) {
	                    mEffectiveRsl.add(rss);
	                }
	            }
        }
        effectiveRSLH = PREngineProvider.getExec().getPRCryptoUtils().digestString(mEffectiveRsl.toString());
		return effectiveRSLH;
	}
    
    /**
     * Compares names only and ignores versions.
     */
    private boolean nameExists(List<RuleSetSpecification> rsl, String ruleSetName){
        
        for (RuleSetSpecification rss : rsl) {
            if(ruleSetName.equals(rss.getName())){
                return true;
            }
        }
        return false;
    }

	/**
	 * Null or empty input gives the immutable empty list, which must not be added to. Otherwise
	 * the result is a new mutable list of the entries passing isTypeBranchPegaOrPega, in input
	 * order.
	 */
	private List<RuleSetSpecification> extractPegaList(List<RuleSetSpecification> list)
    {
        if(list == null || list.isEmpty()){
            return Collections.emptyList();
        }
        
        List<RuleSetSpecification> tmp = new ArrayList<RuleSetSpecification>();
        
        for (RuleSetSpecification rss : list) {
            if(rss.isTypeBranchPegaOrPega()){
                tmp.add(rss);
            }
        }        
        
        return tmp;
    }


	/**
	 * Reading the three hashes computes and caches any that were not yet built.
	 */
	@Override
	public void toMap(SortedMap<String, Object> aOutput) {
        List<String> rulesetList = new ArrayList<String>();;
        for (RuleSetSpecification rss : getRuleSets()) {
            rulesetList.add(rss.toString());
        }
        aOutput.put("rulesetList", rulesetList);
		aOutput.put("appHash", getHash());
        aOutput.put("rulesetListHash", getEffictiveRSLH());
        aOutput.put("appPureHash", getPureHash());
	}

	@Override
	public String getTenantIDHash() {
		return mTenantIDHash;
	}

	@Override
	public String getPureHash() {
		if (pureHash == null) {
			hash();
		}
		return pureHash;
	}
    
}
