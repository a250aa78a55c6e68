/*
 * Turns a clipboard page into BIX XML text and, along the way, updates the manifest counts and
 * checksum total kept in ExtractDetails. getXML does the work: with no retain list it streams the
 * whole page; with one it copies only the listed references, expanding wildcard references, into a
 * temporary page and streams that. In the retain-list path, the manifest helpers run per reference
 * when a manifest is requested. Each getXML call uses its own Boolean flag maps so that a key is
 * counted once per call, while the ExtractDetails maps and checksum add up across calls.
 */
package com.lanritec.belvarex.data.internal.bix.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.internal.access.ExtractCmdLineArgs;
import com.lanritec.belvarex.data.internal.access.ExtractImpl;
import com.lanritec.belvarex.data.internal.bix.model.ExtractDetails;
import com.lanritec.belvarex.data.internal.clipboard.BIXXMLStream;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class contains various utility methods related to generating the XML for BIX.
 *
 *
 */

public class BIXXMLUtils
{
	private static final String VERSION = ModuleVersion.register("$Id: BIXXMLUtils.java 196736 2016-06-09 06:36:38Z ExampleUser $");
	/**
	 * The logger is bound to ExtractImpl, so entries from these helpers appear under that class.
	 */
	private static final LogHelper oLog = new LogHelper(ExtractImpl.class);
	/**
	 * Substring used to spot tenant-name references, which are filled from ExtractDetails rather
	 * than copied from the source page.
	 */
	private static String zTenantName = "pzTenantName";

	/*
	 * This method is used to create the XML representation of a clipboard page,
	 * without the header being appended to the top
	 *
	 * @param aPage
	 *            - Source clipboard page
	 * @returns XML text without header
	 */
	public static String getXMLNoHeader(ClipboardPage aPage, boolean includeManifest, ExtractDetails extractDetails, ExtractCmdLineArgs cmdLineArgs)
	{
		// A null retain list streams every property of the page, and a null writer makes getXML
		// return the text.
		return BIXXMLUtils.getXML(aPage, null, null, includeManifest, extractDetails, cmdLineArgs);
	}

	/**
	 * Obtains a string representation of the defined clipboard page content.
	 * Elements will be retained only that have property reference matches
	 * specified in aRetainProperties.
	 *
	 * @param aPage
	 *            the page to be converted into a string representation
	 * @param aRetainProperties
	 *            list of properties that will be retained
	 * @param includeManifest
	 *            true/false indicating if manifest file needs to be generated
	 *            or not
	 * @param extractDetails
	 *            The object which stores all the extraction related details
	 * @param aWriter
	 *            use an existing Writer to write the XML
	 *
	 * @return a string of characters that includes a string representation of
	 *         the page Elements, or null when aWriter is given
	 */
	public static String getXML(ClipboardPage aPage, Collection<String> aRetainProperties, Writer aWriter, boolean includeManifest, ExtractDetails extractDetails, ExtractCmdLineArgs cmdLineArgs)
	{
		StringBuilder sbTarget = null;
		if (aWriter == null)
		{
			// Text is collected here only when the caller gave no writer; 60000 is the builder's
			// starting capacity.
			sbTarget = StringBuilderFactory.acquire(60000);
		}
		Writer wTarget = aWriter != null ? aWriter : (Writer) PREngineProvider.getExec().ctorStringBuilderWriter(sbTarget);
		boolean writeObjClassForAllNodes = false;
		if (aRetainProperties == null)
		{
			try
			{
				// Whole-page path: object class is written for all nodes and no class list is
				// passed.
				new BIXXMLStream(aPage, wTarget, true, null, cmdLineArgs);
			}
			catch (IOException e)
			{
				// Write failures are logged, not rethrown, so the caller gets whatever text was
				// produced before the error.
				oLog.error("Could not write data into the file for " + aPage.getString("pzInsKey"));
			}
		}
		else
		{
			List<String> objClassList = new ArrayList<>();
			// The temporary page carries the source page's class and name but only the retained
			// properties.
			ClipboardPage tempPage = ClipboardPageFactoryImpl.acquire();
			tempPage.putString("pxObjClass",aPage.getClassName());
			((ClipboardPageAPI) tempPage).setName(aPage.getName(),true);

			Iterator<String> i = aRetainProperties.iterator();
			// Per-call flags: an entry is added as true on first sight and set to false once
			// counted, so repeated references do not count twice.
			Map<String, Boolean> isAddedtoManifestMap = new HashMap<>();
			Map<String, Boolean> isEmbeddedPropAddedtoManifestMap = new HashMap<String, Boolean>();

			while (i.hasNext())
			{
				String theRef = i.next();
				oLog.debug("property reference for the current iteration : " + theRef);
				Object cp;
				PropertyReference.I pr = PropertyReferencePoolImpl.get(theRef, true);

				// A wildcard reference can match many concrete properties, each handled with its
				// own concrete reference.
				if (pr.containsWildcards())
				{

					ClipboardPropertyCollection cpc = pr.filter(aPage, true);
					// No match on this page means nothing to copy or count for this reference.
					if (cpc == null)
					{
						continue;
					}

					// Parent paths that already received a tenant name for this wildcard
					// reference; e.g. ".Items(2).Amount" has parent ".Items(2)" and gets
					// ".Items(2).pzTenantName" once.
					List<String> extractednodes = new ArrayList<>();
					for (Iterator<Object> cpi = cpc.iterator(); cpi.hasNext();)
					{
						cp = cpi.next();
						String ref = null;

						if (cp instanceof ClipboardPropertyAPI)
						{
							ClipboardPropertyAPI tempcp = (ClipboardPropertyAPI) cp;
							ref = tempcp.getReference(aPage);

							// Insert the tenant name once for each parent node
							if (extractDetails.isMT() && !extractednodes.contains(ref.substring(0, ref.lastIndexOf("."))))
							{
								tempPage.putString(ref.substring(0, ref.lastIndexOf(".")) + ".pzTenantName", extractDetails.getObjTenantName());
								extractednodes.add(ref.substring(0, ref.lastIndexOf(".")));
							}

							// String values are copied as text; other properties are put as
							// property objects.
							if (tempcp.isString())
							{
								if (ref.contains("pxObjClass"))
								{
									objClassList.add(tempcp.getStringValue());
								}
								tempPage.putString(ref, tempcp.getStringValue());
							}
							else
							{
								((ClipboardPageAPI) tempPage).put(ref, tempcp);
							}

							if (ref != null)
							{
								oLog.debug("Exact property reference for the current entry with Index : " + ref);
							}

							if (includeManifest)
								populateManifestInfoWhenWildCard(aPage, extractDetails, isAddedtoManifestMap, isEmbeddedPropAddedtoManifestMap, theRef, tempcp, ref);
						}
						else
						{
							tempPage.getProperty((String) cp);
							oLog.debug("Just skipping the iteration  ");
						}
					}

				} // end of WildCard

				else
				{
					// In multi-tenant extracts, references absent from the source page are
					// skipped, except the tenant-name reference.
					if ((aPage.getIfPresent(theRef) == null) && extractDetails.isMT() && !theRef.contains(zTenantName))
					{
						continue;
					}

					// Tenant-name references are never read from the source; they are set only
					// when the extract has a tenant id.
					if (!theRef.contains(zTenantName))
					{
						tempPage.putString(theRef, aPage.getProperty(theRef).getStringValue());
					}
					else
					{
						// Insert the tenant name if present
						if (extractDetails.isHasTenantId())
							tempPage.putString(theRef, extractDetails.getObjTenantName());
					}
					// Object class values are gathered so the stream can use them when writing
					// nodes.
					if (theRef.contains("pxObjClass"))
					{
						objClassList.add(aPage.getProperty(theRef).getStringValue());
					}
					if (includeManifest)
						populateManifestInfo(aPage, extractDetails, isAddedtoManifestMap, theRef);
				}

			} // end of while loop
			
			// Whether every node gets its object class follows the children command-line option.
			writeObjClassForAllNodes = cmdLineArgs.isChildren();

			// Insert the internal pzInsKey if not present, except for external extracts
			if (tempPage.getStringIfPresent("pzInsKey") == null && !extractDetails.isExternal())
				tempPage.putString("pzInsKey", aPage.getString("pzInsKey", true));

			try
			{
				new BIXXMLStream(tempPage, wTarget, writeObjClassForAllNodes, objClassList, cmdLineArgs);
			}
			catch (IOException e)
			{
				oLog.error("Could not write data into the file for " + aPage.getString("pzInsKey"));
			}
		}

		// With a caller-supplied writer the text is already there, so nothing is returned.
		if (aWriter != null)
			return null;

		// The pooled builder is traded for the result string and the local reference dropped so it
		// is not used again.
		String sReturnValue = StringBuilderFactory.exchangeForString(sbTarget);
		sbTarget = null;

		return sReturnValue;
	}

	/**
	 * Method is used to populate the manifest information when the incoming
	 * proptertyRef does not have wildCards
	 */
	private static void populateManifestInfo(ClipboardPage aPage, ExtractDetails extractDetails, Map<String, Boolean> isAddedtoManifestMap, String theRef)
	{

		// The root is the page name up to its first underscore; e.g. "Order_123" gives "Order".
		int index = aPage.getName().indexOf("_");
		String root = aPage.getName();

		if (index > -1)
			root = aPage.getName().substring(0, index);

		// Counted once per getXML call: the first non-wildcard reference increments both
		// target-table maps, and later ones find the flag false.
		if (!isAddedtoManifestMap.containsKey(root))
			isAddedtoManifestMap.put(root, true);

		// Roots new to the extract are initialized in both maps before any increment.
		if (!extractDetails.getTargetTablesListManifestMap().containsKey(root))
		{
			ExtractCommonUtils.initializeInstanceCounts(extractDetails.getTargetTablesListManifestMap(), root);
			ExtractCommonUtils.initializeInstanceCounts(extractDetails.getTargetTablesListManifestMap_WO(), root);
		}
		if (isAddedtoManifestMap.get(root))
		{
			ExtractCommonUtils.incrementInstanceCounts(extractDetails.getTargetTablesListManifestMap(), root, extractDetails.isMT(), extractDetails.getObjTenantName());
			ExtractCommonUtils.incrementInstanceCounts(extractDetails.getTargetTablesListManifestMap_WO(), root, extractDetails.isMT(), extractDetails.getObjTenantName());
			isAddedtoManifestMap.put(root, false);
		}
		// Calculate the sum of values specified by property - checkSumProp
		String propNameWithoutIndex = ExtractCommonUtils.getPropertyReferenceWithoutIndex(theRef);
		// Only the checksum property, compared without indexes and ignoring case, adds to the
		// running total; a value that is not a number makes Double.parseDouble throw.
		if (!StringUtils.isBlank(extractDetails.getCheckSumProp()) && extractDetails.getCheckSumProp().equalsIgnoreCase(propNameWithoutIndex))
		{
			String checkSumVal = aPage.getProperty(theRef).getStringValue();
			if (!StringUtils.isBlank(checkSumVal))
			{
				extractDetails.setCheckSumWO(extractDetails.getCheckSumWO() + Double.parseDouble(checkSumVal));
			}
		}
	}
	/**
	 * Generates the manifest information for the properties referenced by the
	 * wildcards. Keeps the count of each embedded property and subsequently
	 * updates the master target table information
	 */

	private static void populateManifestInfoWhenWildCard(ClipboardPage aPage, ExtractDetails extractDetails, Map<String, Boolean> isAddedtoManifestMap,
			Map<String, Boolean> isEmbeddedPropAddedtoManifestMap, String theRef, ClipboardPropertyAPI cp, String ref)
	{
		// Calculate the sum of values specified by property - checkSumProp
		String propNameWithoutIndex = ExtractCommonUtils.getPropertyReferenceWithoutIndex(theRef);
		if (!StringUtils.isBlank(extractDetails.getCheckSumProp()) && extractDetails.getCheckSumProp().equalsIgnoreCase(propNameWithoutIndex))
		{
			// Here the value comes from the expanded property, not from the source page by the
			// wildcard reference.
			String checkSumVal = cp.getStringValue();
			if (!StringUtils.isBlank(checkSumVal))
			{
				extractDetails.setCheckSumWO(extractDetails.getCheckSumWO() + Double.parseDouble(checkSumVal));
			}
		}
		// Calculate the other manifest information
		String uniqueKey = "";
		String key = "";
		String embeddedNodeName = "";
		int numOfInstances = 0;
		boolean isEmbeddedProp = false;

		// The unique key names the specific list entry; e.g. ".Items(2)" gives "Items(2)",
		// ".Order.Items(2)" gives "Order.Items(2)", and ".Items(2).Amount" gives "Items(2)".
		if (ref.lastIndexOf(".") == 0)
		{
			uniqueKey = ref.substring(1, ref.indexOf(")") + 1);
		}
		else if (ref.endsWith(")"))
		{
			uniqueKey = ref.substring(1, ref.lastIndexOf(")") + 1);
		}
		else
		{
			uniqueKey = ref.substring(1, ref.lastIndexOf("."));
			// For a deeper path like ".Items(2).Detail.Amount", "Items(2).Detail" is cut back to
			// the last indexed entry "Items(2)".
			if (!(uniqueKey.endsWith(")")) && uniqueKey.contains(")"))
			{
				uniqueKey = ref.substring(1, ref.lastIndexOf(")") + 1);
			}
			else
				isEmbeddedProp = isAnEmbeddedProperty(uniqueKey);
		}

		// The key, the table name, is taken from the reference that was passed in, not from the
		// expanded one.
		key = getKeyNameForTheProperty(theRef);
		populateManifestCount(isAddedtoManifestMap, extractDetails, uniqueKey, key);

		if (isEmbeddedProp)
		{
			// When an outer segment is also indexed, the parent entry is counted too; e.g.
			// ".Order(1).Items(2).Amount" has key "Order(1).Items" and also counts "Order(1)"
			// under "Order".
			if(key.lastIndexOf("(") != -1){
				// also count the enclosing list entry
				String embeddedUniqueKey = uniqueKey.substring(0, uniqueKey.lastIndexOf("."));
				String embeddedKey = key.substring(0, key.lastIndexOf("("));
				populateManifestCount(isAddedtoManifestMap, extractDetails, embeddedUniqueKey, embeddedKey);
			}
		}
		// Node whose size gives the instance count; e.g. ".Order(1).Items(2).Amount" gives
		// ".Order(1).Items", while a top-level ".Items(2).Amount" falls back to the key "Items".
		embeddedNodeName = getKeyNameForTheProperty(ref);
		if (!embeddedNodeName.startsWith("."))
			embeddedNodeName = "." + embeddedNodeName;

		if (embeddedNodeName.lastIndexOf(".") == 0)
			embeddedNodeName = key;


		// Total instances are added once per node per call, or whenever the key is first
		// initialized in the extract-wide map.
		if (!isEmbeddedPropAddedtoManifestMap.containsKey(embeddedNodeName))
			isEmbeddedPropAddedtoManifestMap.put(embeddedNodeName, true);

		boolean incrementCount = false;
		if (isEmbeddedPropAddedtoManifestMap.get(embeddedNodeName))
			incrementCount = true;

		ClipboardProperty cbp = aPage.getProperty(embeddedNodeName);
		// The instance count is the size of that node on the source page, e.g. the number of list
		// entries.
		numOfInstances = cbp.size();

		if (!extractDetails.getTotalInstanceListManifestMap().containsKey(key))
		{
			ExtractCommonUtils.initializeAllInstanceCounts(extractDetails.getTotalInstanceListManifestMap(), key);
			incrementCount = true;

		}

		if (extractDetails.getTotalInstanceListManifestMap().containsKey(key) && incrementCount)
		{

			ExtractCommonUtils.incrementAllInstancesCounts(extractDetails.getTotalInstanceListManifestMap(), key, extractDetails.isMT(), extractDetails.getObjTenantName(),
					numOfInstances);
			isEmbeddedPropAddedtoManifestMap.put(embeddedNodeName, false);
			incrementCount = false;
		}
	}

	private static String getKeyNameForTheProperty(String theRef)
	{
		String key;
		// The result strips the leading dot and the last index; e.g. ".Items(1)" gives "Items",
		// ".Order.Items(1)" gives "Order.Items", and ".Order.Items(1).Amount" gives "Order.Items".
		// The reference must contain "(" at the expected place, or substring throws.
		if (theRef.lastIndexOf(".") == 0)
		{
			key = theRef.substring(1, theRef.indexOf("("));
		}
		else if (theRef.endsWith(")"))
		{
			key = theRef.substring(1, theRef.lastIndexOf("("));
		}
		else
		{
			key = theRef.substring(1, theRef.lastIndexOf("."));
			key = key.substring(0, key.lastIndexOf("("));
		}
		return key;
	}

	private static boolean isAnEmbeddedProperty(String uniqueKey)
	{
		// True for an indexed entry nested under another property, e.g. "Order.Items(2)", but not
		// "Items(2)".
		if (uniqueKey.contains(".") && uniqueKey.endsWith(")"))
			return true;
		return false;
	}

	private static void populateManifestCount(Map<String, Boolean> isAddedtoManifestMap, ExtractDetails extractDetails, String uniqueKey, String key)
	{
		// Each unique entry raises the key's count in both target-table maps once per getXML call.
		if (!isAddedtoManifestMap.containsKey(uniqueKey))
			isAddedtoManifestMap.put(uniqueKey, true);

		if (!extractDetails.getTargetTablesListManifestMap().containsKey(key))
		{
			ExtractCommonUtils.initializeInstanceCounts(extractDetails.getTargetTablesListManifestMap(), key);
			ExtractCommonUtils.initializeInstanceCounts(extractDetails.getTargetTablesListManifestMap_WO(), key);
		}

		oLog.debug("The unique key  for this entry : " + uniqueKey);
		oLog.debug("key for the entry is : " + key);

		if (isAddedtoManifestMap.get(uniqueKey))
		{
			ExtractCommonUtils.incrementInstanceCounts(extractDetails.getTargetTablesListManifestMap(), key, extractDetails.isMT(), extractDetails.getObjTenantName());
			ExtractCommonUtils.incrementInstanceCounts(extractDetails.getTargetTablesListManifestMap_WO(), key, extractDetails.isMT(), extractDetails.getObjTenantName());
			isAddedtoManifestMap.put(uniqueKey, false);
			oLog.debug("The Insert count  after incrementation for the key : " + key + ", Count: " + extractDetails.getTargetTablesListManifestMap().get(key));

		}
	}
}
