/*
 * First runs ZosProperties.main --validate on the complete file, which must return without
 * throwing. It then writes a copy without the ccsid and wlmudf lines and checks that
 * readPropertiesFromFile followed by getMissingProperties reports exactly those two keys, in that
 * order.
 */
package com.lanritec.belvarex.util.deploy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ZosProperties --validate passes a file with every z/OS setting; the settings a file leaves out
 * are the ones it reports.
 */
public class TestZosProperties {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void reportsTheSettingsLeftOut() throws Exception {
		String complete = "src/test/resources/tools/zos/zos.properties";
		ZosProperties.main(new String[] { "--validate", complete });
		File partial = temp.newFile("zos.properties");
		Files.write(partial.toPath(), Files.readAllLines(Paths.get(complete)).stream()
				.filter(line -> !line.startsWith("ccsid") && !line.startsWith("wlmudf")).collect(Collectors.toList()));
		ZosProperties props = new ZosProperties();
		props.readPropertiesFromFile(partial);
		Assert.assertEquals(Arrays.asList("ccsid", "wlmudf"), props.getMissingProperties());
	}
}
