/*
 * Reads clipboard pages and parameters through a PublicAPI obtained from a supplier on every call.
 * With the default constructor, that supplier reads the API from the current thread's container,
 * so results depend on the calling thread. Page and parameter-value lookups delegate directly.
 * Default values are found by scanning the primary page's parameter list.
 */
package com.lanritec.platform.pegasearch.searcher.internal.facade;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * A helper class that provides easy access to clipboard page properties of the public API thread container.
 */
public class PublicToolsFacadeImpl implements PublicToolsFacade {

  private static final String VERSION = ModuleVersion.register("$Id: $");

  private final Supplier<PublicAPI> publicToolsSupplier;


  @Inject
  public PublicToolsFacadeImpl() {
    // The container is resolved each time the supplier runs, not captured here, so one instance
    // can serve different threads.
    this(() -> ThreadContainer.get().getPublicAPI());
  }

  @VisibleForTesting
  public PublicToolsFacadeImpl(Supplier<PublicAPI> publicToolsSupplier) {
    // A null supplier fails here at construction rather than at the first lookup.
    this.publicToolsSupplier = Objects.requireNonNull(publicToolsSupplier);
  }

  //----------------------------------------------API implementation----------------------------------------------------------------

  @Override
  public ClipboardPage findPage(String pageReference) {
    return getTools().findPage(pageReference);
  }

  @Override
  public String findParameterValue(String parameterKey) {
    return getTools().getParamValue(parameterKey);
  }

  @Override
  public String findParameterDefaultValue(String parameterKey) {
    // Defaults are read from the primary page's .pyParameters list, not through getParamValue.
    ClipboardProperty parameters = getTools().getPrimaryPage().getProperty(".pyParameters");
    return findLast(parameterKey, parameters);
  }

  //----------------------------------------------Internal stuff--------------------------------------------------------------------

  private PublicAPI getTools() {
    return publicToolsSupplier.get();
  }

  private String findLast(String parameterKey, ClipboardProperty parameters) {
    String value = null;
    // Each entry is read as a page with a name and a default-value property. Names compare
    // case-insensitively and the last match wins. For example, entries Limit=5 then limit=10 give
    // "10" for key LIMIT. With no match, the result is null.
    for (Object p : parameters) {
      ClipboardProperty parameter = (ClipboardProperty) p;
      String key = parameter.getPageValue().getProperty(".pyParametersParamName").getStringValue();
      if (key.equalsIgnoreCase(parameterKey)) {
        value = parameter.getPageValue().getProperty(".pyParametersParamDefaultValue").getStringValue();
      }
    }
    return value;
  }
}
