/*
 * Holds two timestamps and two marker strings, and writes the timestamps into response text where
 * the markers appear. Callers set the times and markers with the setters, then pass response text
 * to updateTimer.
 */
package com.lanritec.belvarex.perftest;

import com.lanritec.belvarex.priv.ModuleVersion;

public class PerfTestUtils {
	public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PerfTestUtils.java,v 1.5 2006/04/26 21:11:03 devuser Exp $");
	
	private long StartReqTimer = 0;
	private long EndRespTimer = 0;
	private String keyStringStartReqTimer = "";
	private String keyStringEndRespTimer = "";
	
	/**
	 * Replaces only the first occurrence of each marker, and only when both markers are found;
	 * otherwise the text is returned unchanged. For example, markers "[S]" and "[E]" with times
	 * 100 and 250 turn "a[S]b[E]" into "a100b250".
	 */
	public String updateTimer(String responseData){
		int startIndexStartReqTimer = responseData.indexOf(keyStringStartReqTimer);
		int startIndexEndRespTimer = responseData.indexOf(keyStringEndRespTimer);
		
		if ((startIndexStartReqTimer != -1) && (startIndexEndRespTimer != -1)){		
		
			int endIndexStartReqTimer;
			int endIndexEndRespTimer;
			Long t_Req, t_Resp;
			int lenReq, lenResp;
			StringBuffer buf=null;
		
			t_Req = Long.valueOf(StartReqTimer);
			t_Resp = Long.valueOf(EndRespTimer);
		
			lenReq = keyStringStartReqTimer.length();
			endIndexStartReqTimer = startIndexStartReqTimer + lenReq;
			buf = new StringBuffer(responseData);
			buf.replace(startIndexStartReqTimer, endIndexStartReqTimer, t_Req.toString());
		
			responseData = buf.toString();
			// The end marker is searched for again because inserting the start time shifts every
			// later position.
			startIndexEndRespTimer = responseData.indexOf(keyStringEndRespTimer);
		
			lenResp= keyStringEndRespTimer.length();
			endIndexEndRespTimer = startIndexEndRespTimer + lenResp;
			buf = new StringBuffer(responseData);
			buf.replace(startIndexEndRespTimer, endIndexEndRespTimer, t_Resp.toString());
		
			responseData = buf.toString();
		}	
		return responseData;
	}
	
	
	public void setStartReqTimer(long t){
		this.StartReqTimer = t;
	}
	
	public long getStartReqTimer() {
		return this.StartReqTimer;
	}
	
	public void setEndRespTimer(long t){
		this.EndRespTimer = t;
	}
	
	public long getEndRespTimer(){
		return this.EndRespTimer;
	}
	
	public void setKeyStringStartReqTimer(String s){
		this.keyStringStartReqTimer = s;
	}
	
	public String getKeyStringStartReqTimer(){
		return this.keyStringStartReqTimer;
	}
	
	public void setKeyStringEndRespTimer(String s){
		this.keyStringEndRespTimer = s;
	}
	
	public String getKeyStringEndRespTimer(){
		return this.keyStringEndRespTimer;
	}
}
