/*
 * Moves clipboard pages between DSM pages (DSMClipboardPage) and regular pages so that a page
 * matches the PegaAPI it will be used with. executable picks the API kind from two dynamic system
 * settings, each cached for five minutes. adapt compares the tools with the page and converts the
 * page only when they differ, either through the Redux API or by copying properties one by one
 * into a fresh DSM page. That copy walks properties by their mode character, rebuilding nested
 * pages, keyed groups and lists recursively and converting single values by type. The list helpers
 * run adapt over every page in a list-mode property.
 */
package com.lanritec.dsm.dnode.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.lanritec.decision.dsm.strategy.clipboard.DSMClipboardPage;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPI;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPIInternal;
import com.lanritec.decision.dsm.strategy.clipboard.DSMReduxPegaAPIInternal;
import com.lanritec.dsm.dnode.api.ExceptionWithInputRecord;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers; the private constructor prevents instances, and the two supplier
 * fields are state shared by every call.
 */
public class ClipboardPageAdapter {
  private static final Logger log = LoggerFactory.getLogger(ClipboardPageAdapter.class);
  private static final String pxObjClass = "pxObjClass";
  /**
   * Cached reads of the "dsm/clipboard/optimize" setting, which executable uses to decide whether
   * to wrap a regular API in a DSM one.
   */
  private static final UseOptimizedExecutableSupplier USE_DSM_API = new UseOptimizedExecutableSupplier();
  /**
   * Cached reads of the "dsm/clipboard/newGen" setting; when it is on, it takes precedence over
   * the optimize setting in executable.
   */
  private static final UsePageNewGenerationExecutableSupplier USE_PAGE_NEWGEN = new UsePageNewGenerationExecutableSupplier();

  private ClipboardPageAdapter() {
  }

  /**
   * special case of clipboardpage copy for the case of DSMClipboardpage:
   * the page is copied property by property into a new DSM page.
   * If it is not a DSMClipboardPage, the page.copy() will be used.
   */
  public static ClipboardPage copy(final PublicAPI tools, final ClipboardPage page) {
    // A DSM page gets a fresh DSM page of the same class and is filled by the DSMPegaAPI copy
    // overload, chosen because dsmAPI's static type is DSMPegaAPI; nested pages are rebuilt as DSM
    // pages too.
    if (page instanceof DSMClipboardPage) {
      DSMPegaAPI dsmAPI = new DSMPegaAPIInternal((PegaAPI) tools);
      final ClipboardPage target = dsmAPI.createPage(page.getClassName(), "");
      copy(dsmAPI, page, target);
      return target;
    }
    return page.copy();
  }

  /**
   * Chooses the PegaAPI used for executables, depending on the dynamic system settings:
   * the newgen page API if enabled, otherwise a DSM API when the optimized executable
   * is enabled, otherwise the regular API.
   * @param pega - input
   * @return pega
   */
  public static PegaAPI executable(final PegaAPI pega) {
    // The order of tests matters: newGen is checked first, so with both settings on the result is
    // a Redux API. For example, with newGen off, optimize on and a regular pega, the result is a
    // new DSMPegaAPIInternal; with both off and a DSM pega, getRegularAPI unwraps it; with both
    // off and a regular pega, the input is returned unchanged.
    if (USE_PAGE_NEWGEN.get()) {
      return getPageNewGenAPI(pega);
    } else if (USE_DSM_API.get()) {
      return pega instanceof DSMPegaAPI ? pega : new DSMPegaAPIInternal(pega);
    } else if (pega instanceof DSMPegaAPI) {
      return getRegularAPI(pega);
    }
    return pega;
  }

  /**
   * Unwraps DSM wrappers recursively until it reaches a non-DSM API. For example, a DSM API
   * delegating to another DSM API that delegates to a regular API yields that regular API after
   * two getDelegate calls.
   */
  public static PegaAPI getRegularAPI(final PegaAPI pega) {
    if (pega instanceof DSMPegaAPI) {
      DSMPegaAPI dsmPegaAPI = (DSMPegaAPI) pega;
      return getRegularAPI(dsmPegaAPI.getDelegate());
    }
    return pega;
  }

  @VisibleForTesting
  public static boolean useOptimizedExecutable(boolean useOptimizedExecutable) {
    // The previous value comes from get(), which may reread the setting if the cache has expired;
    // returning it lets a caller restore the earlier state afterwards.
    boolean previousValue = USE_DSM_API.get();
    USE_DSM_API.useOptimizedExecutable(useOptimizedExecutable);
    return previousValue;
  }

  @VisibleForTesting
  public static boolean useNewGenExecutable(boolean usePageNewGen) {
    // Uses the same save-and-return-previous pattern for the newGen setting.
    boolean previousValue = USE_PAGE_NEWGEN.get();
    USE_PAGE_NEWGEN.usePageNewGen(usePageNewGen);
    return previousValue;
  }

  /**
   * Adapt the page so that it works nicely with the PegaAPI tools provided.
   * If both tools and page are DSM, or both are regular, the page is returned as is.
   * Otherwise the page is converted to the kind the tools expect.
   */
  public static ClipboardPage adapt(PublicAPI tools, ClipboardPage original) {
	  
    // The page is kept when tools and page are of the same kind, either both DSM or both non-DSM;
    // only the two mixed cases go on to conversion.
    boolean dsmCompatible = tools instanceof DSMPegaAPI && original instanceof DSMClipboardPage;
    boolean regularCompatible = !(tools instanceof DSMPegaAPI) && !(original instanceof DSMClipboardPage);

    if (dsmCompatible || regularCompatible) {
      return original;
    }

    // The cast sits outside the try, so tools that are not a PegaAPI fail with an unwrapped
    // ClassCastException before the inference engine flag is touched.
    PegaAPI pegaAPI = (PegaAPI) tools;
    boolean inferenceEngineActive = pegaAPI.setInferenceEngineActive(false); // Disable the inference engine while adapting the clipboard page
    try {
      // Redux tools are handled before the generic DSM case; adaptNewGenPage throws for DSM pages,
      // and that exception is wrapped below like any other.
      if( tools instanceof DSMReduxPegaAPIInternal ) {
    	return adaptNewGenPage((DSMReduxPegaAPIInternal)tools, original);
      }
      // DSM page with regular tools: convert to a normal page
      if (!(tools instanceof DSMPegaAPI) && original instanceof DSMClipboardPage) {
        return ((DSMClipboardPage) original).convertToNormalPage(tools);
      }
      // normal page with DSM tools: convert to a DSM page
      DSMPegaAPI dsmAPI = (DSMPegaAPI) tools;
      return convertToDsmPage(dsmAPI, original);
    } catch (Exception e) {
      // Any Exception from the conversion is wrapped together with the original page; an Error
      // passes through unwrapped.
      throw new ExceptionWithInputRecord(e, original);
    } finally {
      pegaAPI.setInferenceEngineActive(inferenceEngineActive); // Restore to the previous state
    }
  }

  public static ClipboardPage modifyPageClass(final ClipboardPage page, final String className) {
    // A null page fails here with NullPointerException; className itself is not checked.
    Preconditions.checkNotNull(page, "Can not modify the class of a null page");
    log.debug("Modifying class of page from [{}] to [{}]", page.getClassName(), className);
    // The class lives in the pxObjClass property and is changed in place, so the same page
    // instance is returned.
    ClipboardProperty property = page.getProperty(pxObjClass);
    // DSM pages accept a plain setValue. Other pages need the property to be a
    // ClipboardPropertyAPI for setValueOverride; otherwise the change is only logged as an error
    // and the page keeps its class.
    if (page instanceof DSMClipboardPage) {
      property.setValue(className);
    } else if (property instanceof ClipboardPropertyAPI) {
      ClipboardPropertyAPI propertyAPI = (ClipboardPropertyAPI) page.getProperty(pxObjClass);

      propertyAPI.setValueOverride(className, true, false, false, false);
    } else {
      log.error("Could not change the class name of the strategy result from [{}] to [{}]", page.getClassName(), className );
    }
    return page;
  }


  // returns the pages of the list without adapting them
  public static ClipboardPage[] asArray(ClipboardProperty list) {
    // Passing null tools makes adaptAsArray skip adapt, so the result holds the list's own page
    // values.
    return adaptAsArray(null, list);
  }

  public static ClipboardPage[] adaptAsArray(PublicAPI tools, ClipboardProperty list) {
    // Only list-mode ('L') properties are accepted, and any other mode throws
    // IllegalArgumentException. Each element's page is taken in iteration order and adapted only
    // when tools is non-null.
    Preconditions.checkArgument(list.getMode() == 'L', "Argument ClipboardProperty should be of mode list");
    // The array is sized from list.size(), and the running index i fills one slot per element.
    ClipboardPage[] pages = new ClipboardPage[list.size()];
    int i = 0;

    for (Iterator<ClipboardProperty> iterator = list.iterator(); iterator.hasNext();) {
      ClipboardPage page = iterator.next().getPageValue();
      if (tools != null) {
        page = ClipboardPageAdapter.adapt(tools, page);
      }
      pages[i++] = page;
    }

    return pages;
  }

  /**
   * Adapt clipboard page list as list of pages.
   * @return ClipboardPage List
   */
  public static List<ClipboardPage> adaptAsList(PublicAPI tools, ClipboardProperty list) {
    // This works like adaptAsArray but collects into a growable list, so an empty list property
    // yields an empty list.
    Preconditions.checkArgument(list.getMode() == 'L', "Argument ClipboardProperty should be of mode list");
    List<ClipboardPage> pages = new ArrayList<>();

    for (Iterator<ClipboardProperty> iterator = list.iterator(); iterator.hasNext();) {
      ClipboardPage page = iterator.next().getPageValue();
      if (tools != null) {
        page = ClipboardPageAdapter.adapt(tools, page);
      }
      pages.add(page);
    }

    return pages;
  }

  /**
   * Creates a page of the source's class through the DSM tools, then fills it with the DSMPegaAPI
   * copy overload; every nested page goes through here again, so conversion is as deep as the
   * source.
   */
  private static ClipboardPage convertToDsmPage(final DSMPegaAPI tools, final ClipboardPage source) {
    ClipboardPage target = tools.createPage(source.getClassName(), "");
    return copy(tools, source, target);
  }

  @SuppressWarnings("deprecation")
  private static ClipboardPage copy(final DSMPegaAPI tools, final ClipboardPage source, final ClipboardPage target) {
    Set<String> propertyNames = source.keySet();
    for (String propertyName : propertyNames) {
      // The target's class was already set by createPage from the source's class name, so
      // pxObjClass is not copied again.
      if (pxObjClass.equals(propertyName)) {
        continue;
      }
      ClipboardProperty prop = source.getIfPresent(propertyName);
      // getIfPresent together with this check skips absent and empty properties, so nothing is
      // written to target for them.
      if (prop == null || prop.isEmpty()) {
        continue;
      }
      char mode = prop.getMode();
      switch (mode) {
        // Mode 'G' holds pages under names: each element's name is the key, its page is converted
        // to a DSM page and added under the same key, and a pxObjClass entry is skipped.
        case 'G': {
          for (Iterator<ClipboardProperty> iterator = prop.iterator(); iterator.hasNext();) {
            ClipboardProperty element = iterator.next();
            String key = element.getName();
            if (pxObjClass.equals(key)) {
              continue;
            }
            ClipboardPage nestedPage = prop.getPageValue(key);
            ClipboardPage targetPage = convertToDsmPage(tools, nestedPage);
            target.getProperty(propertyName).add(key, targetPage);
          }
        }
        break;
        case 'J': {
          // Mode 'J' holds an object value, which is handed to putObject without conversion.
          target.putObject(propertyName, prop.getObjectValue() );
        }
        break;
        // Mode 'L' holds a list of pages; each one is converted and appended in iteration order.
        case 'L': {
          for (Iterator<ClipboardProperty> iterator = prop.iterator(); iterator.hasNext();) {
            ClipboardPage nestedPage = iterator.next().getPageValue();
            ClipboardPage targetPage = convertToDsmPage(tools, nestedPage);
            target.getProperty(propertyName).add(targetPage);
          }
        }
        break;
        // Mode 'S' holds one page, which is converted and put under the same property name.
        case 'S': {
          ClipboardPage nestedPage = prop.getPageValue();
          ClipboardPage targetPage = convertToDsmPage(tools, nestedPage);
          target.putPage(propertyName, targetPage);
        }
        break;
        // Mode 'g' holds strings under names; each is added under its key, and a pxObjClass entry
        // is skipped.
        case 'g': {
          for (Iterator<ClipboardProperty> iterator = prop.iterator(); iterator.hasNext();) {
            ClipboardProperty element = iterator.next();
            String key = element.getName();
            if (pxObjClass.equals(key)) {
              continue;
            }
            String value = prop.getStringValue(key);
            target.getProperty(propertyName).add(key, value);
          }
        }
        break;
        // Mode 'l' holds a list of strings, appended in iteration order.
        case 'l': {
          for (Iterator<ClipboardProperty> iterator = prop.iterator(); iterator.hasNext();) {
            String value = iterator.next().getStringValue();
            target.getProperty(propertyName).add(value);
          }
        }
        break;
        // Mode 's' holds a single value whose getType() picks the conversion: for example, type
        // 'N' goes through toInteger and 'R' through toBigDecimal, 'D' and 'M' both use toDate,
        // and any other type falls back to the string value.
        case 's': {
          ClipboardProperty targetProp = target.getProperty(propertyName);
          switch (prop.getType()) {
            case 'D':
            case 'M':
              targetProp.setValue(prop.toDate());
              break;
            case 'E':
              targetProp.setValue(prop.toDouble());
              break;
            case 'N':
              targetProp.setValue(prop.toInteger());
              break;
            case 'R':
              targetProp.setValue(prop.toBigDecimal());
              break;
            case 'S':
              targetProp.setValue(prop.toBoolean());
              break;
            default:
              target.getProperty(propertyName).setValue(prop.getStringValue());
              break;
          }
        }
        break;
        default:break;
      }
    }
    return target;
  }

  /**
   * Delegates to the Redux API's convertPage; a DSM page is refused with
   * UnsupportedOperationException, which adapt then wraps.
   */
  private static ClipboardPage adaptNewGenPage(final DSMReduxPegaAPIInternal tools, final ClipboardPage page) {
    if( page instanceof DSMClipboardPage )
      throw new UnsupportedOperationException("Redux + DSMClipboardPage not supported conversion");
    return tools.convertPage( page );
  }


  /**
   * Follows the same mode walk as the DSMPegaAPI overload but through plain PublicAPI: it reads
   * each property with getProperty, with no check for absent or empty, and creates nested copies
   * with tools.createPage.
   */
  private static ClipboardPage copy(final PublicAPI tools, final ClipboardPage source, final ClipboardPage target) {
    Set<String> propertyNames = source.keySet();
    for (String propertyName : propertyNames) {
      if (pxObjClass.equals(propertyName)) {
        continue;
      }
      ClipboardProperty prop = source.getProperty(propertyName);
      char mode = prop.getMode();
      switch (mode) {
        case 'G': {
          for (Iterator<ClipboardProperty> iterator = prop.iterator(); iterator.hasNext();) {
            ClipboardProperty element = iterator.next();
            String key = element.getName();
            if (pxObjClass.equals(key)) {
              continue;
            }
            ClipboardPage nestedPage = prop.getPageValue(key);
            ClipboardPage nestedPageCopy = tools.createPage(nestedPage.getClassName(), "");
            copy(tools, nestedPage, nestedPageCopy);
            target.getProperty(propertyName).add( key, nestedPageCopy );
          }
        }
        break;
        case 'J': {
          target.putObject(propertyName, prop.getObjectValue() );
        }
        break;
        case 'L': {
          for (Iterator<ClipboardProperty> iterator = prop.iterator(); iterator.hasNext();) {
            ClipboardPage nestedPage = iterator.next().getPageValue();
            ClipboardPage nestedPageCopy = tools.createPage(nestedPage.getClassName(), "");
            copy(tools, nestedPage, nestedPageCopy);
            target.getProperty(propertyName).add( nestedPageCopy );
          }
        }
        break;
        // Unlike the DSM overload, a single page is copied into the page that target.getPage
        // returns for that name rather than into a newly created page.
        case 'S': {
          ClipboardPage nestedPage = prop.getPageValue();
          copy(tools,nestedPage, target.getPage(propertyName));
        }
        break;
        case 'g': {
          for (Iterator<ClipboardProperty> iterator = prop.iterator(); iterator.hasNext();) {
            ClipboardProperty element = iterator.next();
            String key = element.getName();
            if (pxObjClass.equals(key)) {
              continue;
            }
            String value = prop.getStringValue(key);
            target.getProperty(propertyName).add(key, value);
          }
        }
        break;
        case 'l': {
          for (Iterator<ClipboardProperty> iterator = prop.iterator(); iterator.hasNext();) {
            String value = iterator.next().getStringValue();
            target.getProperty(propertyName).add(value);
          }
        }
        break;
        case 's': {
          ClipboardProperty targetProp = target.getProperty(propertyName);
          switch (prop.getType()) {
            case 'D':
            case 'M':
              targetProp.setValue(prop.toDate());
              break;
            case 'E':
              targetProp.setValue(prop.toDouble());
              break;
            case 'N':
              targetProp.setValue(prop.toInteger());
              break;
            case 'R':
              targetProp.setValue(prop.toBigDecimal());
              break;
            case 'S':
              targetProp.setValue(prop.toBoolean());
              break;
            default:
              target.getProperty(propertyName).setValue(prop.getStringValue());
              break;
          }
        }
        break;
        default:break;
      }
    }
    return target;
  }

  /**
   * A Redux API is returned as is. A DSM API is first unwrapped to its regular delegate, so the
   * new Redux API never wraps a DSM one, and any other API is wrapped directly.
   */
  private static PegaAPI getPageNewGenAPI(final PegaAPI pega) {
    if( pega instanceof DSMReduxPegaAPIInternal )
      return pega;
    else if( pega instanceof DSMPegaAPI )
      return new DSMReduxPegaAPIInternal(getRegularAPI(pega));
    else
      return new DSMReduxPegaAPIInternal(pega);
  }

  /**
   * Caches the optimize setting for five minutes, reading it with true passed as the second
   * argument.
   */
  private static class UseOptimizedExecutableSupplier implements Supplier<Boolean> {
    private static final  String DSM_CLIPBOARD_OPTIMIZE = "dsm/clipboard/optimize";
    private static final long EXPIRATION = TimeUnit.MINUTES.toMillis(5L);
    private static final PrpcSettingsProvider SETTINGS_PROVIDER = new PrpcSettingsProvider();
    /**
     * lastUpdateTime starts at 0, so the first get always reads the setting: for example, at now =
     * 1,000,000 ms the difference exceeds 300,000 ms. Being volatile, a refresh by one thread is
     * visible to others.
     */
    private volatile long lastUpdateTime;
    private volatile boolean useDsmApi;

    @Override
    public Boolean get() {
      long now = System.currentTimeMillis();
      // The setting is reread only when more than 300,000 ms have passed since the last read, so a
      // change made elsewhere can take up to five minutes to take effect here.
      if (now - lastUpdateTime > EXPIRATION) {
        useDsmApi = SETTINGS_PROVIDER.getDynamicSystemSetting(DSM_CLIPBOARD_OPTIMIZE, true);
        lastUpdateTime = now;
      }
      return useDsmApi;
    }

    public void useOptimizedExecutable(boolean useOptimizedExecutable) {
      SETTINGS_PROVIDER.saveDynamicSystemSetting(DSM_CLIPBOARD_OPTIMIZE, Boolean.toString(useOptimizedExecutable));
      // Resetting the timestamp to 0 forces the next get to reread the value just saved.
      lastUpdateTime = 0;
    }
  }



  /**
   * Uses the same five-minute caching scheme for the newGen setting, read with false passed as the
   * second argument, and logs each refreshed value at debug level.
   */
  private static class UsePageNewGenerationExecutableSupplier implements Supplier<Boolean> {
    private static final  String DSM_CLIPBOARD_NEWGEN = "dsm/clipboard/newGen";
    private static final long EXPIRATION = TimeUnit.MINUTES.toMillis(5L);
    private static final PrpcSettingsProvider SETTINGS_PROVIDER = new PrpcSettingsProvider();
    private volatile long lastUpdateTime;
    private volatile boolean usePageNewGenApi;

    @Override
    public Boolean get() {
      long now = System.currentTimeMillis();
      if ( now - lastUpdateTime > EXPIRATION ) {
        usePageNewGenApi = SETTINGS_PROVIDER.getDynamicSystemSetting(DSM_CLIPBOARD_NEWGEN, false);
        if( log.isDebugEnabled() )
          log.debug("Using newgen clipboard pages for dataflow: "+usePageNewGenApi);
        lastUpdateTime = now;
      }
      return usePageNewGenApi;
    }

    public void usePageNewGen(boolean usePageNewGen) {
      SETTINGS_PROVIDER.saveDynamicSystemSetting(DSM_CLIPBOARD_NEWGEN, Boolean.toString(usePageNewGen));
      lastUpdateTime = 0;
    }
  }

}
