/*
 * Declares the operations of a component that translates a stream clipboard into an output page,
 * with setters to call before translate(), accessors for its helper generators and loader, and
 * hooks for repeating contexts, cell processing and refreshing.
 */
package com.lanritec.platform.constellationui.generation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public interface IMetadataTranslator {
    public void setStreamClipboard( ClipboardPage streamClipboard);
    public void setOutputPage( ClipboardPage outputPage );
    public void translate();
    public IContextMetadataGenerator getContextMetadataGenerator();
    public IActionsGenerator getActionsGenerator();
	public IDefinitionsLoader getDefinitionsLoader();
	public void pushRepeatingContextIfExist(JsonObject item);
	public void popRepeatingContextIfExist(JsonObject item);
	public JsonArray processCells(final ClipboardProperty controlClip);
	public String getCurrentStreamKey();
	public void makeRefreshable();

}
