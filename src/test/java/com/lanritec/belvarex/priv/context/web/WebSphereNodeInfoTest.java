/*
 * Writes a server index XML file into a temporary profile directory tree and checks
 * WebSphereNodeInfo three ways. It finds the profile's config directory from a log directory path,
 * finds the index beneath it, and reads the default host's port and scheme from the endpoints.
 * Each writeServerIndex call overwrites the same file, so a read sees only the last endpoints
 * written.
 */
package com.lanritec.belvarex.priv.context.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebSphereNodeInfoTest
{
	/**
	 * The rule gives each test a fresh root that is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The given endpoint elements are spliced between the serverEntries tags of an otherwise fixed
	 * document.
	 */
	private File writeServerIndex(String endPoints) throws IOException
	{
		File nodeDir = new File(tmp.getRoot(), "was/profiles/AppSrv01/config/cells/cell1/nodes/node1");
		// The node directories are created first, as FileWriter does not create missing parent
		// directories.
		nodeDir.mkdirs();
		File f = new File(nodeDir, "serverindex.xml");
		FileWriter w = new FileWriter(f);
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<serverindex:ServerIndex xmlns:serverindex=\"http://www.example.com/serverindex.xmi\" hostName=\"host1\">\n"
			+ " <serverEntries serverName=\"server1\">\n" + endPoints + " </serverEntries>\n"
			+ "</serverindex:ServerIndex>\n");
		w.close();
		return f;
	}

	@Test
	public void readsDefaultHostPortAndSchemeFromTheProfileServerIndex() throws IOException
	{
		File index = writeServerIndex(
			"  <specialEndpoints endPointName=\"WC_adminhost\"><endPoint host=\"*\" port=\"9060\"/></specialEndpoints>\n"
			+ "  <specialEndpoints endPointName=\"WC_defaulthost\"><endPoint host=\"*\" port=\"9080\"/></specialEndpoints>\n");
		// The logs directory is never created. The config directory is found from the path alone,
		// through the profile root, which does exist.
		File logs = new File(tmp.getRoot(), "was/profiles/AppSrv01/logs/server1");
		File configDir = WebSphereNodeInfo.getProfileConfigDir(logs);
		assertEquals(new File(tmp.getRoot(), "was/profiles/AppSrv01/config").getAbsoluteFile(), configDir);
		assertEquals(index.getAbsoluteFile(), WebSphereNodeInfo.findServerIndex(configDir).getAbsoluteFile());

		// Only the WC_defaulthost endpoint counts. WC_adminhost's 9060 is ignored even though it
		// comes first.
		Map info = WebSphereNodeInfo.readNodeInfo(index);
		assertEquals("9080", info.get("port"));
		assertEquals("http", info.get("scheme"));
		// A path outside any profile gives null instead of a directory.
		assertNull(WebSphereNodeInfo.getProfileConfigDir(new File(tmp.getRoot(), "elsewhere")));
	}

	@Test
	public void sslEnabledGivesHttpsAndAMissingEndPointGivesNull() throws IOException
	{
		File index = writeServerIndex(
			"  <specialEndpoints endPointName=\"WC_defaulthost\" sslEnabled=\"true\"><endPoint host=\"*\" port=\"9443\"/></specialEndpoints>\n");
		// sslEnabled="true" on the default host endpoint turns the scheme into https.
		Map info = WebSphereNodeInfo.readNodeInfo(index);
		assertEquals("9443", info.get("port"));
		assertEquals("https", info.get("scheme"));

		index = writeServerIndex("  <specialEndpoints endPointName=\"WC_adminhost\"><endPoint host=\"*\" port=\"9060\"/></specialEndpoints>\n");
		// Without a WC_defaulthost endpoint the result is null rather than an empty map.
		assertNull(WebSphereNodeInfo.readNodeInfo(index));
	}
}
