package com.lanritec.belvarex.generation.internal.assembly.jspwhen;

import com.lanritec.belvarex.generation.internal.assembly.antlr4.AbstractParseContextImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IAbstractParseContext;
import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class JspWhenContext.
 */
public class JspWhenContext extends AbstractParseContextImpl implements IAbstractParseContext {

	/** The Constant VERSION. */
	private static final String VERSION = ModuleVersion.register("$Id: JspWhenContext.java 161957 2015-11-05 19:02:10Z AlexSample $");
	
	/** The Constant oLog. */
	private static final LogHelper oLog = new LogHelper(JspWhenContext.class);

	/** The simulate evaluation flag. */
	static boolean gSimulateEvaluation = true;

	/** The mDescribeVisits. */
	public boolean mDescribeVisits;

	/** The mMessages. */
	private List<String> mMessages;

	/** The mPreventCodeGeneration. */
	private boolean mPreventCodeGeneration;

	/** The mNumLogicalOps. */
	protected int mNumLogicalOps;
	
	
	/** Main FUA handle. */
	protected AssemblyStreamSupport mFUA;
	/** Holder of clipboard page to report messages on. */
	protected ClipboardPage mPageForMessages;
	/** Holder of property to report messages on. */
	protected ClipboardProperty mPropForMessages;

	
	/**
	 * Add a message.
	 * @param aMessage The message to add
	 */
	@Override
	public void addMessage(String aMessage) {
		// A null message is dropped entirely: it is neither stored nor forwarded.
		if (aMessage != null) {
			// The list is created lazily, so getMessages can tell "no messages yet" from an empty
			// list.
			if (mMessages == null) {
				mMessages = new ArrayList<String>();
			}
			mMessages.add(aMessage);
			// Each message goes to at most one target: the property if set, otherwise the
			// definition page of the stream support object.
			if (mPropForMessages != null) {
				mPropForMessages.addMessage(aMessage);
			} else if (mFUA != null) {
				// The definition page is looked up once and cached; later messages reuse it
				// without asking mFUA again.
				if (mPageForMessages == null) {
					mPageForMessages = mFUA.getDefinition();
				}
				if (mPageForMessages != null) {
					mPageForMessages.addMessage(aMessage);
				}
			}
		}
	}

	/**
	 * Convert messages to a string.
	 * @return The messages, or an empty string, if none have been provided.
	 */
	public String getMessages() {
		// No message was ever added, so an empty string is returned rather than a blank line.
		if (mMessages == null) {
			return "";
		}
		StringBuilder allMessages = new StringBuilder(4096);
		for (String message : mMessages) {
			// Every message, including the last, is followed by a newline.
			allMessages.append(message).append("\n");
		}
		return allMessages.toString();
	}

	/**
	 * Test to determine if the error prevents generation of code.
	 * @return True if an error occurred that prevents code generation
	 */
	@Override
	public boolean hasErrorPreventingCodeGeneration() {
		return mPreventCodeGeneration;
	}

	/**
	 * Set the flag preventing code generation.
	 * @param aValue If true, code generation should not occur.
	 */
	@Override
	public void setErrorPreventingCodeGeneration(boolean aValue) {
		mPreventCodeGeneration = aValue;
	}
}
