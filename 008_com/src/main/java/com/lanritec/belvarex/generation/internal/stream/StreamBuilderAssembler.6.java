package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.StringExpression;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamBuilderAssembler extends Assembler implements JavaGenerator
{
	/** The logger for this class */
	protected static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler.class);

	/**
	 * Setting indicating that the HTML property stream name may be resolved at generation time.
	 */
	private static final boolean bOptimizeHTMLPropertyLookup;

	/**
	 * Setting indicating optimization to the default stream only.
	 */
	private static final boolean bOptimizeToDefaultOnly;

	/**
	 * Enable no JSP to JAVA assembler.
	 */
	protected static final boolean bEnableNoJSPOptimization;

	/**
	 * Enable sanity checking of no-JSP-compiler code.
	 */
	protected static final boolean bSanityCheckJSPCompilerBypass;

	/**
	 * Generate JSP as separate method.
	 */
	private static final boolean bGenerateJSPinSeparateMethod;

	private static class Context
	{
		/**
		 * The starting size of the stream.
		 */
		public static final int gBufferAllocSize = 0x7fff;

		/**
		 * Constructor
		 */
		protected Context()
		{
		}

		/**
		 * A local StringBuilder to accumulate literal stream output.
		 */
		protected StringBuilder mStream = new StringBuilder(gBufferAllocSize);

		/**
		 * The pending active component or property, if any.
		 */
		protected Object mActive = null;

		/**
		 * The current target parameter, if any.
		 */
		protected Object mTarget = null;

		/**
		 * Set true while processing template for a showInsert verb.
		 */
		protected boolean mInShowInsert = false;

		/**
		 * Information on the first showMe verb, if any.
		 */
		protected ShowInsert mShowMe = null;

		/**
		 * Information on the first showProperty verb, if any.
		 */
		protected ShowInsert mShowProperty = null;

		/**
		 * Information on the first showDeclarativeProperty verb, if any.
		 */
		protected ShowInsert mShowDeclarativeProperty = null;

		/**
		 * A page on which 'legacy' list context is established.
		 */
		protected ClipboardPage mListBase = null;

		/**
		 * Set true if legacy processing is in use.
		 */
		protected boolean mUseLegacy = false;

		/**
		 * Set true once a hint has been included.
		 */
		protected boolean mHintIncluded = false;

		/**
		 * Map of saved required pages.
		 */
		Map<String, String> mRequiredPages = null;

		/**
		 * Set of names that require creation of tag handler pools.
		 */
		Set<String> mTagHandlerPoolNames = null;

		/**
		 * Set of method names for HTML_PROPERTY rules handled by this stream.
		 */
		Set<String> mHTMLPropertyMethods = null;
	}

	/**
	 * The active generation context.
	 */
	private Context mContext;

	/**
	 * Class code of the rule being generated, -1 when not set.
	 */
	private byte mClassCode = -1;

	/**
	 * Uniquifying counter for use in generating Ids of various flavors.
	 */
	private int pageCount = 0;

	/**
	 * Name of the default handler.
	 */
	private static final String sDefaultHandler = "$default";

	/**
	 * These settings are read once when the class loads, so changing them later has no effect
	 * until the class is loaded again.
	 */
	static
	{
		oLog.debug("Using new 7.1 stream assembly with base class pull up");
		bOptimizeHTMLPropertyLookup =
			PREngineProvider.getExec().getSettings().getAsBoolean("compatibility/optimizehtmlpropertylookup", false);
		bOptimizeToDefaultOnly =
			PREngineProvider.getExec().getSettings().getAsBoolean("compatibility/optimizehtmltodefaultonly", false);
		bEnableNoJSPOptimization =
			PREngineProvider.getExec().getSettings().getAsBoolean("assembly/jsp/GRP39808", true);
		bSanityCheckJSPCompilerBypass =
			PREngineProvider.getExec().getSettings().getAsBoolean("assembly/jsp/GRP39808/SanityCheck", false);
		bGenerateJSPinSeparateMethod =
			PREngineProvider.getExec().getSettings().getAsBoolean("assembly/jsp/SeparateGeneratedJsp", true);
	}

	/**
	 * Return the next unique id suffix.
	 *
	 * @return The generated id.
	 */
	private String getIdString()
	{
		// Post-increment yields 0, 1, 2, ... on successive calls, which keeps the generated
		// variable names unique within one instance.
		return Integer.toString(pageCount++);
	}

	/**
	 * Generate code for a lookup.
	 *
	 * @param aItem
	 *            The lookup item to translate. The key fields in the lookup item have not yet been value modelled.
	 * @param aValue
	 *            The passed string expression, or null if none is passed.
	 */
	void doLookup(Stream.Lookup aItem, StringExpression aValue)
	{
		if (mContext == null)
		{
			mContext = new Context();
		}

		// Value model the key fields, since we need to interrogate constant-ness
		boolean allConstant = true;
		int count = aItem.mParams.size();
		StringExpression[] parms = new StringExpression[count];
		for (int idx = 0; idx < count; idx++)
		{
			parms[idx] = getParameter((Stream.Item) aItem.mParams.get(idx));
			if (parms[idx].isExpression())
			{
				allConstant = false;
			}
		}

		// If everything is constant, try a lookup now to see if we can cut through the code maze
		if (allConstant)
		{
			StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
			StringMap keys = smFactory.acquire();
			try
			{
				// Key/value pairs are read as (parms[idx-1], parms[idx]) for idx 3, 5, 7..., so
				// with count 7 the pairs are (2,3), (4,5) and (6,7 is skipped since 7 is not below
				// count); parms[0] is the property, parms[1] the class and parms[3] doubles as the
				// default value.
				for (int idx = 3; idx < count; idx += 2)
				{
					keys.putString(parms[idx - 1].toString(), parms[idx].toString());
				}
				// Put after the loop so pxObjClass always comes from parms[1], even if a key pair
				// names the same field.
				keys.putString("pxObjClass", parms[1].toString());

				ClipboardPage theInstance = ((FUAManagerImpl) getManager()).mDatabase.open(keys, true);
				if (theInstance != null)
				{
					if (aValue == null)
					{
						// Generating property in the stream.
						// Get/setup storage for the value so the property can be made active while streaming
						String lookupValPageName = "";
						String lookupSavePropName = "";
						// Without inlining, the value cannot be bound at generation time, so
						// generated code saves the runtime active property and builds a scratch
						// page to hold the value.
						if (noInlining())
						{
							lookupSavePropName = "save_prop_" + getIdString();
							addCode("ClipboardProperty ").append(lookupSavePropName).append(" = ").append("tools.getActive();\n");

							// Add code to create a @baseclass page
							lookupValPageName = "val_page_" + getIdString();
							addCode("ClipboardPage ").append(lookupValPageName).append(" = tools.getThread().createPage(\"@baseclass\", null);\n");
						}
						else
						{
							// Note the instance as used, with a page descriptor for its class name
							String temp = keys.getString("pyClassName");
							PageDescriptor pageDesc = createPageDescriptor(null, temp, false, false);
							getManager().noteInstanceUsed(theInstance, (ClassDefinition) null, pageDesc);
						}

						// Get the requested property
						ClipboardProperty result = theInstance.getProperty(parms[0].toString());
						if (result != null && !result.isEmpty())
						{
							// The active property is swapped while the HTML property stream is
							// emitted and restored in the finally block, so nested references
							// still see the outer active.
							Object prevActive = mContext.mActive;
							try
							{
								if (noInlining())
								{
									// Create a property on storage page to represent real property value
									addCode(lookupValPageName).append(".putString(\"pyTempText\", \"").append(StringUtils.escapeForExpression(result.toString())).append("\");\n").

									// Set 'active' to that property to allow for streaming proper
									append("\ttools.putActive(").append(lookupValPageName).append(".getProperty(\"pyTempText\"));\n");
								}
								else
								{
									// Set this property as active
									mContext.mActive = result;
								}

								String streamName = null;

								// Look up property def and get property stream name
								ClipboardPage thisDef = getPropDef(result);
								if (thisDef != null)
								{
									streamName = thisDef.getString(".pyStreamName");
								}
								if ((streamName == null) || (streamName.length() == 0))
								{
									streamName = "Default";
								}

								ExpressionMap keys2 = new ExpressionMap();
								keys2.putExpression("pxObjClass", newStringExpression("Rule-HTML-Property", true));
								keys2.putExpression("pyStreamName", newStringExpression(streamName, true));
								keys2.putExpression("pzInput", newStringExpression("Display", true));

								try
								{
									// invoke the method so it emits code
									addCode(keys2, "Stream", null);
								}
								catch (FirstUseAssemblerException aErr)
								{
									// treat as property not found
									reportError(aItem, "StreamBuilderAssembler-ConstRef\t" + aErr.getMessage());
								}
								catch (RuleNotFoundException aErr)
								{
									// treat as property not found
									reportError(aItem, "StreamBuilderAssembler-ConstRef\t" + aErr.getMessage());
								}
							}
							finally
							{
								// This restore has to be emitted in the finally so the generated
								// code puts back the saved active property even when addCode
								// reported an error.
								if (noInlining())
								{
									// Restore 'active' to enable continued streaming
									addCode("tools.putActive(").append(lookupSavePropName).append(");\n");
								}
								mContext.mActive = prevActive;
							}
							return;
						}
					}
					else
					{
						// Generating just the property value
						String theValue = theInstance.getString(parms[0].toString());
						if ((theValue != null) && (theValue.length() > 0))
						{
							// Use the value found
							aValue.appendString(theValue);
							return;
						}
					}
				}
			}
			catch (DatabaseException aErr)
			{
				// If we got here, the lookup failed
				oLog.error("DatabaseException in Lookup", aErr);
			}
			finally
			{
				// The map is acquired from a thread-local factory and must go back on every path,
				// including the early returns above and a DatabaseException.
				smFactory.release(keys);
			}

			// If we got here, the lookup failed, so we're literalizing the default string
			if (aValue == null)
			{
				// Reached when the instance is missing, the property is empty, or the lookup
				// threw; parms[3] is literalized with format code 1, and an index of 3 assumes at
				// least four parameters.
				PREngineProvider.getSession().StreamBuilderTools_formatInto(mContext.mStream, parms[3].toString(), (byte) 1);
			}
			else
			{
				aValue.appendString(parms[3].toString());
			}
			return;
		}

		// Not everything is constant, generate pieces for expression resolution
		String lookupID = getUniqueID("lookup") + "()";
		if (aValue == null)
		{
			// Have to generate actual code in the stream for this reference. We do this in two bits, first
			// we get the property and then use it as appropriate.
			String valueID = getUniqueID("value");

			// We fall back to the default value if we cannot return the property.
			flushStream();
			addCode("ClipboardProperty ").append(valueID).append(" = ").append(lookupID).append(";\n");
			addCode("if (").append(valueID).append(" == null) {\n");
			// A literal default is formatted straight into the buffer and flushed at once, so it
			// lands inside the generated if block and not after it.
			if (parms[3].isLiteral())
			{
				// Use hard-coded default result
				PREngineProvider.getSession().StreamBuilderTools_formatInto(mContext.mStream, parms[3].toString(), (byte) 1);
				flushStream();
			}
			else
			{
				addCode("\ttools.appendFormatted(");
				parms[3].addExpression(true, false);
				addCode(", StreamBuilder.FMT_NORMAL);\n");
			}
			addCode("} else {\n");
			addCode("\ttools.appendProperty(").append(valueID).append(", null, false);\n");
			addCode("}\n");

			// The support method is opened here and closed after the shared key-building code;
			// both branches depend on the support text that follows staying in this order.
			addToSupport("ClipboardProperty ").append(lookupID).append(" {\n");
		}
		else
		{
			// Only the string value of the property is requested, generate expression to call the support method
			aValue.appendExpression(lookupID);

			// Add support method to handle lookup
			addToSupport("String ").append(lookupID).append(" {\n");
		}
		addImport("com.lanritec.belvarex.pub.util.StringMap");
		addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
		addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
		addToSupport("\tStringMap  keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
		for (int idx = 3; idx < count; idx += 2)
		{
			addToSupport("\tkeys.putString(");
			parms[idx - 1].addExpression(false, false);
			addToSupport(", ");
			parms[idx].addExpression(false, false);
			addToSupport(");\n");
		}
		addToSupport("\tkeys.putString(\"pxObjClass\", ");
		parms[1].addExpression(false, false);
		addToSupport(");\n");
		addToSupport("\ttry {\n");
		addToSupport("\t\tClipboardPage  instance = tools.getDatabase().open(keys, true);\n");
		addToSupport("\t\tif (instance != null) {\n");
		if (aValue == null)
		{
			addToSupport("\t\t\treturn instance.getProperty(");
			parms[0].addExpression(false, false);
			addToSupport(");\n");
		}
		else
		{
			addToSupport("\t\t\tString  theValue = instance.getString(");
			parms[0].addExpression(false, false);
			addToSupport(");\n");
			addToSupport("\t\t\tif (theValue != null && theValue.length() > 0) {\n");
			addToSupport("\t\t\t\t return theValue;\n");
			addToSupport("\t\t\t}\n");
		}
		addToSupport("\t\t}\n");
		// The generated lookup swallows DatabaseException and falls through to the default return,
		// so a failed runtime lookup looks the same as a missing instance.
		addToSupport("\t} catch (DatabaseException aErr) {\n");
		addToSupport("\t}\n");
		addToSupport("\tfinally {\n");
		addToSupport("\t\tThreadLocalStringMapFactoryImpl.getFactory().release(keys);\n");
		addToSupport("\t}\n");
		if (aValue == null)
		{
			addToSupport("\treturn null;\n");
		}
		else
		{
			addToSupport("\treturn ");
			parms[3].addExpression(false, false);
			addToSupport(";\n");
		}
		addToSupport("}\n");
	}

	/**
	 * Generate a reference.
	 * <p>
	 * The passed Value is mapped to the underlying representation against which it is evaluated.
	 *
	 * @param aItem
	 *            The symbolic reference to resolve.
	 */
	void doReference(Stream.Reference aItem)
	{
		addImport("java.util.Map");
		if (aItem.mValue == null)
		{
			// No reference, nothing to do
			return;
		}

		if (mContext == null)
		{
			// Allocate context block for generation
			mContext = new Context();
		}

		// Must have a reference, determine whether or not the reference is to a property, and handle accordingly
		boolean justValue = true;
		// Options -3 to -1 mark special tags and values, which are always streamed as property
		// references; any other option is a symbolic reference streamed as a plain value.
		switch (aItem.mValue.mOption)
		{
		case -3:
		case -2:
		case -1:
		{
			// Special handling for special tags and vals: map property-dependent format codes appropriately.
			switch (aItem.mFormatCode)
			{
			case -3:
				justValue = false;
				break;

			case -2:
				justValue = false;
				break;

			case -1:
				// Push this through another level to allow for conditions appropriately
				justValue = false;
				// Format code -1 is rewritten to -2 so the item goes through another level of
				// processing while it is still treated as a property reference.
				aItem.mFormatCode = -2;
				break;
			}
			break;
		}

		default:
		{
			// Symbolic reference, handle included format codes appropriately
			switch (aItem.mFormatCode)
			{
			case -3:
			case -2:
				// Error - incompatible with symbolic reference
				reportError(aItem, "StreamBuilderAssembler-BadFormatForSymbolic\t" + aItem.mFormatCode);
				// After reporting the error, processing goes on with the normal format (1) so
				// generation can continue.
				aItem.mFormatCode = 1;
				break;

			case -1:
				// Conditional processing is OK, but just on the property value
				aItem.mFormatCode = 1;
				break;
			}
			break;
		}
		}

		if (justValue)
		{
			// Just need to stream the value with the given non-property format code
			StringExpression value = getValue(aItem.mValue);
			if (value.isLiteral())
			{
				// Append constant value into the generating stream with the requested format
				PREngineProvider.getSession().StreamBuilderTools_formatInto(mContext.mStream, value.toString(), aItem.mFormatCode);
			}
			else
			{
				// Have to generate actual code in the stream for this reference
				flushStream();
				addCode("tools.appendFormatted(");
				value.addExpression(true, false);
				addCode(", StreamBuilder.");
				// Only codes 0 to 4 have a constant name here; an unlisted code would emit
				// "StreamBuilder.)" and produce uncompilable code.
				switch (aItem.mFormatCode)
				{
				case 0:
					addCode("FMT_LITERAL");
					break;

				case 1:
					addCode("FMT_NORMAL");
					break;

				case 2:
					addCode("FMT_STREAM");
					break;

				case 3:
					addCode("FMT_BLOCK");
					break;

				case 4:
					addCode("FMT_TEXT");
					break;
				}
				addCode(");\n");
			}
		}
		else
		{
			// Handling tag or processing property value: resolve the reference and stream it if found.

			// Save off the previous active to make recursion and nesting work, then append the reference to the Value
			Object previous = mContext.mActive;
			// The finally block restores the active value even when getReference or code emission
			// throws, so the outer translation state stays intact.
			try
			{
				mContext.mActive = getReference(aItem.mValue);

				if (mContext.mActive != null)
				{
					if (mContext.mActive instanceof ClipboardProperty)
					{
						// Have to generate a stream execution request. Missing stream name is handled by supplying
						// the stream name of the property definition, or the default.
						StringExpression useStream = getParameter(aItem.mStreamName);
						if (useStream.isEmpty())
						{
							String streamName = null;

							// Look up property def and get property stream name
							ClipboardPage thisDef = getPropDef((ClipboardProperty) mContext.mActive);
							if (thisDef != null)
							{
								streamName = thisDef.getString(".pyStreamName");
							}
							if ((streamName == null) || (streamName.length() == 0))
							{
								streamName = "Default";
							}

							useStream.appendString(streamName);
						}

						if (aItem.mFormatCode == -3)
						{
							reportError(aItem, "StreamBuilderAssembler-ConstInput");
						}

						ExpressionMap keys = new ExpressionMap();
						keys.putExpression("pxObjClass", newStringExpression("Rule-HTML-Property", true));
						keys.putExpression("pyStreamName", useStream);
						keys.putExpression("pzInput", newStringExpression("Display", true));

						try
						{
							// call the method so it emits code
							// Save and restore the streamProperties map around this call
							String prevStreamPropertiesName = getUniqueID("prevStreamProperties");
							addCode("final Map ");
							addCode(prevStreamPropertiesName);
							addCode(" = pega.getStreamProperties();\n");
							addCode("try {\n");
							addCode(keys, "Stream");
							addCode("} finally {\n");
							addCode("\tpega.setStreamProperties(");
							addCode(prevStreamPropertiesName);
							addCode(");");
							addCode("}\n");
						}
						catch (FirstUseAssemblerException aErr)
						{
							// treat as property not found
							reportError(aItem, "StreamBuilderAssembler-ConstRef\t" + aErr.getMessage());
						}
						catch (RuleNotFoundException aErr)
						{
							// treat as property not found
							reportError(aItem, "StreamBuilderAssembler-ConstRef\t" + aErr.getMessage());
						}
					}
					else
					{
						// Something resolved at run time, stream the appropriate value
						flushStream();
						Property theProp = (Property) mContext.mActive;

						if (aItem.mFormatCode == -3)
						{
							// Have to note the use as input
							addCode("((com.lanritec.belvarex.priv.context.PegaThread) tools.getThread()).noteInputProperty(")
								.append(theProp.getExpression()).append(".getReference());\n");
						}

						// Append the property with appropriate streaming options.
						addCode("tools.appendProperty(").append(theProp.getExpression());
						// With no explicit stream name, null is passed unless the optimization
						// setting lets the name be resolved at generation time.
						if (aItem.mStreamName == null)
						{
							// Optionally resolve the stream name at codegen time. Use null if name is not found.
							addCode(", ");
							String datum = null;
							if (bOptimizeHTMLPropertyLookup)
							{
								// Get realized pyStreamName if defaulted
								datum = getPropField(theProp, "pyStreamName", "Default");
							}
							if (datum == null)
							{
								addCode("null");
							}
							else
							{
								addCode("\"").append(datum).append('\"');
							}
						}
						else
						{
							addCode(", ");

							// Compute actual needed stream name
							getParameter(aItem.mStreamName).addExpression(true, false);
						}

						if (aItem.mFormatCode == -3)
						{
							// The last argument is true only for input format -3, matching the
							// noteInputProperty call emitted above.
							addCode(", true);\n");
						}
						else
						{
							addCode(", false);\n");
						}
					}
				}
			}
			finally
			{
				// Restore previous context to allow for transparent recursion
				mContext.mActive = previous;
			}
		}
	}

	/**
	 * Generate the code to construct the requested URL.
	 * <p>
	 * This creates the base URI and appends the specified action at the end, followed by other requested support.
	 *
	 * @param aItem
	 *            The URL request information.
	 */
	void doURL(Stream.URL aItem)
	{
		// Construct the result into one-piece, using a single StringExpression.
		StringExpression url = newStringExpression();

		// Core URI is dirt simple
		url.appendExpression("tools.getThread().getThreadPage().getString(\"pxReqURI\")");

		// Append thread use, if any
		url.appendExpression("(tools.getThread().getThreadPage().getString(\".pyThreadUse\").length() > 0 ? (\"/\" + tools.getThread().getThreadPage().getString(\".pyThreadUse\")) : \"\")");
		url.appendString("?");

		// Append the parameter value expression
		url.append(getParameter(aItem.mAction));

		// Handle the added options from the options field
		if ((aItem.mOptions & 2) != 0)
		{
			url.appendExpression("(tools.getThread().getThreadPage().containsKey(\"pxClientExchange\") ? (\"&pzTransactionId=\" + tools.getThread().getThreadPage().getString(\"pxClientExchange\")) : \"\")");
		}
		if ((aItem.mOptions & 4) != 0)
		{
			url.appendString("&pzPrimaryPageName=");
			url.appendExpression("(tools.getPrimaryPage() == null ? \"\" : tools.getPrimaryPage().getName())");
		}
		if ((aItem.mOptions & 8) != 0)
		{
			url.appendString("&pzFromFrame=");
			url.appendExpression("tools.getThread().getThreadPage().getString(\"pyHTMLFrame\")");
		}

		// Now force a flush of any pending buffer stuff and generate an append.
		flushStream();
		addCode("tools.appendURL(");
		url.addExpression(true, false);
		addCode(");\n");
	}

	/**
	 * Generate code for a when block.
	 * <p>
	 * Conditions that resolve to a constant are handled at generation time: a false clause is skipped and a true clause
	 * ends the chain.
	 *
	 * @param aItem
	 *            The when block whose code is to be generated.
	 */
	void doWhen(Stream.When aItem)
	{
		// Process the clauses in order, until we find a clause that will definitely be taken.
		boolean first = true;
		Iterator clauseIter = aItem.mClauses.iterator();
		while (clauseIter.hasNext())
		{
			// Get the list of items following the condition. Note we grab the condition using an iterator,
			// leaving the iterator pointed at the remaining code.
			Iterator<Stream.Item> blockIter = ((List<Stream.Item>) clauseIter.next()).iterator();
			// The first item of each clause is its condition; the iterator is left pointing at the
			// body that follows.
			String cond = getConditional(blockIter.next());
			if (cond.equals("true"))
			{
				// If this is the first, just stream the actions. Otherwise, open up a block at the else level and
				// emit the action there.
				if (first)
				{
					// A constant-true first clause needs no if statement at all, so its body is
					// streamed inline.
					streamItems(blockIter);
				}
				else
				{
					// Cut off at this clause. Close off previous if statement
					flushStream();
					// A constant-true clause after other clauses becomes the final else, and the
					// loop stops because later clauses cannot be reached.
					addCode("} else {\n");
					emitConditionResult(blockIter);
				}
				break;
			}
			else if (cond.equals("false"))
			{
				// Not accepted, go to the next one
				continue;
			}

			// Emit this conditional.
			//
			// If this is the first condition, have to open the if statement. Otherwise, it is already open.
			flushStream();
			addCode(first ? "if (" : "} else if (").append(cond).append(") {\n");
			emitConditionResult(blockIter);
			first = false;
		}

		// If we had any clauses which were active, have to terminate the if expression(s).
		if (!first)
		{
			flushStream();
			addCode("}\n");
		}
	}

	/**
	 * Emit the result of a condition.
	 * <p>
	 * This generates a separate support method holding the condition result and adds a call to it in the main flow.
	 *
	 * @param aBlockIter
	 *            Iterator indicating the start of the stream items to emit.
	 */
	private void emitConditionResult(Iterator aBlockIter)
	{
		// Generate and emit the method
		String method = getUniqueID("conditionResult");
		// Focus moves to the support section so the body is emitted into its own method; the flush
		// before closing keeps buffered literals inside that method.
		focusOnSupport();
		addCode("/**\n");
		addCode(" * Build the result of a condition.");
		addCode(" */\n");
		addCode("private void ").append(method).append("() {\n");
		streamItems(aBlockIter);
		flushStream();
		addCode("}\n");
		restoreFocus();

		// And do the call
		addCode(method).append("();\n");
	}

	/**
	 * Generate code for a with
	 *
	 * @param aItem
	 *            The with block whose code is to be generated.
	 */
	@SuppressWarnings({ "rawtypes" })
	void doWith(Stream.With aItem)
	{
		// If the parameter is missing, we can't generate anything intelligible, so just throw away the code
		if (aItem.mSpec.mParam == null)
		{
			return;
		}

		// Make sure we have context, required for further support
		if (mContext == null)
		{
			mContext = new Context();
		}

		switch (aItem.mSpec.mOption)
		{
		case 31:
		{
			// Value is a reference to a property, hide the previous active, then override active and stream the
			// block, terminating with restoration of hidden active. An unresolved reference is a no-op.
			Object previous = mContext.mActive;
			try
			{
				// A resolved ClipboardProperty is known at generation time and only changes the
				// translation state, while other references need runtime putActive/restore code.
				mContext.mActive = getReference((Stream.Value) aItem.mSpec.mParam);
				if (mContext.mActive != null)
				{
					// If a property, just stream the body with it active.
					if (mContext.mActive instanceof ClipboardProperty)
					{
						streamItems(aItem.mBody.iterator());
					}
					else
					{
						String prevID = getUniqueID("previous");
						flushStream();
						addCode("ClipboardProperty  ").append(prevID).append(" = tools.getActive();\n");
						addCode("try {\n");
						addCode("\ttools.putActive(").append(((Property) mContext.mActive).getExpression()).append(");\n");
						streamItems(aItem.mBody.iterator());
						flushStream();
						addCode("} finally {\n");
						addCode("\ttools.putActive(").append(prevID).append(");\n");
						// Nulling the saved reference after the restore drops it once the block is
						// done.
						addCode("\t").append(prevID).append(" = null;\n");
						addCode("}\n");
					}
				}
			}
			finally
			{
				// Restore previous for translation, for additional with blocks
				mContext.mActive = previous;
			}
			break;
		}

		case 32:
		{
			// Value is the name of a target, set it and stream the block.
			if (mContext.mTarget != null)
			{
				// Nested target blocks are not supported
				reportError(aItem, "StreamBuilderAssembler-NestedWithTarget");
			}
			else
			{
				try
				{
					flushStream();
					addCode("tools.putTarget(");
					switch (((Stream.Value) aItem.mSpec.mParam).mOption)
					{
					case -9:
						// Treat ValueParm slightly differently for generation purposes.
						StringExpression parm = getParameter(((Stream.ValueParm) aItem.mSpec.mParam).mParam);
						mContext.mTarget = new Parameter(parm);
						parm.addExpression(true, false);
						break;

					case 39:
						// Register a placeholder parameter whose value is always an empty string
						mContext.mTarget = new Parameter(null);
						addCode("\"\"");
						break;

					default:
						mContext.mTarget = getReference((Stream.Value) aItem.mSpec.mParam);
						if (mContext.mTarget == null)
						{
							// Missing property spec, just use null to unset.
							addCode("null");
						}
						else if (mContext.mTarget instanceof ClipboardProperty)
						{
							// Cannot target this, so just use null to unset.
							addCode("null");
						}
						else
						{
							addCode(((Property) mContext.mTarget).getExpression());
						}
						break;
					}
					addCode(");\n");
					streamItems(aItem.mBody.iterator());
					flushStream();
					// The generated code clears the target after the body, matching the finally
					// below that clears it during translation.
					addCode("tools.putTarget(null);\n");
				}
				finally
				{
					// Clear the target for additional with blocks
					mContext.mTarget = null;
				}
			}
			break;
		}

		case 33:
		{
			// Value is the name of a page, push stack frame. Not allowed in fixed lists
			if (mClassCode == 3)
			{
				reportError(aItem, "StreamBuilderAssembler-WithPageInFixedList");
				break;
			}
			try
			{
				StringExpression parm = getParameter(aItem.mSpec.mParam);
				// Only a literal page name can be recorded for step-page tracking; otherwise null
				// is pushed and the page is resolved at run time.
				if (parm.isLiteral())
				{
					// Supplied page name literal
					pushStepPage(parm.toString(), false);
				}
				else
				{
					// Page name known only at run time
					pushStepPage((String) null, false);
				}

				// Get the 'push' out
				flushStream();

				// Set up for the With
				String frameId = getUniqueID("pz_StackFrame");
				addCode("PRStackFrame ").append(frameId).append(" = pega.pushStackFrame(\"With Page\", null, ")
					.append("tools.getThread().getPage(");
				parm.addExpression(true, false);
				addCode("), false, false);\n");
				addCode("try {\n");

				// Recursively stream the block
				streamItems(aItem.mBody.iterator());

				// Restore everything and finish up
				flushStream();
				addCode("} finally {\n");
				addCode("\tpega.popStackFrame(").append(frameId).append(", false);\n");
				addCode("}\n");
			}
			finally
			{
				// The pop must pair with the push on every path, including when streaming the body
				// throws.
				popStepPage();
			}
			break;
		}

		case 34:
		{
			// Value is a reference to an embedded page, push a stack frame on it and stream the block.
			// Not allowed in fixed lists
			if (mClassCode == 3)
			{
				reportError(aItem, "StreamBuilderAssembler-WithEmbedInFixedList");
				break;
			}
			Object emPage = getReference((Stream.Value) aItem.mSpec.mParam);
			// The pushed frame needs a runtime page value, so only a Property expression is
			// accepted; nulls and ClipboardProperty results skip the block silently.
			if ((emPage != null) && !(emPage instanceof ClipboardProperty))
			{
				try
				{
					pushStepPage((String) null, false);

					// Get the 'push' out
					flushStream();

					// Set up for the With
					String frameId = getUniqueID("pz_StackFrame");
					addCode("PRStackFrame ").append(frameId).append(" = pega.pushStackFrame(\"With embeddedPage\", null, ").append(((Property) emPage).getExpression())
						.append(".getPageValue(), false, false);\n");
					addCode("try {\n");

					// Recursively stream the block
					streamItems(aItem.mBody.iterator());

					// Restore everything and finish up
					flushStream();
					addCode("} finally {\n");
					addCode("\tpega.popStackFrame(").append(frameId).append(", false);\n");
					addCode("}\n");
				}
				finally
				{
					popStepPage();
				}
			}
			break;
		}
		}
	}
}
