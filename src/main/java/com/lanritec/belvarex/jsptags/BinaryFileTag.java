package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * Writes a versioned path for a binary file rule in place of the tag; it has no body.
 */
public class BinaryFileTag extends PegaTagSupport
{
	private static final String VERSION = ModuleVersion.register("$Id: BinaryFileTag.java 128896 2015-03-20 18:36:03Z SamCarter $");

	private static final long serialVersionUID = 160507011920001L;

	/**
	 * Used for logging.
	 */
	private static final LogHelper oLog = new LogHelper(BinaryFileTag.class);

	/** 
	 * Instance variable representing the name of the file defined in the jsp
	 * tag.
	 */
	private String mName;

	/** 
	 * Instance variable representing the name of the application that contains the file. This attribute is optional.
	 */
	private String mApp;
	/**
	 * When false, the file name is lower-cased before lookup, so the checksum lookup and output
	 * path use the lower-case form.
	 */
	private boolean mKeepCase = false;

	/**
	 * @return the app
	 */
	public String getApp()
	{
		return mApp;
	}

	/**
	 * Method setApp()
	 * @param aApp
	 *            the app to set
	 */
	public void setApp(String aApp)
	{
		this.mApp = aApp;
	}

	/**
	 * Default constructor.
	 */
	public BinaryFileTag()
	{
		super();
	}

	/**
	 * Sets the string that identifies the file that is refered to by the
	 * jsp tag.
	 *
	 * @param aName is the string that identifies the file
	 */
	public void setName(String aName)
	{
		mName = aName;
	}

	/**
	 * Gets the string that identifies the file that is refered to by the
	 * jsp tag.
	 *
	 * @return the string that identifies the file
	 */
	public String getName()
	{
		return mName;
	}

	public boolean getKeepCase()
	{
		return mKeepCase;
	}

	public void setKeepCase(boolean aKeepCase)
	{
		mKeepCase = aKeepCase;
	}

	/**
	 * clean for reuse when in a pool.  
	 */
	@Override
	public void cleanForReuse()
	{
		// All three attributes are reset, including mKeepCase, so a pooled tag does not carry a
		// previous page's settings into its next use.
		mName = null;
		mApp = null;
		mKeepCase = false;
	}

	/**
	 * Generates the HTML that identifies the file to insert at the location
	 * at which the jsp tag occurs.
	 *
	 * @return BodyTag.SKIP name because the pega_file tag does not have a body
	 */
	public int doStartTag() throws JspException
	{
		// A null or empty name writes nothing and skips the body.
		if (mName != null && mName.length() > 0)
		{
			String prop;
			//Resolve reserved string names if necessary
			byte stringType = getStreamTools().isReservedStringRef(mName);
			// A value of -1 means the name is a literal; any other value is a reserved string
			// reference that must be resolved first.
			if (stringType != -1)
			{
				prop = getStreamTools().getStringValue(mName, getToolsAPI(), stringType);
				if (prop == null || prop.length() == 0)
				{
					String errorMessage = "Failed to read file name (referenced as reserved string): " + mName;
					if (oLog.isWarnEnabled())
					{
						oLog.warn(errorMessage);
					}

					// An unresolvable reference is only logged; nothing is written to the page.
					return SKIP_BODY;
				}
				// reset file name
				mName = prop;
			}

			// This local shadows the field, so a resolved application name is used for this call
			// only and the attribute value is left unchanged.
			String mApp = this.getApp();
			if (mApp != null && mApp.length() > 0)
			{
				//Resolve reserved string names if necessary
				byte stringType1 = getStreamTools().isReservedStringRef(mApp);
				if (stringType1 != -1)
				{
					prop = getStreamTools().getStringValue(mApp, getToolsAPI(), stringType1);
					if (prop == null || prop.length() == 0)
					{
						String errorMessage = "Failed to read application name (referenced as reserved string): " + mApp;
						if (oLog.isWarnEnabled())
						{
							oLog.warn(errorMessage);
						}

						return SKIP_BODY;
					}
					// reset application name
					mApp = prop;
				}
			}

			//Check for invalid "/" or "\"
			if ((mName.indexOf('/') > -1) || (mName.indexOf('\\') > -1))
			{
				String errorMessage = "binaryfile tag: Invalid character \"/\" or \"\\\" used in file name \"" + mName
						+ "\"";
				if (oLog.isWarnEnabled())
				{
					oLog.warn(errorMessage);
				}
			
				try
				{
					pageContext.getOut().write(errorMessage);
				}
				catch (IOException io)
				{
					throw new JspTagException("Exception caught while binary file request to the buffer "
							+ io.getMessage());
				}

				//Log error and display
				return SKIP_BODY;
			}

			// Lower-casing happens after the path separator check and before the checksum lookup,
			// so the lookup and the output use the same name.
			if (!mKeepCase)
			{
				mName = StringUtils.toLowerCase(null, mName);
			}

			String sChecksum =
					PREngineProvider
							.getExec()
							.getConclusionCache()
							.getRuleFileChecksum("Rule-File-Binary", mName, mApp,
									((IAuthorization) getThread().getAuthorization()).getRuleSets(), false);

			String sFullPath = null;

			StringBuilder sbFullPath = StringBuilderFactory.acquire(512);
			// When no checksum is found, the failure message itself is written to the page in
			// place of a path.
			if (sChecksum == null)
			{
				sbFullPath.append("Failed to resolve rule file ").append("Rule-File-Binary").append('.').append(mApp)
						.append('.').append(mName);
				sFullPath = StringBuilderFactory.exchangeForString(sbFullPath);
				if (oLog.isWarnEnabled())
				{
					oLog.warn(sFullPath);
				}
			}
			else
			{
				// name is ruleName.extension
				// Need to return app/ruleName_checksum.extension!!.extension
				int nFileSep = mName.lastIndexOf('.');

				// Assumes the name holds a dot; for example "logo.png" with checksum "abc" and app
				// "App" gives "App/logo_abc.png!!.png".
				String sFileName = mName.substring(0, nFileSep);
				String sFileExtension = mName.substring(nFileSep + 1);
				sbFullPath.append(mApp).append("/").append(sFileName).append("_").append(sChecksum)
						.append(".").append(sFileExtension).append("!!.").append(sFileExtension);

				sFullPath = StringBuilderFactory.exchangeForString(sbFullPath);
			}

			try
			{
				pageContext.getOut().write(sFullPath);
			}
			catch (IOException io)
			{
				throw new JspTagException("Exception caught while binary file request to the buffer " + io.getMessage());
			}
		}
		return SKIP_BODY;
	}

	/**
	* Method doEndTag
	*
	* @return int
	* @exception JspException
	*/
	public int doEndTag() throws JspException
	{
		return EVAL_PAGE;
	}

}
