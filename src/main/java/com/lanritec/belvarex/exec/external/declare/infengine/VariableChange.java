package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

import java.util.List;

/**
 * A changed property, with access to its live clipboard pages; transformToSerializedForm yields a
 * copy that can be cached.
 */
public interface VariableChange extends VariableDescription
{
    public final static String VERSION = ModuleVersion.register("$Id: VariableChange.java 153685 2015-09-15 08:56:15Z DeveloperH $");

    public ClipboardProperty getProperty();

    public ClipboardPage getParentPage();

	public ClipboardPage getLeafPage(String aFullPath);

	/**
	 * Resolves the top level clipboard pages and parent path to get the actual changed context pages.
	 * 
	 * @param aFullPath
	 */
	public List<ClipboardPage> getActualChangedContextPages(String aFullPath);
	
	/**
	 * Transforms Variable Change into Serializable Variable change so an intermediate object between the variable and "Serializing it".
	 * 
	 * This will avoid {@link java.io.NotSerializableException}s 
	 */
	public SerializableVariableChange transformToSerializedForm() throws InvalidStreamError;
	
}
