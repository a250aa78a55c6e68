/*
 * Runs the harness and survey question helpers of the component usage crawler on mocked rule
 * pages. Each helper is initialised with mocked collaborators and a fresh model globals map that a
 * crawl may write into.
 */
package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.TraversalReport;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The component usage crawler's helpers, on rule pages as the database gives them.
 */
public class CrawlerHelpersTest
{
  @Test
  public void aHarnessWithTheDefaultTemplateSettingLeavesNoTemplateFlagForLaterCrawls() {
    HelperFactory factory = mock(HelperFactory.class);
    // Any request for the section helper gets a mock rather than null.
    when(factory.getHelper("SectionHelper")).thenReturn(mock(IDiscoveryHelper.class));
    Map<String, Object> modelGlobals = new HashMap<String, Object>();
    HarnessHelper helper = new HarnessHelper();
    helper.initialise(factory, mock(ComponentStore.class), new ArrayList<String>(), mock(TraversalReport.class), modelGlobals);
    ClipboardPage harness = mock(ClipboardPage.class);
    // The harness page is its own top-level page.
    when(harness.getTopLevelPage()).thenReturn(harness);
    when(harness.getStringIfPresent("pyEnableTemplate")).thenReturn("default");

    helper.crawlPage(harness, "MyCo-Work");

    // The default template setting must not put the template flag into the shared globals, where
    // later crawls would read it.
    assertFalse(modelGlobals.containsKey("harnesstemplateenabled"));
  }

  @Test
  public void aQuestionWithoutLayoutOrAnswerModeIsCrawled() {
    SurveyQuestionHelper helper = new SurveyQuestionHelper();
    helper.initialise(mock(HelperFactory.class), mock(ComponentStore.class), new ArrayList<String>(), mock(TraversalReport.class), new HashMap<String, Object>());

    // An unstubbed mock page answers null to every property read, so the test passes when crawling
    // such a page throws nothing.
    helper.crawlPage(mock(ClipboardPage.class), "MyCo-Work");
  }
}
