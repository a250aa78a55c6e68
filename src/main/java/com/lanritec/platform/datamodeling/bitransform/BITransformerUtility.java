package com.lanritec.platform.datamodeling.bitransform;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.pojo.BIAppModelOverride;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Transforms an application data model page into its BI JSON representation.
 */
public class BITransformerUtility {
  private static final String VERSION = ModuleVersion.register("$Id: $");
  private static final LogHelper oLog = new LogHelper("bitransform");
  private static final LogHelper VERBOSE = new LogHelper("bitransform-verbose");
  private static final LogHelper DATA = new LogHelper("bitransform-data");

  private BIAppModelOverride appModelOverrides = new BIAppModelOverride();
  private ClipboardPage appDataModel;

  public BITransformerUtility() {
    super();
  }

  /**
   * Adds a BIAppModelOverride object to the BiTransformerUtility object to transform in JSON format.
   * @param appModelOverrides
   */
  public void addBIAppModelOverride(BIAppModelOverride appModelOverrides) {
    // A null argument leaves the previous overrides in place, so an instance keeps whatever was
    // last set, starting from an empty BIAppModelOverride.
    if (null != appModelOverrides)
      this.appModelOverrides = appModelOverrides;
  }

  /**
   * Transforms the application data model page into a JSON string
   * representation, to a depth of 1.
   * @param applicationDataModel
   * @return a JSON string 
   */
  public String transform(ClipboardPage applicationDataModel) {
    // The one-argument form always uses depth 1, unlike the manager, which passes the configured
    // maximum depth.
    return transform(applicationDataModel, 1);
  }

  /**
   * Transforms the application data model page into a JSON string
   * representation, to the max level specified in the transformation
   * @param applicationDataModel
   * @param maxDepth
   * @return a JSON string
   */
  public String transform(ClipboardPage applicationDataModel, int maxDepth) {
    if (applicationDataModel == null) {
      throw new PRRuntimeException("Invalid Parameter for transform");
    }

    // The page is kept after this call so getPublishedDataModelPage returns the page from the most
    // recent transform, even if serialization below then fails.
    appDataModel = applicationDataModel;

    // The guard keeps getXML from running when data logging is off, since the whole page is
    // rendered only for this message.
    if (DATA.isDebugEnabled()) {
      // The page hash code prefixes every message so the begin, construct and end lines of one
      // call can be matched in the logs.
      DATA.debug("%s) Page before transformation: \n%s", applicationDataModel.hashCode(),
          applicationDataModel.getXML());
    }

    oLog.debug("%s) Transform begin", applicationDataModel.hashCode());
    // The overrides current at this moment are read into the wrapper, so a later
    // addBIAppModelOverride does not affect this result.
    BITransformWrapper wrapper = new BITransformWrapper(appDataModel, maxDepth, appModelOverrides.getEntitiesAndProps(),
        appModelOverrides.getTimeStampField(), appModelOverrides.getDataTableName(),
        appModelOverrides.getOverrideValues());
    oLog.debug("%s) Transform object constructed", applicationDataModel.hashCode());

    ObjectMapper mapper = new ObjectMapper();
    String json;
    try {
      json = mapper.writeValueAsString(wrapper);
    } catch (JsonProcessingException e) {
      // The checked Jackson exception is rethrown unchecked, so callers see a PRRuntimeException
      // and not a partial string.
      throw new PRRuntimeException(e);
    }

    if (DATA.isDebugEnabled()) {
      DATA.debug("%s) JSON after transformation: \n%s", applicationDataModel.hashCode(), json);
    }

    oLog.debug("%s) Object Transformed to JSON", applicationDataModel.hashCode());

    return json;
  }

  /**
   * The clipboard page as operated on in the method transform above.
   * @return the ClipboardPage representing the application data model
   */
  public ClipboardPage getPublishedDataModelPage() {
    // Null until transform has been called with a non-null page.
    return appDataModel;
  }
}
