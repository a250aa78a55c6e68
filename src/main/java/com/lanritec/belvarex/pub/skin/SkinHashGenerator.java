/*
 * Computes one digest for a skin and all of its ancestors, so the result changes when any skin in
 * that chain gets a new update timestamp. It walks the parent graph depth-first with a stack and
 * asks the runtime, through doAction with the getHashInfo_1 stream method, for each skin's update
 * time and parent list. It then joins each name and time in visiting order and digests that
 * string.
 */
package com.lanritec.belvarex.pub.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class SkinHashGenerator {

	public static final String VERSION = ModuleVersion.register("$Id: SkinHashGenerator.java 0 2019-10-10 14:59:56Z - $");
	private static final LogHelper oLog = new LogHelper(SkinHashGenerator.class);
	public static String getHash(String rootSkinName) {
		PublicAPI tools = ThreadContainer.get().getPublicAPI();
		LinkedHashMap<String,String> updateDateTimeMap = new LinkedHashMap<String,String>();
		Stack<String> fringe = new Stack<String>();
		fringe.push(rootSkinName);
		HashStringMap keys = new HashStringMap();
		keys.put("pxObjClass", "Rule-PortalSkin");
		ParameterPage params = new ParameterPage();
		
		while(! fringe.isEmpty()) {
			String skinName = fringe.pop();
			keys.put("pyPurpose", skinName);
			params.putString("pyCallStreamMethod",  "getHashInfo_1");
			try{
				tools.doAction(keys, null, params);
			} catch(Exception e) {
				oLog.error("The skin " + skinName + " could not be accessed.");
				// A skin that cannot be read is logged and skipped, so it and any ancestors
				// reachable only through it are left out of the hash.
				continue;
			}
			
			updateDateTimeMap.put(skinName, params.getString("pxUpdateDateTime"));
			@SuppressWarnings("unchecked")
		    List<String> parentSkinNames = (List<String>)params.getObject("parents");
			// Parents are pushed last to first so that the first listed parent pops next, which
			// keeps ancestors in list order. Only names not yet visited are pushed, but a name can
			// be pushed twice before its first visit. It is then looked up again, and it keeps its
			// original map position.
			for(int i = parentSkinNames.size()-1; i >= 0; --i) {
				String parentSkinName = parentSkinNames.get(i);
				if (!updateDateTimeMap.containsKey(parentSkinName)) {
					fringe.push(parentSkinName);					
				}
			}
		}
		// Because updateDateTimeMap is a LinkedHashMap, entries come out in visit order. For
		// example, root A with parent B gives A, timeA, B, timeB joined into one string.
		String hash = "";
		for(Map.Entry<String,String> entry : updateDateTimeMap.entrySet()) {
			hash += entry.getKey() + entry.getValue(); 					
		}
		return tools.getPRCrypto().digestString(hash, null);
	}
}
