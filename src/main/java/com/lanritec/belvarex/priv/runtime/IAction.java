/*
 * A data sync action: a reference with a validity check, and content as a map or a clipboard page.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Represents a data sync action
 * 
 */
public interface IAction {
	
	String getReference();
	
	Map<String, Object> getContent();
	
	ClipboardPage toClipboardPage();
	
	boolean isReferenceValid();
}
