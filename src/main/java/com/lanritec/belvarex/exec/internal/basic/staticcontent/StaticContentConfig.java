/*
 * Holds static content settings fixed at construction (node, environment, compression and
 * JavaScript shrink flags, production level, strictness text and prune age) and exposes them
 * through getters with no setters.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import com.lanritec.belvarex.exec.external.basic.staticcontent.StaticContentEnvironment;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

/**
 * This encapsulates the configuration.
 */
class StaticContentConfig {
	private StaticContentEnvironment scopes;
	private boolean gServerGZIPEnabled;
	private boolean gServerZIPEnabled;
	private boolean gNodeShrinkJavaScriptEnabled;
	private int gStrictness;
	private IPRNode mNode;
	private int mProdLevel;
	private String mStrictNessConfig;
	private int mPruneAge;
	
	
	/**
	 * Arguments are stored in order, e.g. aGzipConfig backs getServerGZipConfig and aSrhinkJS
	 * backs getShrintJSConfig.
	 */
	StaticContentConfig(IPRNode aNode, StaticContentEnvironment aScope, 
			boolean aGzipConfig, boolean aServerZipConfig, boolean aSrhinkJS, int aProductionLevel, String aStrictNessConfig, int aPruneAge){
		
		mNode = aNode;
		scopes = aScope;
		gServerGZIPEnabled = aGzipConfig;
		gServerZIPEnabled = aServerZipConfig;
		gNodeShrinkJavaScriptEnabled = aSrhinkJS;
		mProdLevel = aProductionLevel;
		mStrictNessConfig = aStrictNessConfig;
		mPruneAge = aPruneAge;
	}
	public StaticContentEnvironment getStaticContentEnvironment(){
		return this.scopes;
	}
	public IPRNode getNodeContainer(){
		return this.mNode;
	}
	public boolean getServerGZipConfig(){
		return this.gServerGZIPEnabled;
	}
	public boolean getServerZipConfig(){
		return this.gServerZIPEnabled;
	}
	public boolean getShrintJSConfig(){
		return this.gNodeShrinkJavaScriptEnabled;
	}
	
	public String getStaticContentStrictnessConfig(){
		return this.mStrictNessConfig;
	}
	
	public int getProductionLevel(){
		return this.mProdLevel;
	}
	/**
	 * Returns the prune age given to the constructor.
	 */
	public int getStaticContentMinPruneAge(int aAge){
		return this.mPruneAge;
	}
}
