/*
 * "admin" is both the user and the password, and only the value after -P becomes *****.
 */
package com.lanritec.belvarex.util.anttasks;

import org.junit.Assert;
import org.junit.Test;

/**
 * EchoArgLine masks the value of the password argument of a command line.
 */
public class EchoArgLineTest {

	@Test
	public void masksPasswordThatAlsoAppearsEarlierInTheLine() {
		Assert.assertEquals("-U admin -P *****", EchoArgLine.cleanString("-U admin -P admin"));
	}
}
