package com.lanritec.platform.presence.query;

import static org.junit.Assert.assertEquals;

import com.lanritec.belvarex.priv.presence.PresenceRuntimeException;

import java.util.Arrays;

import org.junit.Test;

public class PresenceQueryTokenizerTest {

	@Test
	public void parenthesesSplitWithoutBlanksAndIdentifiersAreVariables() {
		assertEquals(Arrays.asList("A", "and", "(", "B", "OR", "C", ")"), PresenceQueryTokenizer.tokenizeExpression("A and(B OR C)"));
		PresenceQueryValidator validator = PresenceQueryValidator.getInstance();
		assertEquals(PresenceQueryValidator.Token.VAR, validator.classifyToken("B"));
		assertEquals(PresenceQueryValidator.Token.AND, validator.classifyToken("and"));
		assertEquals(PresenceQueryValidator.Token.OPEN_PARENTHESIS, validator.classifyToken("("));
	}

	@Test(expected = PresenceRuntimeException.class)
	public void otherCharactersAreRejected() {
		PresenceQueryTokenizer.tokenizeExpression("A; DROP B");
	}
}
