/*
 * Validates a dotted report property reference such as "Prefix.Page.Link.Prop" and resolves it
 * into a LinkPropertyInfo holding a prefix, class and property name. The process method walks the
 * tokens left to right, keeping its position in a LinkPropContext. Embedded page properties deepen
 * the page path. A token whose gateway class is non-empty and not last, or whose gateway class is
 * null, counts as a link hop: it is recorded in the source page's pyReportLinkPropInfo list and
 * moves the context to the linked class. The result is marked valid only if at least one such hop
 * is reached.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.data.internal.reports.model.LinkPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.PropertyInfo;
import com.lanritec.belvarex.data.internal.reports.utility.RDClipboardUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.Iterator;
import java.util.StringTokenizer;

public class LinkPropertyHandler implements PropertyHandler
{
	private static final String VERSION = ModuleVersion.register("$Id: LinkPropertyHandler.java 163643 2015-11-17 08:20:01Z JaneDeveloper $");
	/**
	 * Thread whose public API supplies the dictionary used for every class and property lookup in
	 * process.
	 */
	private PRThread	thread;
	
	private	LinkPropertyHandler(Context context)
	{
		thread = context.getThread();
	}

	/**
	 * Each call builds a new handler bound to the given context's thread.
	 */
	public static LinkPropertyHandler getInstance(Context context)
	{
		return new LinkPropertyHandler(context);
	}

	@Override
	public PropertyInfo process(String propertyName, ClipboardPage topPage)
	{
		// Starts invalid, so every early return below reports an invalid link property.
		LinkPropertyInfo linkPropertyInfo = new LinkPropertyInfo();
		linkPropertyInfo.setValidLinkProperty(false);
		if (propertyName.equals(""))
		{
			return linkPropertyInfo;
		}
		LinkPropContext lpContext = new LinkPropContext(topPage.getString(".pyClassName"), "", "", "");
		StringTokenizer tokenizer = new StringTokenizer(propertyName, ".");

		// A leading dot means the path starts on the top page itself, so there is no prefix and
		// the class comes from the top page.
		if (propertyName.charAt(0) == '.')
		{
			lpContext.clazz = topPage.getString("pyClassName");
			linkPropertyInfo.setPrefix("");
		}
		else
		{
			String prefix = tokenizer.nextToken();
			lpContext.clazz = RDClipboardUtils.getClassNameForIndexPrefix(prefix, topPage);
			// A prefix that resolves as an index prefix is rejected outright; only join or
			// association prefixes that are not sub-report prefixes may start a link path.
			if (!lpContext.clazz.equals(""))
			{
				return linkPropertyInfo;
			}
			lpContext.clazz = RDClipboardUtils.getClassNameForJoinPrefix(prefix, topPage);
			if (lpContext.clazz.equals(""))
			{
				lpContext.clazz = RDClipboardUtils.getClassNameForAssociationPrefix(prefix, topPage);
			}
			if (lpContext.clazz.equals("") || RDClipboardUtils.isSubReportPrefix(prefix, topPage))
			{
				return linkPropertyInfo;
			}
			linkPropertyInfo.setPrefix(prefix);
			lpContext.prefix = prefix;
		}
		// Class used to look up the next token; it follows embedded pages, while lpContext.clazz
		// stays at the class owning the current prefix.
		String strPrefixClass = lpContext.clazz;

		while (tokenizer.hasMoreTokens())
		{
			String curToken = tokenizer.nextToken();

			int openBraceIndex = curToken.indexOf("(");
			int closeBraceIndex = curToken.indexOf(")");
			// More than one "(" or ")" in a token makes the reference invalid.
			if (openBraceIndex != curToken.lastIndexOf("(") || closeBraceIndex != curToken.lastIndexOf(")"))
			{
				linkPropertyInfo.setValidLinkProperty(false);
				return linkPropertyInfo;
			}
			String propNameWithoutIndex = curToken;
			String index = "";
			boolean bIsValidListIndex = false;
			// For "Orders(2)" this yields the name "Orders", the index "2" and a valid list index;
			// "Orders(abc)" keeps the index "abc" but is not a valid list index.
			if (openBraceIndex != -1 && closeBraceIndex != -1)
			{
				propNameWithoutIndex = curToken.substring(0, openBraceIndex);
				index = curToken.substring(openBraceIndex + 1, closeBraceIndex);
				try
				{
					Integer.parseInt(index);
					bIsValidListIndex = true;
				}
				catch (NumberFormatException e)
				{
				}
			}

			Dictionary dictionary = thread.getPublicAPI().getDictionary();
			String gClass = dictionary.getGatewayClass(strPrefixClass, propNameWithoutIndex);
			// An empty gateway class, or a non-empty one on the last token, means the token is an
			// ordinary property rather than a hop to another class.
			if (gClass != null && (gClass.equals("") || (!gClass.equals("") && !tokenizer.hasMoreTokens())))
			{
				ImmutablePropertyInfo propInfo = dictionary.getImmutablePropertyInfo(strPrefixClass, propNameWithoutIndex);
				if (propInfo == null)
				{
					linkPropertyInfo.setValidLinkProperty(false);
					return linkPropertyInfo;
				}

				if (propInfo.isModePageList() || propInfo.isModePageGroup() || propInfo.isModeStringList()
						|| propInfo.isModeStringGroup())
				{
					// Lists and groups need an index, and lists need an integer index; any failure
					// also adds a message to the top page.
					if (index.equals(""))
					{
						linkPropertyInfo.setValidLinkProperty(false);
						topPage.addMessage("An index value is missing in a linked reference to a pagelist or pagegroup: "
								+ propertyName + ". Please enter an integer value/valid name.");

						return linkPropertyInfo;

					}
					if ((propInfo.isModePageList() || propInfo.isModeStringList()) && (!bIsValidListIndex))
					{
						linkPropertyInfo.setValidLinkProperty(false);
						topPage.addMessage("An index value is invalid in a linked reference to a pagelist: " + propertyName
								+ ". Please enter an integer value/valid name.");
						return linkPropertyInfo;
					}
				}

				if (propInfo.isModePage() || propInfo.isModePageList() || propInfo.isModePageGroup())
				{
					// Descends into the embedded page, so a token "Addr" makes the page prefix
					// ".Addr" and the next token is looked up in the page's class.
					strPrefixClass = propInfo.getEmbeddedPageClass();
					lpContext.pagePrefix = lpContext.pagePrefix + "." + curToken;
					lpContext.pageClass = strPrefixClass;
				}
				else
				{

					// Scalar property: the result names it relative to the current prefix, for
					// example ".Addr.City", or ".City" when no page path was taken.
					linkPropertyInfo.setPrefix(lpContext.prefix);
					linkPropertyInfo.setClassName(lpContext.clazz);
					linkPropertyInfo.setPropertyName("");
					if (!(lpContext.pagePrefix.equals("")))
					{
						if (!(lpContext.pagePrefix.startsWith(".")))
						{
							lpContext.pagePrefix = "." + lpContext.pagePrefix;
						}
						linkPropertyInfo.setPropertyName(lpContext.pagePrefix + "." + curToken);
					}
					else
					{
						if (!(curToken.startsWith(".")))
						{
							linkPropertyInfo.setPropertyName("." + curToken);
						}
					}
				}
				// Ordinary properties do not set the valid flag; only a link hop does.
				continue;
			}

			linkPropertyInfo.setValidLinkProperty(true);
			/*
			 * now check if there is already an entry in pyReportLinkPropInfo for this link ref prop .. if not add the
			 * info to .pySource.pyReportLinkPropInfo(-1)
			 */
			ClipboardProperty linkPropInfo = null;
			boolean bAddLinkStrucutres = true;
			// For a report definition the link list lives under pyUI, and no new entries are
			// written there.
			if (topPage.getString("pxObjClass").equals("Rule-Obj-Report-Definition"))
			{
				bAddLinkStrucutres = false;
				linkPropInfo = topPage.getProperty(".pyUI.pySource.pyReportLinkPropInfo");
			}
			else
			{
				linkPropInfo = topPage.getProperty(".pySource.pyReportLinkPropInfo");
			}
			if (tokenizer.hasMoreTokens())
			{
				// first check if the link info is already a part of link
				// property structs
				boolean bLinkFound = false;
				Iterator it = linkPropInfo.iterator();
				while (it.hasNext())
				{
					ClipboardProperty prop = (ClipboardProperty) it.next();
					ClipboardPage linkPropPage = prop.getPageValue();

					String aClass = linkPropPage.getString(".pyClassName");
					String aPropName = linkPropPage.getString(".pyPropertyName");
					String aPrefix = linkPropPage.getString(".pyPrefix");
					String aPagePrefix = linkPropPage.getString(".pyPagePrefix");

					// Reuses an existing link entry when class, page path, property and prefix all
					// match, taking over its linked prefix.
					if (aClass.equals(lpContext.clazz) && aPagePrefix.equals(lpContext.pagePrefix)
							&& aPropName.equals(curToken) && aPrefix.equals(lpContext.prefix))
					{
						bLinkFound = true;
						lpContext.prefix = linkPropPage.getString(".pyLinkedPrefix");
						break;
					}
				}
				if (!bLinkFound)
				{
					// New linked prefixes are numbered from the list size, so with two existing
					// entries this gives "PLink3".
					String linkedPrefix = "PLink" + (linkPropInfo.size() + 1);
					if (bAddLinkStrucutres)
					{
						// Index -1 appends a new page to the list; a matching pages-and-classes
						// entry maps the linked prefix to the gateway class.
						ClipboardProperty tmpLinkPropInfo = linkPropInfo.getPropertyValue(-1);
						ClipboardPage linkPropPage = tmpLinkPropInfo.getPageValue();
						linkPropPage.putString(".pyClassName", lpContext.clazz);
						linkPropPage.putString(".pyPropertyName", curToken);
						linkPropPage.putString(".pyPrefix", lpContext.prefix);
						linkPropPage.putString(".pyPagePrefix", lpContext.pagePrefix);
						linkPropPage.putString(".pyLinkedClass", gClass);
						linkPropPage.putString(".pyLinkedPrefix", linkedPrefix);
						linkPropPage.putString(".pyPageClass", lpContext.pageClass);
						ClipboardProperty pgsAndClazzPropInfo = topPage.getProperty(".pyPagesAndClasses");
						ClipboardProperty tmpPgsAndClazzPropInfo = pgsAndClazzPropInfo.getPropertyValue(-1);
						ClipboardPage pageAndClassPage = tmpPgsAndClazzPropInfo.getPageValue();
						pageAndClassPage.putString("pyPagesAndClassesClass", gClass);
						pageAndClassPage.putString("pyPagesAndClassesPage", linkedPrefix);
					}

					lpContext.prefix = linkedPrefix;
				}
				// After a hop the following tokens are resolved against the gateway class,
				// starting with an empty page path.
				lpContext.clazz = gClass;
				lpContext.pagePrefix = "";
				lpContext.pageClass = "";
				strPrefixClass = lpContext.clazz;
			}
			else
			{
				// A link property on the last token is named the same way as a scalar property,
				// relative to the current prefix.
				linkPropertyInfo.setPrefix(lpContext.prefix);
				linkPropertyInfo.setClassName(lpContext.clazz);
				linkPropertyInfo.setPropertyName("");

				if (!(lpContext.pagePrefix.equals("")))
				{
					if (!(lpContext.pagePrefix.startsWith(".")))
					{
						lpContext.pagePrefix = "." + lpContext.pagePrefix;
					}
					linkPropertyInfo.setPropertyName(lpContext.pagePrefix + "." + curToken);
				}
				else
				{
					if (!(curToken.startsWith(".")))
					{
						linkPropertyInfo.setPropertyName("." + curToken);
					}
				}
			}
		}
		return linkPropertyInfo;
	}

	
	/**
	 * Position in the reference while walking tokens: owning class, page prefix, page path since
	 * the last hop, and innermost embedded page class.
	 */
	private class LinkPropContext
	{
		String clazz;
		String prefix;
		String pagePrefix;
		String pageClass;
		LinkPropContext(String clazz, String prefix, String pagePrefix, String pageClass)
		{
			this.clazz = clazz;
			this.prefix = prefix;
			this.pagePrefix = pagePrefix;
			this.pageClass = pageClass;
		}

	}
}
