/*
 * Renders one stream with the requested locale applied and appends the result to the offline
 * package as a text item stored as a binary file. packageComponent saves the thread's four locale
 * slots, points all of them at the requested locale, and renders the stream by class and stream
 * name. It restores the saved slots in a finally block whatever the outcome. Rendering and locale
 * failures are rethrown as PackagingException, so the item is appended only after a successful
 * render. The key and category given to the constructor identify the item.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class LocalizedStreamPackager  extends BaseComponentPackager{
	
	static private final String VERSION = ModuleVersion.register("$Id: LocalizedStreamPackager.java$");
	private String streamName;
	private String key;
	private String category;
	private String className;
	private String locale;
	private IPRThread thread;

	public LocalizedStreamPackager(IPRThread thread, String locale, String key, String category, String className, String streamName) {
		super(thread);
		this.thread = thread;
		this.key = key;
		this.category = category;
		this.streamName = streamName;
		this.className = className;
		this.locale = locale;
	}
	
	
	/**
	 * Get the contents of a stream rendered in the requested locale and add it to the offline package
	 */	
	@Override
	public void packageComponent(){
		PublicAPI tools = getTools();
		String streamContent = "";
		// Slots 0 to 3 are read before the try so the finally block can put back exactly these
		// values, even when setting the new locale fails partway through.
		String defaultLocale = thread.getLocaleName(0);
		String datesLocale = thread.getLocaleName(1);
		String numbersLocale = thread.getLocaleName(2);
		String messagesLocale = thread.getLocaleName(3);
		
		try{
			//set the correct local  values
			thread.setLocaleName(0, locale);
			thread.setLocaleName(1, locale);
			thread.setLocaleName(2, locale);
			thread.setLocaleName(3, locale);
			
			HashStringMap htmlMap = new HashStringMap();
			htmlMap.put("pyClassName", className);
			htmlMap.put("pyStreamName", streamName);
			
			getTools().putParamValue("inStandardsMode", "true");
			streamContent = tools.getStream(htmlMap, null);
			
		}catch(InvalidLocaleException invalidLocale){
			throw new PackagingException(String.format("Cannot change current thread locale to %s package stream: %s", locale,streamName),
					invalidLocale);
		}
		catch(Exception e){
			throw new PackagingException(String.format("Cannot localize stream %s using locale %s", streamName, locale), e);
		}
		finally{
			 //reset the  locale to orignal values
			try{
				thread.setLocaleName(0, defaultLocale);
				thread.setLocaleName(1, datesLocale);
				thread.setLocaleName(2, numbersLocale);
				thread.setLocaleName(3, messagesLocale);
			}catch(InvalidLocaleException invalidLocale){
				oLog.error("ENGINE API:"+String.format("Cannot change current thread locale after package stream: %s", streamName));
			}
		}	
		
		ClipboardPage offlineItemPage = tools.createPage("Embed-OfflinePackedItem", "pyOfflineItems");
		offlineItemPage.putString("pyCategory", category);
		offlineItemPage.putString("pyData", streamContent);
		offlineItemPage.putString("pyKey", getKey());
		offlineItemPage.putString("pyOperation", "add");
		offlineItemPage.putString("pyClassName", className);
		offlineItemPage.putString("pyTransmissionFormat", "text");
		offlineItemPage.putString("pyDataStorageFormat", "binaryFile");
		ClipboardPage offlinePackagePage = tools.findPage("OfflinePackage");
		offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
	}
	
	@Override
	public String getKey() {	
		return key;
	}

	@Override
	public String getKeyWithCategory() {
		// Category first, then key: category "stream" and key "K1" give "stream!K1".
		return category + "!" + getKey();
	}

	@Override
	public boolean canProcess() {
		return true;
	}	

}
