package com.lanritec.platform.executionengine.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.util.InputBinding;
import com.lanritec.belvarex.priv.util.OutputType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * Runtime services for {@link Rule} classes. {@link Rule} instances need access
 * to high-level system services which do threading management, synchronization
 * and the like. This interface provides these.
 */
public interface Runtime {

  /** Copyright statement. */
  static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
  /** Version. */
  static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Gets an internal service which is registered in the runtime.
   * <p>
   * This facility does a class-based lookup.
   * @return the service desired if implemented in the registry
   */
  public <T> T get(final Class<T> type);

  /**
   * Gets the API for working with "tools" services in the platform.
   *
   * @return API
   */
  PublicAPI getTools();

  /**
   * Gets the API for working with classic BelvaRex functions. With this API,
   * clipboard pages can be created and used.
   *
   * @return API
   */
  PegaAPI getPega();

  /**
   * Utility function to return a ParameterPage class instance based on the given formal parameters.
   *
   * @param fmlPrms Formal Parameters List
   * @param fmlPrmTypes Formal Parameters Types List
   * @return the parameter page
   */
  public ParameterPage parameterPageConstructor(final List<InputBinding> fmlPrms,
      final List<OutputType> fmlPrmTypes);

  /**
   * This method creates a page iterator
   * @param property - property
   * @return PageIterator
   */
  public PageIterator createIterator(final ClipboardProperty property);

  /**
   * Finds a page without failing.
   * @param pageName the page to navigate from
   * @param propertyName to navigate to
   * @return the page, or null if it could not be found
   */
  public ClipboardPage safeFindPage(String pageName, String propertyName);
}
