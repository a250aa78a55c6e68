/*
 * Checks that getErrorMessageInJson escapes the message correctly by parsing the JSON back and
 * comparing its error field with the original text.
 */
package com.lanritec.belvarex.priv.management;

import static org.junit.Assert.assertEquals;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * The error object that a management result gives as JSON.
 */
public class PegaManagementResultBaseTest
{
  @Test
  public void anErrorMessageWithQuotesAndLineBreaksGivesValidJson() throws Exception {
    PegaManagementResultBase<String> result = new PegaManagementResultBase<String>();
    // The message holds double quotes, a newline, a tab and backslashes, each of which needs an
    // escape inside a JSON string.
    String message = "Node \"node-b\" failed:\n\tat C:\\work\\Job.run";
    result.setMessage(message);

    JSONObject error = (JSONObject) new JSONParser().parse(result.getErrorMessageInJson());
    assertEquals(message, error.get("error"));
  }
}
