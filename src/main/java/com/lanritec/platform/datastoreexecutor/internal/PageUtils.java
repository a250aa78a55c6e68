/*
 * Rebuilds clipboard pages from archived CSV rows and wraps the session and thread calls that the
 * opener needs. getPage picks one of two row formats. When the property-map column is blank,
 * column 3 is read as hex text: its first two characters are dropped, each later pair becomes one
 * byte, and the platform adopts those bytes as a page. Otherwise column 4 is split into name=value
 * pairs. Each column name is mapped to its defined property, and each non-empty value is converted
 * to the class's standard format before it is put on a new page.
 */
package com.lanritec.platform.datastoreexecutor.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;

public class PageUtils {

  public static final LogHelper oLog = new LogHelper("datastoreexecutor.opener.PageUtils");
  private static final String VERSION = ModuleVersion.register("$Id:PageUtils.java$");

  private PRSessionProviderForModules sessionProviderForModules;
  private PRDataProviderForModules dataProvider;

  @Inject
  public PageUtils(PRSessionProviderForModules sessionProviderForModules, PRDataProviderForModules dataProvider) {
    this.sessionProviderForModules = sessionProviderForModules;
    this.dataProvider = dataProvider;
  }

  public ClipboardPage acquirePage() {
    return ClipboardPageFactory.acquire();
  }

  public ClipboardPage createPage(String aClassName, String aPageName) {
    return sessionProviderForModules.createPage(aClassName, aPageName);
  }

  public String sendFile(ClipboardPage aInstancePage) {

    // Streams the page's pyAttachStream content under the name held in pxAttachName; a non-blank
    // return is treated by callers as a failure status.
    return sessionProviderForModules.sendFile(aInstancePage, "pyAttachStream", true,
            "pxAttachName", null, false, null, true);
  }

  public ParameterPage ctorParameterPage() {
    return sessionProviderForModules.ctorParameterPage();
  }

  public PRThread getThread() {
    return ThreadContainer.get();
  }


  public void createSearchResultPage() {
    PRThread thread = getThread();

    // Any existing pySearchResults page is removed first, so the new list page replaces it instead
    // of sitting beside it.
    ClipboardPage searchResults = thread.getPublicAPI().findPage("pySearchResults");
    if (searchResults != null) {
      thread.removePage(searchResults);
    }
    thread.createPage("Code-Pega-List", "pySearchResults");
  }

  public ClipboardPage getPage(String[] columns)
      throws InvalidStreamError {

    // Expects at least five columns; a blank column 4 means the row's data is in the blob column
    // instead.
    if (hasBlob(columns)) {
      return constructPageFromBlob(StringUtils.unquote(columns[3]));
    }
    return constructPageFromMap(StringUtils.unquote(columns[4]),
        StringUtils.unquote(columns[1]));
  }

  private boolean hasBlob(String[] content) {
    return StringUtils.isBlank(content[4]);
  }

  private ClipboardPage constructPageFromBlob(String content)
      throws InvalidStreamError {

    // Drops the first two characters before decoding; content shorter than two characters makes
    // substring throw.
    String blobContent = content.substring(2);
    return acquireAndAdoptPage(getNumericByteStream(blobContent, blobContent.length()));
  }

  ClipboardPage acquireAndAdoptPage(byte[] aNuemericStream) throws InvalidStreamError {
    return ClipboardPageFactory.acquireAndAdopt(aNuemericStream);
  }

  private byte[] getNumericByteStream(String blobContent, int size) {

    // Gives one byte per two hex characters. With an odd length the last character is ignored,
    // since size / 2 rounds down.
    byte[] byteStream = new byte[size / 2];
    int currentLocationInByteStream = 0;
    // The bound size - 2 keeps every step within a full pair. For "0aff", size is 4: index 0 gives
    // 10, index 2 gives 255, which byteValue stores as -1.
    for (int index = 0; index <= size - 2; index += 2) {
      String hexValue = blobContent.substring(index, index + 2);
      Integer numericValue = Integer.parseInt(hexValue, 16);
      byteStream[currentLocationInByteStream++] = numericValue.byteValue();
    }
    return byteStream;
  }

  private ClipboardPage constructPageFromMap(String content, String className) {

    String classNameForConclusion = className;
    // Every class starting with History- is reduced to that prefix, so property lookup and
    // formatting use it for all history classes.
    if(className.startsWith("History-")) {
      classNameForConclusion = "History-";
    }

    // Pairs are separated by the literal "&&&&@@@@"; a column name such as "a" with value "b=c"
    // becomes property a holding "b=c".
    String columnToValues[] = content.split("&&&&@@@@");
    ClipboardPage instancePage = acquirePage();
    for (int index = 0; index < columnToValues.length; index++) {

      // Each pair is split at its first "="; entries without one are skipped.
      String values[] = columnToValues[index].split("=", 2);
      if (values.length == 2) {

        String propertyName = getPropertyName(classNameForConclusion, values[0]);
        // An empty value is kept as it is; a date-time format cannot read it.
        String formatedValue = values[1].isEmpty() ? values[1] : getFormatedValue(classNameForConclusion, propertyName, values[1]);
        instancePage.putString(propertyName, formatedValue);
      }
    }
    return instancePage;
  }

  private String getPropertyName(String className, String columnName) {

    // Falls back to the raw column name when the class defines no property for that column.
    String propertyName = dataProvider.getDefinedPropertyName(className, columnName);
    if (StringUtils.isBlank(propertyName)) {
      propertyName = columnName;
    }
    return propertyName;
  }

  private String getFormatedValue(String className, String propertyName, String value) {
    return dataProvider.convertToPRPCStandardFormat(className, propertyName, value);
  }
}
