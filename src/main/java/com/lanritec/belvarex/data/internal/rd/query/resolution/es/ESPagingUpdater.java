/*
 * Copies the paging state of a resolved ES search onto the results clipboard page. Paged reports
 * get index, size, total-count flag, page count and, on request, the total; unpaged reports get
 * start index and row count, and their paging properties are removed. When paging info exists,
 * pxMore is also set, and pxResultCount is written in every case.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.rd.model.PagingInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;

public class ESPagingUpdater {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  void updatePaging(ReportContent content, PegaSearcherRequest resolved, ClipboardPage resultsPage) {
    PagingInfo pagingInfo = content.getPagingInfo();
    if (pagingInfo != null) {
      if (pagingInfo.isEnabled()) {
        resultsPage.putString("pyPageIndex", String.valueOf(content.getPagingInfo().getIndex()));
        resultsPage.putString("pyPageSize", String.valueOf(pagingInfo.getSize()));
        resultsPage.putString("pyReturnTotalResultCount", pagingInfo.isReturnTotalCount() ? "true" : "false");
        resultsPage.putString("pxPageCount", String.valueOf(getPageCount(pagingInfo, resolved)));
        if (pagingInfo.isReturnTotalCount()) {
          resultsPage.putString("pxTotalResultCount", String.valueOf(resolved.getTotalResultCount()));
        }
      } else {
        resultsPage.putString("pyStartIndex", String.valueOf(content.getBasicInfo().getStartIndex()));
        resultsPage.putString("pyRowCount", String.valueOf(content.getBasicInfo().getRowCount()));
        resultsPage.putString("pxPageCount", "0");
        resultsPage.getProperty("pyPageIndex").removeFromClipboard();
        resultsPage.getProperty("pyPageSize").removeFromClipboard();
        resultsPage.getProperty("pyReturnTotalResultCount").removeFromClipboard();
      }
      resultsPage.putString("pxMore", areMoreResults(pagingInfo, resolved) ? "true" : "false");
    }
    resultsPage.putString("pxResultCount", String.valueOf(resolved.getResultCount()));
  }

  private boolean areMoreResults(PagingInfo pagingInfo, PegaSearcherRequest content) {
    // Pages are numbered from one. Index 3, size 20 and 20 returned rows cover 60 rows, so a total
    // of 65 gives true and a total of 60 gives false.
    return content.getTotalResultCount() > (pagingInfo.getIndex() - 1) * pagingInfo.getSize()
        + content.getResultCount();
  }

  private int getPageCount(PagingInfo pagingInfo, PegaSearcherRequest content) {
    // A zero size yields zero pages instead of dividing by zero. Otherwise the count rounds up, so
    // 65 results at size 20 give 4 pages.
    return pagingInfo.getSize() == 0 ? 0
        : (int) Math.ceil(((double) content.getTotalResultCount()) / pagingInfo.getSize());
  }

}
