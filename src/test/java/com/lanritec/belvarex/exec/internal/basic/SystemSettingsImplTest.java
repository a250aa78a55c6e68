/*
 * Checks that a change note for a system settings page removes the matching entry from the
 * settings cache. The cache and a static node flag are set directly, and the flag is reset
 * afterwards.
 */
package com.lanritec.belvarex.exec.internal.basic;

import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

public class SystemSettingsImplTest
{
	/** On a multi-tenant node a changed setting is dropped from the cache that getEngineDynamic fills. */
	@SuppressWarnings("deprecation")
	@Test
	public void noteChangeDropsCachedSettingOnMultiTenantNode() throws Exception
	{
		SystemSettingsImpl settings = new SystemSettingsImpl(mock(Settings.class));
		ConcurrentHashMap<String, SequenceString> cache = new ConcurrentHashMap<>();
		// The key is built from the owner and purpose that the stubbed page returns below.
		String key = StringUtils.concat(1, "Pega-Engine", "some/setting");
		cache.put(key, new SequenceString("old"));
		settings.setSystemSettings(cache);
		// sIsMTNode is static, so setBoolean takes null as its target object.
		Field mtNode = SystemSettingsImpl.class.getDeclaredField("sIsMTNode");
		mtNode.setAccessible(true);
		mtNode.setBoolean(null, true);
		try
		{
			ClipboardPage page = mock(ClipboardPage.class);
			when(page.getClassName()).thenReturn("Data-Admin-System-Settings");
			when(page.getString("pyOwner")).thenReturn("Pega-Engine");
			when(page.getString("pyPurpose")).thenReturn("some/setting");
			settings.noteChange(null, page, false);
			assertFalse(cache.containsKey(key));
		}
		finally
		{
			// The flag is static state and outlives this test, so it is cleared even when the
			// assertion fails.
			mtNode.setBoolean(null, false);
		}
	}
}
