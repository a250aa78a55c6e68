/*
 * Builds a search-index document from a clipboard page, for a work, data or rule instance.
 * getDocument first picks a set of keyword fields by the page's class. It then calls indexPage,
 * which walks every property and recurses into embedded pages. indexPage adds a field for each
 * text value and gathers all of that text into one buffer, which becomes the DEFAULT_FIELD field.
 * The stop-field set is static and shared by every call, so names added to it affect all later
 * documents.
 */
package com.lanritec.belvarex.engine.search;

import com.lanritec.apache.lucene.document.Document;
import com.lanritec.apache.lucene.document.Field;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <DL>
 * <DT><I>Usage</I></DT>
 * <DD>The facilities of Lucene are provided by Lucene.Document. This is a
 * generic text document. In the current implementation, documents are
 * constructed from the properties within data or rule instances which are sent
 * to the index engine in a ClipboardPage.</DD>
 * <BR>
 * <BR>
 * </DL>
 *
 */
public class RuleDocument
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion
			.register("$Id: RuleDocument.java,v 1.14 2007/01/29 19:19:00 jdoe Exp $");

	// cached class reference used to create the logger
	static Class ruleDocumentClass;

	/**
	 * The class reference is loaded through loadClass on first use and cached in ruleDocumentClass
	 * before the logger is built from it.
	 */
	private static final LogHelper oLog = new LogHelper(ruleDocumentClass == null ? ruleDocumentClass = loadClass("com.lanritec.belvarex.engine.search.RuleDocument") : ruleDocumentClass);

	/**
	 * Field name for the combined text of every property that indexPage walks, added once per
	 * document by getDocument.
	 */
	protected static final String DEFAULT_FIELD = "contents";
	protected static final String INSKEY_FIELD = "inskey";
	protected static final String INSNAME_FIELD = "insname";
	protected static final String INSCLASS_FIELD = "insobjclass";

	protected static final String INSAPPLIES_TO_FIELD = "insappliesto";

	protected static final String INSUPDATED_BY_FIELD = "insupdatedby";
	protected static final String INSUPDATED_ON_FIELD = "insupdatedOn";
	protected static final String RULESET_FIELD = "insruleset";
	protected static final String RULESET_VERSION_FIELD = "insrulesetver";
	protected static final String RULE_AVAILABLE_FIELD = "insruleavailable";
	protected static final String WORK_ID_FIELD = "workid";
	protected static final String WORK_LABEL_FIELD = "worklabel";
	protected static final String WORK_STATUS_FIELD = "workstatus";
	protected static final String WORK_ORIGINATOR_FIELD = "workcreator";
	protected static final String WORK_CREATED_ON_FIELD = "workcreatedon";

	protected static final char PROPERTY_DELIMITER = 0x1F;

	/**
	 * Property names that indexPage skips at every nesting depth, before it looks at their mode.
	 */
	private static final Set gStopFields;

	static
	{
		gStopFields = new HashSet();
		gStopFields.add("pyJavaStream");
		gStopFields.add("pyTaskStatusXml");
		gStopFields.add("pyXmlForHtml");
		gStopFields.add("pyXMLSignature");
		gStopFields.add("pzStatus");
		gStopFields.add("pyVisioBinary");
	}

	private RuleDocument()
	{
	}

	/**
	 * <DL>
	 * <DT><i>params</i></DT>
	 * <DD>aStopFields will be added to the RuleDocument.stopFields Set</DD>
	 * <DT><i>return</i></DT>
	 * <DD>the Document built from aPage</DD>
	 * </DL>
	 * 
	 */
	static Document getDocument(ClipboardPage aPage, String[] aStopFields)
	{
		// A null or empty array leaves the stop-field set as it is; any other names are added for
		// good, so they also apply to documents built later by getDocument(aPage).
		if (aStopFields != null && aStopFields.length > 0)
		{
			setAdditionalStopFields(aStopFields);
		}
		return getDocument(aPage);
	}

	/**
	 * <DL>
	 * <DT><i>Purpose</i></DT>
	 * <DD>Construct a Document from the ClipboardPage</DD>
	 * </DL>
	 * 
	 */
	static Document getDocument(ClipboardPage aPage)
	{
		Document theDoc = new Document();

		String pxObjClass = aPage.getString("pxObjClass");
		// Any rule type other than the two handled cases, including one the indexer does not
		// classify, gets the rule fields.
		int ruleType = RuleIndexer.getRuleType(pxObjClass);
		switch (ruleType)
		{
		case 2: // work
			getWorkDocument(aPage, theDoc);
			break;
		case 3: // data
			getDataDocument(aPage, theDoc);
			break;
		default:
			getRuleDocument(aPage, theDoc);
			break;
		}

		// allText collects the text of every property walked by indexPage and is then turned into
		// the single DEFAULT_FIELD field.
		StringBuffer allText = StringBufferFactory.acquire(4096);
		StringBuffer allTextWithPropertyNames = StringBufferFactory.acquire(4096);

		indexPage(theDoc, aPage, allText, allTextWithPropertyNames);

		// put all the text into the index
		theDoc.add(Field.UnStored(DEFAULT_FIELD, StringBufferFactory.exchangeForString(allText)));

		return theDoc;
	}

	/**
	 * Adds the page's properties to aDocument and appends their text to aBuffer, recursing into
	 * embedded pages with the same document and buffers, so text from nested pages lands in the
	 * same document; aBufferWithPropNames is passed down through the recursion.
	 */
	public static void indexPage(Document aDocument, ClipboardPage aPage,
			StringBuffer aBuffer, StringBuffer aBufferWithPropNames)
	{
		Iterator it = aPage.entrySet().iterator();
		char theMode;
		ClipboardProperty item = null;
		Iterator itr = null;
		String name = null;
		String value = null;
		while (it.hasNext())
		{
			value = null;

			item = (ClipboardProperty) ((Map.Entry) it.next()).getValue();
			name = item.getName();

			if (gStopFields.contains(name))
			{
				continue;
			}

			// The class checked is that of the page being walked, so a nested page's own
			// pxObjClass decides whether its pyFileSource is skipped.
			if (name.equals("pyFileSource")
					&& "Rule-File-Binary".equals(aPage.getString("pxObjClass")))
			{
				continue;
			}

			theMode = item.getMode();

			// Modes 'G' and 'L' hold entries whose page values are walked in turn, and 'S' holds
			// one page; 'g' and 'l' hold lists of strings and 's' holds one string; any other mode
			// adds nothing.
			switch (theMode)
			{
			case 'G':
			case 'L':
				itr = item.iterator();
				ClipboardPage listPage = null;
				while (itr.hasNext())
				{
					listPage = ((ClipboardProperty) itr.next()).getPageValue();
					indexPage(aDocument, listPage, aBuffer, aBufferWithPropNames); // recurse
				}
				break;
			case 'S':
				indexPage(aDocument, item.getPageValue(), aBuffer, aBufferWithPropNames); // recurse
				break;
			case 'g':
			case 'l':
				itr = item.iterator();
				// Empty entries are dropped and the others each get a leading space, e.g. values
				// "red", "", "blue" give " red blue", which becomes one field named after the
				// property and is appended to aBuffer as it is.
				StringBuffer listBuffer = StringBufferFactory.acquire(256);
				while (itr.hasNext())
				{
					value = ((ClipboardProperty) itr.next()).getStringValue();
					if (value.length() > 0)
					{
						listBuffer.append(' ').append(value);
					}
				}

				String listString = StringBufferFactory.exchangeForString(listBuffer);
				// A list whose values are all empty adds no field and no text.
				if (listString.length() > 0)
				{
					aDocument.add(Field.UnStored(name, listString));
					aBuffer.append(listString);
				}
				break;
			case 's':

				// An empty value adds no field and no text; a non-empty one becomes a field named
				// after the property and is appended to aBuffer after a space.
				value = item.getStringValue();

				if (value.length() > 0)
					aDocument.add(Field.UnStored(name, value));

				if (value != null && value.length() > 0)
					aBuffer.append(' ').append(value);

				break;
			default:
				// skip
			}
		}
	}

	/**
	 * pzInsKey and pxInsName are always added through getString; every other field is added only
	 * when getIfPresent finds its property.
	 */
	static void getRuleDocument(ClipboardPage aPageToIndex, Document aDoc)
	{
		String oneValue = aPageToIndex.getString("pzInsKey");
		aDoc.add(Field.Keyword(INSKEY_FIELD, oneValue));

		oneValue = aPageToIndex.getString("pxInsName");
		aDoc.add(Field.Keyword(INSNAME_FIELD, oneValue));

		// insruleset
		ClipboardProperty oneProp;
		oneProp = aPageToIndex.getIfPresent("pyRuleSet"); // not always present
		if (oneProp != null)
		{
			oneValue = oneProp.getStringValue();
			aDoc.add(Field.Keyword(RULESET_FIELD, oneValue));
		}
		// insrulesetversion
		oneProp = aPageToIndex.getIfPresent("pyRuleSetVersion");
		if (oneProp != null)
		{
			oneValue = oneProp.getStringValue();
			aDoc.add(Field.Keyword(RULESET_VERSION_FIELD, oneValue));
		}

		// insobjclass
		oneProp = aPageToIndex.getIfPresent("pxObjClass");
		if (oneProp != null)
		{
			oneValue = oneProp.getStringValue();
			aDoc.add(Field.Keyword(INSCLASS_FIELD, oneValue));
		}
		// insappliesto
		oneProp = aPageToIndex.getIfPresent("pyClassName");
		if (oneProp != null)
		{
			oneValue = oneProp.getStringValue();
			aDoc.add(Field.Keyword(INSAPPLIES_TO_FIELD, oneValue));
		}

		// insruleavailable
		oneProp = aPageToIndex.getIfPresent("pyRuleAvailable");
		if (oneProp != null)
		{

			oneValue = oneProp.getStringValue();
			// When the instance is locked, the user part of the lock owner is appended, e.g. "Yes"
			// locked by "user@host" becomes "Yes-user"; an owner without '@' is appended whole,
			// and an empty owner leaves the value unchanged.
			String instanceLockedBy = aPageToIndex.getString("pxInstanceLockedBy");
			if (instanceLockedBy.length() != 0)
			{
				oneValue = oneValue
						+ "-"
						+ (instanceLockedBy.indexOf("@") != -1 ? instanceLockedBy.substring(0,
								instanceLockedBy.indexOf('@')) : instanceLockedBy);
			}

			aDoc.add(Field.Keyword(RULE_AVAILABLE_FIELD, oneValue));
		}

		oneProp = aPageToIndex.getIfPresent("pxUpdateOperator");
		if (oneProp != null)
		{
			oneValue = oneProp.getStringValue();
			// The operator is cut at its first '@', so "user@host" is stored as "user".
			if (oneValue.indexOf("@") != -1)
			{
				oneValue = oneValue.substring(0, oneValue.indexOf('@'));
			}

			aDoc.add(Field.Keyword(INSUPDATED_BY_FIELD, oneValue));
		}

		oneProp = aPageToIndex.getIfPresent("pxUpdateDateTime");
		if (oneProp != null && oneProp.size() > 0)
		{
			oneValue = oneProp.getStringValue();
			// The stored value is the parsed Date's toString text, not the page's original string,
			// and it is added only when size() is above zero.
			Date updatedOn = PRDateTimeUtils.getInstance().parseDateTimeString(oneValue);
			aDoc.add(Field.Keyword(INSUPDATED_ON_FIELD, updatedOn.toString()));
		}

	}

	/**
	 * Only pzInsKey is added unconditionally; each other field is added whenever
	 * getStringIfPresent returns non-null, so an empty string still gives an empty keyword field,
	 * except for the two date fields, which also need a non-empty value.
	 */
	static void getWorkDocument(ClipboardPage aPageToIndex, Document aDoc)
	{
		String oneValue = aPageToIndex.getString("pzInsKey");
		aDoc.add(Field.Keyword(INSKEY_FIELD, oneValue));

		oneValue = aPageToIndex.getStringIfPresent("pyID");
		if (oneValue != null)
			aDoc.add(Field.Keyword(WORK_ID_FIELD, oneValue));

		oneValue = aPageToIndex.getStringIfPresent("pyLabel");
		if (oneValue != null)
			aDoc.add(Field.Keyword(WORK_LABEL_FIELD, oneValue));

		oneValue = aPageToIndex.getStringIfPresent("pyStatusWork");
		if (oneValue != null)
			aDoc.add(Field.Keyword(WORK_STATUS_FIELD, oneValue));

		oneValue = aPageToIndex.getStringIfPresent("pxObjClass");
		if (oneValue != null)
			aDoc.add(Field.Keyword(INSCLASS_FIELD, oneValue));

		oneValue = aPageToIndex.getStringIfPresent("pyOrigUserID");
		if (oneValue != null)
			aDoc.add(Field.Keyword(WORK_ORIGINATOR_FIELD, oneValue));

		oneValue = aPageToIndex.getStringIfPresent("pxCreateDateTime");
		// Keeps only the date part before 'T', e.g. "20070129T191900" gives "20070129"; a value
		// with no 'T' is kept whole and an empty value is skipped.
		if (oneValue != null && oneValue.length() > 0)
			aDoc.add(Field.Keyword(WORK_CREATED_ON_FIELD,
					oneValue.indexOf('T') != -1 ? oneValue.substring(0, oneValue.indexOf('T')) : oneValue));

		oneValue = aPageToIndex.getStringIfPresent("pxUpdateOpName");
		if (oneValue != null)
			aDoc.add(Field.Keyword(INSUPDATED_BY_FIELD, oneValue));

		// As with the creation time, only the text before the first 'T' of the update time is
		// stored.
		oneValue = aPageToIndex.getStringIfPresent("pxUpdateDateTime"); // can be
																		// null!
		if (oneValue != null && oneValue.length() > 0)
			aDoc.add(Field.Keyword(INSUPDATED_ON_FIELD,
					oneValue.substring(0, oneValue.indexOf('T'))));

	}

	/**
	 * Use for Data, or other Clipboard known Objects
	 */
	static void getDataDocument(ClipboardPage aPageToIndex, Document aDoc)
	{
		// indexed the same way as a rule
		getRuleDocument(aPageToIndex, aDoc);
	}

	// adds aStopFields to the stop-field set
	private final static void setAdditionalStopFields(String[] aStopFields)
	{
		// Names already in the set are ignored, since it is a set.
		for (int i = 0; i < aStopFields.length; i++)
		{
			gStopFields.add(aStopFields[i]);
		}
	}
	
	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the static logger
	 * initializer can call it without a throws clause.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
