package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import static org.junit.Assert.assertEquals;

import java.util.AbstractMap;

import org.junit.Test;

public class DecryptionHandlerTest {

	@Test
	public void theKeystorePrefixNamesTheKmsAndPlainTextPassesThrough() {
		DecryptionHandler handler = DecryptionHandler.getInstance();
		assertEquals(new AbstractMap.SimpleEntry<String, Boolean>("AZURE", true), handler.isValidKeyStore("\t{ak}AAAAAQ=="));
		assertEquals(new AbstractMap.SimpleEntry<String, Boolean>("", false), handler.isValidKeyStore("\t{pd}AAAAAQ=="));
		assertEquals("not encrypted", handler.decrypt("not encrypted"));
		assertEquals("not encrypted", handler.decryptSystemData("not encrypted"));
	}
}
