package com.lanritec.belvarex.data.external.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ExtractUtilsTest {

	@Test
	public void statusPagesTellWhichDirectoryCannotBeWritten() throws Exception {
		File dir = Files.createTempDirectory("bix").toFile();
		ClipboardPage rule = mock(ClipboardPage.class);
		when(rule.getString("pyOutputDirectory")).thenReturn(dir.getPath());
		when(rule.getString("pySchemaDirectory")).thenReturn(new File(dir, "missing").getPath());
		ClipboardPage output = mock(ClipboardPage.class);
		ClipboardPage schema = mock(ClipboardPage.class);

		assertFalse(ExtractUtils.getInstance().validateBIXDirectories(rule, output, schema, null, false, true));
		verify(output).putString("pyStatusValue", "Success");
		verify(schema).putString("pyStatusValue", "Fail");
		dir.delete();
	}

	@Test
	public void withoutValidationTheRulePropertyGetsTheMessage() {
		ClipboardPage rule = mock(ClipboardPage.class);
		ClipboardProperty output = mock(ClipboardProperty.class);
		when(rule.getString("pyOutputDirectory")).thenReturn("/nonexistent/bix/out");
		when(rule.getProperty("pyOutputDirectory")).thenReturn(output);

		assertFalse(ExtractUtils.getInstance().validateBIXDirectories(rule, null, null, null, false, false));
		verify(output).addMessage("No Directory/Folder is existing at the location OR user doesn't have required permissions to read/write to the directory: /nonexistent/bix/out");
		assertTrue(ExtractUtils.getInstance().validateBIXDirectories(mock(ClipboardPage.class), null, null, null, false, false));
	}
}
