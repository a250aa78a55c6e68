/*
 * Captures System.out around KotlinJsr223RunnerKt.main and restores it in finally. The expected
 * output names both trailing arguments and counts 2, which shows that the script path itself is
 * not among the script's args.
 */
package com.lanritec.belvarex.util.deploy.jsr223;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Test;

/**
 * KotlinJsr223Runner evaluates a Kotlin script with the arguments after it bound as args.
 */
public class TestKotlinJsr223Runner {

	@Test
	public void runsAScriptWithItsArguments() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			KotlinJsr223RunnerKt.main(new String[] { "src/test/resources/tools/kts/greet.kts", "Ada", "Grace" });
		} finally {
			System.setOut(out);
		}
		Assert.assertEquals("Hello, Ada and Grace (2 arguments)", bytes.toString().trim());
	}
}
