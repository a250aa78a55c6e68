/*
 * Finds the port and scheme on which the local application server serves its default host, by
 * reading the server index file of its profile. getNodeInfo takes the start directory from system
 * properties, getProfileConfigDir climbs from it to the profile's config directory,
 * findServerIndex searches that tree depth first for the index file, and readNodeInfo parses the
 * file into a port and scheme map. Each step returns null when it finds nothing, and any null ends
 * the chain with a null result.
 */
package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads node details on WebSphere from the server index of the profile the server runs in:
 * <code>profiles/&lt;profile&gt;/config/.../serverindex.xml</code>, whose "WC_defaulthost" end
 * point gives the port.
 */
public class WebSphereNodeInfo implements AppServerNodeInfo
{
	public static final String VERSION = ModuleVersion.register("$Id: WebSphereNodeInfo.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

	private static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc."; //$NON-NLS-1$

	public static final LogHelper oLog = new LogHelper(WebSphereNodeInfo.class);

	/**
	 * Get the port and scheme of the default host's web container end point
	 * @param serverInfo not used
	 * @return Map with "port" and "scheme", or null when no server index gives them
	 */
	@Override
	public Map getNodeInfo(String serverInfo)
	{
		// The server runs in its profile directory; user.install.root names it where it is set
		String profilePath = System.getProperty("user.install.root", System.getProperty("user.dir")); //$NON-NLS-1$ //$NON-NLS-2$
		// A path outside any profile gives a null directory, and the search below is skipped.
		File configDir = getProfileConfigDir(new File(profilePath));
		File serverIndex = configDir == null ? null : findServerIndex(configDir);
		if (serverIndex == null)
		{
			oLog.warn("Exception in getting the NodeUrl, no " + AppServerNodeInfoConstants.FILE_FILTER + " found for profile " + profilePath); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		return readNodeInfo(serverIndex);
	}

	/**
	 * The config directory of the profile that holds aPath: the directory below "profiles" on the
	 * way up from aPath, plus "config"; null when aPath lies in no profile.
	 */
	static File getProfileConfigDir(File aPath)
	{
		// The absolute form lets getParentFile climb above a relative start; the loop stops at the
		// root, whose parent is null. For .../M/P/bin, where M's name equals
		// WEBSPHERE_CONFIGMATCHER, the result is .../M/P/config.
		for (File dir = aPath.getAbsoluteFile(); dir != null && dir.getParentFile() != null; dir = dir.getParentFile())
		{
			if (AppServerNodeInfoConstants.WEBSPHERE_CONFIGMATCHER.equals(dir.getParentFile().getName()))
			{
				return new File(dir, "config"); //$NON-NLS-1$
			}
		}
		return null;
	}

	/**
	 * The first serverindex.xml found under aDir, depth first; null when there is none.
	 */
	static File findServerIndex(File aDir)
	{
		File[] entries = aDir.listFiles(new FileFilter() {
			public boolean accept(File aFile)
			{
				// Directories are kept so the search can descend into them; among plain files only
				// the index file passes.
				return aFile.isDirectory() || AppServerNodeInfoConstants.FILE_FILTER.equals(aFile.getName());
			}
		});
		// listFiles gives null when aDir is not a readable directory.
		if (entries == null)
		{
			return null;
		}
		for (int i = 0; i < entries.length; i++)
		{
			// listFiles returns entries in no set order, so when there are several index files,
			// which one wins depends on the file system.
			File found = entries[i].isDirectory() ? findServerIndex(entries[i]) : entries[i];
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * Reads the port of the first end point named "WC_defaulthost"; the scheme is https when that
	 * end point or its endPoint element has sslEnabled="true", else http. Null when the file has no
	 * such end point or cannot be read.
	 */
	static Map readNodeInfo(File aServerIndex)
	{
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(aServerIndex).getDocumentElement();
			// Every descendant element in document order, so end points are found at any depth and
			// the first match wins.
			NodeList endPoints = root.getElementsByTagName("*"); //$NON-NLS-1$
			for (int i = 0; i < endPoints.getLength(); i++)
			{
				Element named = (Element) endPoints.item(i);
				// getAttribute gives an empty string when the attribute is absent, so elements
				// without it fail this test without a null check.
				if (!AppServerNodeInfoConstants.WEBSPHERE_PORTATTRIBUTENAME.equals(named.getAttribute(AppServerNodeInfoConstants.WEBSPHERE_PORTATTPARENTNODE)))
				{
					continue;
				}
				NodeList addresses = named.getElementsByTagName(AppServerNodeInfoConstants.WEBSPHERE_PORTATTRIBUTENODE);
				if (addresses.getLength() == 0)
				{
					continue;
				}
				Element address = (Element) addresses.item(0);
				String port = address.getAttribute(AppServerNodeInfoConstants.PORTATTRIBUTE);
				// An address without a port is passed over, and the search goes on with the next
				// named element.
				if (port.length() == 0)
				{
					continue;
				}
				boolean ssl = "true".equalsIgnoreCase(named.getAttribute(AppServerNodeInfoConstants.WEBSPHERE_SCHEMEATTRIBUTE)) //$NON-NLS-1$
					|| "true".equalsIgnoreCase(address.getAttribute(AppServerNodeInfoConstants.WEBSPHERE_SCHEMEATTRIBUTE)); //$NON-NLS-1$
				Map nodeInfo = new HashMap();
				nodeInfo.put(AppServerNodeInfoConstants.PORTATTRIBUTE, port);
				nodeInfo.put(AppServerNodeInfoConstants.SCHEME, ssl ? "https" : AppServerNodeInfoConstants.DEFAULT_SCHEME); //$NON-NLS-1$
				return nodeInfo;
			}
			oLog.warn("Exception in getting the NodeUrl, no " + AppServerNodeInfoConstants.WEBSPHERE_PORTATTRIBUTENAME + " end point in " + aServerIndex); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		catch (Exception e)
		{
			oLog.warn("Exception in reading the nodeinfo from " + aServerIndex, e); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Returns the major GC count as for any other server: known only for the collectors of the
	 * VM vendors GenericNodeInfo knows, else null.
	 */
	@Override
	public String getMajorGCCount()
	{
		return new GenericNodeInfo().getMajorGCCount();
	}
}
