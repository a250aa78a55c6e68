/*
 * Builds a non-Ajax error page from a message that holds double quotes and checks the page's
 * script sets it as a field value.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The page that posts an error to the top window keeps the error message inside its script
 * string.
 */
public class PRErrorResponseBuilderTest
{
  @Test
  public void errorMessageWithQuotesStaysInsideScriptString() throws Exception
  {
    String page = new PRErrorResponseBuilder().forNonAjaxRequest("Field \"Name\" is required", false, "Operator", false, "/prweb/app", false).toString();

    // The page must hold each inner quote as a backslash followed by the quote, so the message
    // ends only at its own closing quote.
    assertTrue(page, page.contains("hiddenField2.setAttribute(\"value\", \"Field \\\"Name\\\" is required\");"));
  }
}
