/*
 * Tests of how RequestParameters checks its constructor arguments and then exposes what it holds.
 * The first three tests expect an IllegalArgumentException with a specific message. The other two
 * check the system name, plain and prefixed property lookups, the subset of properties under a
 * prefix, and the toString format.
 */
package com.lanritec.belvarex.serviceclient;

import java.util.Properties;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class TestRequestParameters 
{
	public static final String COPYRIGHT = "Copyright (c) 2015 Pegasystems Inc.";
	public static final String VERSION = "$Id: TestRequestParameters.java 180614 2016-03-08 18:21:14Z jsmith $";

	
	/**
	 * Each failure test arms this rule before the constructor call. The rule then passes only if
	 * an exception of the given class is thrown and its message contains the given text.
	 */
	@Rule
	public ExpectedException exception = ExpectedException.none();
	
	@Test
	public void testNull_allProps() 
	{
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("Properties cannot be null");
		// Both arguments are null, yet the properties message is expected, so the properties check
		// has to run before the system-name check.
		new RequestParameters(null,null);
	}
	
	@Test
	public void testNull_SystemName()
	{
		Properties prop = new Properties();
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("System Name cannot be null or of zero length");
		new RequestParameters(prop,null);
	}
	
	@Test
	public void testNull_SystemName_ZeroLength()
	{
		Properties prop = new Properties();
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("System Name cannot be null or of zero length");
		// An empty system name must be rejected with the same message as a null one.
		new RequestParameters(prop,"");
	}
	
	@Test
	public void testGetMethods()
	{
		Properties prop = new Properties();
		
		prop.put("test", "test");
		prop.put("index.test", "test");
		
		RequestParameters rp = new RequestParameters(prop,"dummy");
		
		Assert.assertEquals("dummy",rp.getSystemName());
		Assert.assertEquals("test",rp.getValue("test"));
		Assert.assertEquals("test",rp.getValue("index.test"));
		// Under the prefix "index" the returned map holds the key "test", so the "index." part is
		// stripped, while getValue still needs the full key.
		Assert.assertEquals("test", rp.getPropertiesWithIndex("index").get("test"));
		// An unknown prefix must give an empty map, not null, and getValue on a missing key must
		// give null.
		Assert.assertEquals(0, rp.getPropertiesWithIndex("index1").size());
		Assert.assertNull(rp.getValue("index1.test"));
		
	}
	
	@Test
	public void testToString()
	{
		Properties prop = new Properties();
		prop.put("one","two");
		prop.put("three","four");
		
		RequestParameters rp = new RequestParameters(prop,"dummy");
		String parameterOutput = rp.toString();
		
		// Properties is a hash table, so its entry order is not fixed; the regex allows any text
		// inside the braces and the pairs are checked one at a time with contains.
		Assert.assertTrue(parameterOutput.matches("^System Name = dummy Parameters = \\{.*\\}$"));
		Assert.assertTrue(parameterOutput.contains("one=two"));
		Assert.assertTrue(parameterOutput.contains("three=four"));
	}
}
