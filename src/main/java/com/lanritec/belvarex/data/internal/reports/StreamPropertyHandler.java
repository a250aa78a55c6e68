package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.data.internal.reports.model.PropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.StreamPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.utility.RDClipboardUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDCommonUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDDatabaseUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.StringTokenizer;

/**
 * This class implements PropertyHandler and it processes unexposed properties
 */
public class StreamPropertyHandler implements PropertyHandler
{

	private static final String VERSION = ModuleVersion.register("$Id: StreamPropertyHandler.java 163643 2015-11-17 08:20:01Z jsmith $");

	// Represents the main clipboard page
	private ClipboardPage primaryPage;

	// Represents the current thread
	private PRThread thread;

	// Represents the context which has all the request info
	private Context context;

	/* Represents the report definition page from the clipboard */
	private ClipboardPage reportDefinitionPage;

	/**
	 * Private constructor of StreamPropertyHandler class
	 * 
	 * @param context
	 *            of type Context
	 */
	private StreamPropertyHandler(Context context)
	{
		this.context = context;
		this.primaryPage = context.getPrimaryPage();
		this.thread = context.getThread();
		this.reportDefinitionPage = primaryPage.getTopLevelPage().getPage("pyReportDefinition");
	}

	/**
	 * Returns the instance of StreamPropertyHandler class
	 * 
	 * @param context
	 *            of type Context
	 * @return instance of StreamPropertyHandler class
	 */
	public static StreamPropertyHandler getInstance(Context context)
	{
		StreamPropertyHandler streamPropertyHandler = new StreamPropertyHandler(context);
		return streamPropertyHandler;
	}

	/**
	 * Processes the unexposed property and returns an instance of
	 * StreamPropertyInfo
	 * 
	 * @param propertyName
	 *            of type String
	 * @param topPage
	 *            of type ClipboardPage
	 * @return instance of StreamPropertyInfo
	 * 
	 * This method assumes that if there are 2 or more references to pagelist
	 * property in the expression separated by (.) then the property mode should
	 * be same for all pagelist properties. Eg, <list>.<pagelist> can be used
	 * only if <list> and <pagelist> both are valuelist/pagelist. Similarly
	 * <grp>.<pagegrp> can be used only if <grp> and <pagegrp> both are valuegrp/
	 * pagegrp Page properties can be used in the latter half of the property
	 * expression, as these will be embedded as BLOB
	 */
	@Override
	public PropertyInfo process(String propertyName, ClipboardPage topPage)
	{
		String strFilter = "";
		String strPrefixClass;
		boolean isMappedToExternalTable = false;
		ImmutablePropertyInfo propInfo = null;
		StreamPropertyInfo unexpPropInfo = new StreamPropertyInfo(false, "", "", "", "", "");

		// Names starting with "@@" or holding no dot are never treated as unexposed properties and
		// return an invalid result at once.
		if (!propertyName.startsWith("@@") && (propertyName.indexOf(".") >= 0))
		{
			StringTokenizer tokenizer = new StringTokenizer(propertyName, ".");
			// This will take care of first token.
			if (propertyName.charAt(0) == '.')
			{
				strPrefixClass = topPage.getString("pyClassName");
				unexpPropInfo.setPrefix("");
			}
			else
			{
				String prefix = tokenizer.nextToken();
				strPrefixClass = RDClipboardUtils.getClassNameForJoinPrefix(prefix, topPage);

				if (strPrefixClass.equals(""))
				{
					strPrefixClass = RDClipboardUtils.getClassNameForAssociationPrefix(prefix, topPage);
				}
				if (strPrefixClass.equals(""))
				{
					// A quoted prefix such as "\"A\"" is looked up as A; the length check keeps a
					// lone quote character from being taken as both ends.
					if ((prefix.length() > 1) && (prefix.startsWith("\"") && prefix.endsWith("\"")))
					{
						// strip outer quotes and do the further operations
						strPrefixClass = RDClipboardUtils
								.getClassNameForLinkPrefix(prefix.substring(1, (prefix.length() - 1)), topPage);
					}
					else
					{
						strPrefixClass = RDClipboardUtils.getClassNameForLinkPrefix(prefix, topPage);
					}
				}
				// Sub-report prefixes are rejected even when a class name was found.
				if (strPrefixClass.equals("") || RDClipboardUtils.isSubReportPrefix(prefix, topPage))
				{
					unexpPropInfo.setValidUnexposedProperty(false);
					return unexpPropInfo;
				}
				unexpPropInfo.setPrefix(prefix);
			}
			try
			{
				// The field name keeps its leading dot, e.g. "P.X.Y" gives ".X.Y", which is the
				// form the column lookup and the result expect.
				String fieldName = propertyName.substring(propertyName.indexOf("."));
				if (RDDatabaseUtils.getColumnForProperty(strPrefixClass, fieldName, context) != null)
				// Its not an unexposed property if a column exists for it.
				{
					unexpPropInfo.setValidUnexposedProperty(false);
					return unexpPropInfo;
				}
				unexpPropInfo.setValidUnexposedProperty(true);
				// This flag is kept until the end, where it only adds a message; it does not make
				// the property invalid.
				isMappedToExternalTable = RDDatabaseUtils.getClassDefinition(strPrefixClass, context)
						.isMappedToExternalTable();
				// Without a BLOB column there is nowhere for an unexposed value to live, unless
				// the class maps to an external table.
				if (!isMappedToExternalTable
						&& !RDDatabaseUtils.getClassDefinition(strPrefixClass, context).getTable().hasStream())
				{
					unexpPropInfo.setValidUnexposedProperty(false);
					topPage.addMessage(
							"Cannot use an unexposed property: " + propertyName + " as there is no BLOB column for the class: "
									+ strPrefixClass);
					return unexpPropInfo;
				}
			}
			catch (DatabaseException de) /*
										 * Any exceptions thrown because of
										 * invalid sub columns / properties
										 * should be ignored to check if
										 * unexposed property is enabled
										 */
			{
				unexpPropInfo.setValidUnexposedProperty(false);
				return unexpPropInfo;
			}
			String isEncrypted = thread.getPublicAPI().getDictionary().getClassInfo(strPrefixClass)
					.fromDefinition("pyEncryptBLOB");
			/*
			 * Encrypted properties cannot be exported or filtered on
			 */
			if (isEncrypted.equalsIgnoreCase("true"))
			{
				unexpPropInfo.setValidUnexposedProperty(false);
				return unexpPropInfo;
			}
			unexpPropInfo.setPropertyName(propertyName.substring(propertyName.indexOf(".")));
			unexpPropInfo.setClassName(strPrefixClass);

			// Once a scalar property is met, any further token makes the whole expression invalid,
			// so a scalar may only be the last segment.
			boolean bFoundScalarProp = false;
			while (tokenizer.hasMoreTokens() && unexpPropInfo.isValidUnexposedProperty())
			{
				int openBraceIndex, closeBraceIndex;
				strFilter = tokenizer.nextToken();
				openBraceIndex = strFilter.indexOf("(");
				closeBraceIndex = strFilter.indexOf(")");
				/*
				 * All properties after this token cannot be embedded in a blob
				 * as this token does not represent a page/pagelist/pagegroup
				 * property
				 */
				if (bFoundScalarProp || (openBraceIndex != strFilter.lastIndexOf("("))
						|| (closeBraceIndex != strFilter.lastIndexOf(")")))
				{
					unexpPropInfo.setValidUnexposedProperty(false);
					return unexpPropInfo;
				}

				ClassInfo classInfo = thread.getPublicAPI().getDictionary().getClassInfo(strPrefixClass);
				if (classInfo == null)
				{
					unexpPropInfo.setValidUnexposedProperty(false);
					return unexpPropInfo;
				}

				String propNameWithoutIndex = strFilter;
				String index = "";
				boolean bIsValidListIndex = false;
				// An index is taken only when both brackets are present; a non-numeric index such
				// as "G(key)" leaves the list flag false but is still kept in the index string.
				if (openBraceIndex != -1 && closeBraceIndex != -1)
				{
					propNameWithoutIndex = strFilter.substring(0, openBraceIndex);
					index = strFilter.substring(openBraceIndex + 1, closeBraceIndex);
					try
					{
						Integer.parseInt(index);
						bIsValidListIndex = true;
					}
					catch (NumberFormatException ne)
					{

					}
				}

				propInfo = classInfo.getImmutablePropertyInfo(propNameWithoutIndex);
				if (propInfo == null)
				{
					unexpPropInfo.setValidUnexposedProperty(false);
					return unexpPropInfo;
				}

				if (propInfo.isModePageList() || propInfo.isModePageGroup() || propInfo.isModeStringList()
						|| propInfo.isModeStringGroup())
				{
					// List and group modes always need a subscript; an empty one fails with a
					// message.
					if (index.equals(""))
					{
						/*
						 * Embedding usage of Value List and Value Group
						 * property is not allowed as these are not embedded.
						 * For better usability, we flag an invalid property
						 * usage.
						 */
						unexpPropInfo.setValidUnexposedProperty(false);
						topPage.addMessage("Subscript missing for pagelist/pagegroup property :" + propertyName);
						return unexpPropInfo;
					}

					/*
					 * Check if an integer subscript is missing from value list
					 * or a page list property. Also allow value list/page list
					 * property containing Index
					 */
					if ((propInfo.isModePageList() || propInfo.isModeStringList())
							&& (bIsValidListIndex == false))
					{
						unexpPropInfo.setValidUnexposedProperty(false);
						topPage.addMessage("Invalid subscript for valuelist/pagelist property :" + propertyName);
						return unexpPropInfo;
					}

					/*
					 * Raise an error if subscript is present for value group or
					 * page group property usage
					 */
					else if ((propInfo.isModePageGroup() || propInfo.isModeStringGroup()) && (bIsValidListIndex == true))
					{
						unexpPropInfo.setValidUnexposedProperty(false);
						topPage.addMessage("Invalid subscript for valuegroup/pagegroup property :" + propertyName);
						throw new PRRuntimeException("Invalid subscript for valuegroup/pagegroup property :" + propertyName);
					}
				}

				// Scalars fix the property type and end the chain; page-type segments move the
				// class on to the embedded page class for the next token.
				if (!propInfo.isModePage() && !propInfo.isModePageList() && !propInfo.isModePageGroup())
				{
					try
					{
						String propType = RDCommonUtils.getPropertyField(strPrefixClass, strFilter,
								"pyStringType", thread);
						unexpPropInfo.setPropertyType(propType);
						bFoundScalarProp = true;
					}

					catch (Exception ex)
					{
						unexpPropInfo.setValidUnexposedProperty(false);
						return unexpPropInfo;
					}
				}
				else
				{
					String prefix = strFilter;
					strPrefixClass = propInfo.getEmbeddedPageClass();
				}
			}
			// propInfo holds the last segment read; the expression is valid only when it ends on a
			// scalar, so ".Page" alone is rejected.
			if (!(propInfo.isModePage() || propInfo.isModePageList() || propInfo.isModePageGroup()))
			{
				if (isMappedToExternalTable)
				{
					topPage.addMessage(
							"Unexposed properties cannot be selected in classes mapped to external tables");
				}
				// Date-time values are typed as a TEXT column.
				if (unexpPropInfo.getPropertyType().equalsIgnoreCase("DateTime")
						|| unexpPropInfo.getPropertyType().equalsIgnoreCase("Date Time"))
				{
					String dbDataType = RDDatabaseUtils.getDBColumnType(topPage.getString(".pyDatabaseType"), "TEXT");
					unexpPropInfo.setColumnType(dbDataType);
				}
				else
				{
					String dbDataType = RDDatabaseUtils.getDBColumnType(topPage.getString(".pyDatabaseType"),
							unexpPropInfo.getPropertyType());
					unexpPropInfo.setColumnType(dbDataType);
				}
				// A failed access check or lookup only adds a message to the primary page; the
				// property is still returned as valid.
				if (reportDefinitionPage.getString(".pyEnableSecurityCheck").equalsIgnoreCase("true"))
				{
					try
					{
						String propToUseForSecurityAPI = RDCommonUtils.propToUseForSecurityAPI(thread.getDictionary()
								.getClassInfo(unexpPropInfo.getClassName()), unexpPropInfo.getPropertyName());
						Boolean haveAccess = ((PegaAPI) (thread.getPublicAPI())).getPropertySecurity().haveAccess(
								unexpPropInfo.getClassName(), propToUseForSecurityAPI,
								thread.getPublicAPI().findPage("pxThread").getString(".pxCurrentAccessGroup"));
						if (!haveAccess)
						{
							primaryPage.addMessage(thread.getPublicAPI().getLocalizedTextForString(
									"pxRequestor.pyMessageLabel",
									"You do not have access to the property [" + unexpPropInfo.getPropertyName()
											+ "] on class [" + unexpPropInfo.getClassName() + "]"));
						}
					}
					catch (DatabaseException dbe)
					{
						primaryPage.addMessage(dbe.getMessage());
					}
				}
				return unexpPropInfo;
			}
			else
			{
				unexpPropInfo.setValidUnexposedProperty(false);
				return unexpPropInfo;
			}
		}
		else
		{
			unexpPropInfo.setValidUnexposedProperty(false);
			return unexpPropInfo;
		}
	}
}
