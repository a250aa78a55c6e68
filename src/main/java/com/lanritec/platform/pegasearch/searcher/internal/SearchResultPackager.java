/*
 * Turns a list of search hits into clipboard pages appended to the results page's .pxResults list,
 * one page per hit, in list order. The portal type of the search content picks the class of every
 * created page. Each returned field with a non-null value is copied onto the page. The hit's
 * pzInsKey is also exposed as pxInsHandle.
 */
package com.lanritec.platform.pegasearch.searcher.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.pegasearch.indexer.internal.AbstractDocument;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.PortalType;
import com.lanritec.platform.search.searcher.SearchResult;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Puts search results on the results page: one entry of .pxResults per hit, holding the hit's
 * returned fields, of the same result class as the "more" entry of the portal (work results in
 * the user portal, find results elsewhere).
 */
public class SearchResultPackager {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String PX_RESULTS = ".pxResults";

  public void packageResults(List<SearchResult> results, PegaSearchContent searchContent, ClipboardPage resultsPage,
                             PRThread thread) {
    // Only PortalType.USER yields the work results class; DEVELOPER, and a null portal type too,
    // yield Data-Find-Results.
    String resultClass = searchContent.getPortalType() == PortalType.USER ? "Pega-Search-Work-Results" : "Data-Find-Results";
    for (SearchResult result : results) {
      ClipboardPage entry = thread.createPage(resultClass, null);
      StringMap fields = result.getResults();
      // The field map is walked by its key set and each value is read as a string, so a field
      // whose getString returns null is skipped below.
      Iterator<?> names = fields.keySet().iterator();
      while (names.hasNext()) {
        String name = (String) names.next();
        String value = fields.getString(name);
        // The hit's score is no property; a custom search property's stored copy comes back under
        // the model prefix and goes on the entry under the property's own name.
        if (value != null && !SearchResult.INDEX_NAME.equals(name) && !SearchConstants.SCORE_FIELD.equals(name)) {
          // removeStart only strips a leading MODEL_PREFIX: a name made of MODEL_PREFIX followed
          // by X is stored as X, and any other name is stored unchanged.
          entry.putString(StringUtils.removeStart(name, AbstractDocument.MODEL_PREFIX), value);
        }
      }
      // pzInsKey is copied a second time under pxInsHandle; a hit without pzInsKey gets no handle
      // but is still added.
      String key = fields.getString("pzInsKey");
      if (key != null) {
        entry.putString("pxInsHandle", key);
      }
      // The entry is appended only after all its fields are set, so results keep the order of the
      // input list; an empty list adds nothing.
      resultsPage.getProperty(PX_RESULTS).add(entry);
    }
  }
}
