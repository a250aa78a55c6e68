/*
 * Holds the settings of one index rule, built either from the rule's clipboard page or from an
 * IndexRule object. Each constructor copies the applies-to class, index class, purpose, page
 * context, blank-property flag, when-rule keys and rule key. It then turns each source-to-index
 * property pair into an inner PropertyMapping, dropping pairs whose source property is blank.
 * Every field is final, and the mapping list is filled only during construction. Each
 * PropertyMapping points back to its definition, which is how IndexVariableDescription files it
 * under the definition's purpose.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.infengine.cbi.IndexPropertyMapEntry;
import com.lanritec.belvarex.engine.infengine.cbi.IndexRule;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Maintains information about definitions of index rules.  These are
 * established via Rule-Declare-Indexes.
 *
 */
public final class IndexDefinition {
  public static final String COPYRIGHT = 
    "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: IndexDefinition.java,v 1.17 2007/02/26 13:36:08 devtwo Exp $");

  private static final LogHelper oLog = new LogHelper(IndexDefinition.class);

  /**
   * The class upon which the index is to operate.
   */
  protected final String mObjectClass;

  /**
   * The purpose upon which this is to be indexed.
   */
  protected final String mPurpose;

  private final String mPageContextClass;

  private final String mPageContextPath;

  /**
   * Collection of PropertyMapping objects representing mapping
   * from source to index class properties.
   */
  private final Collection mPropertyMaps = new ArrayList();

  private final String mIndexClass;

  private final boolean mIndexWithBlankProperties;

  private final StringMap mWhenRuleKeys;

  private final String mRuleKey;

  private final String mRuleSet;

  private final String mAvailability;

  /**
   * Reads each setting from named properties of the rule page. mObjectClass and mPurpose must be
   * assigned before the mapping loop, because PropertyMapping, as an inner class, builds its error
   * message from them.
   */
  IndexDefinition(ClipboardPage aIndexPage) {
    super();
    mObjectClass = aIndexPage.getString("pyClassName");
    mIndexClass = aIndexPage.getString("pyClassToWrite");
    mPurpose = aIndexPage.getString("pyPurpose");
    mPageContextClass = aIndexPage.getString("pyPageContextClass");
    mPageContextPath = aIndexPage.getString("pyPageContext");
    mIndexWithBlankProperties = aIndexPage.getProperty("pyCanIndexWithSomePropBlank").toBoolean(true);
    mWhenRuleKeys = ChainingRuleProcessor.buildWhenKeys(3, aIndexPage);
    
    final ClipboardProperty mapProperty = aIndexPage.getProperty("pyPropertyMaps");
    // Each element of pyPropertyMaps holds a mapping page; a mapping whose source property is
    // blank throws ConfigurationException and is left out with no log entry.
    for (Iterator mapIter = mapProperty.iterator(); mapIter.hasNext();) {
      ClipboardPage mappingPage = ((ClipboardProperty)mapIter.next()).getPageValue();
      try {
        mPropertyMaps.add(new PropertyMapping(mappingPage));
      }
      catch (ConfigurationException ex) {
        // do nothing
      }
    }
    mRuleKey = aIndexPage.getString("pzInsKey");
    mRuleSet = aIndexPage.getString("pyRuleSet");
    mAvailability = aIndexPage.getString("pyRuleAvailable");
  }
  /**
   * Builds the same definition from an IndexRule object; unlike the page constructor, rejected
   * mappings are logged at debug level.
   */
  public IndexDefinition(IndexRule aSource) {
    mObjectClass = aSource.getAppliesTo();
    mIndexClass = aSource.getIndexClass();
    mPurpose = aSource.getPurpose();
    mPageContextClass = aSource.getPageContextClass();
    mPageContextPath = aSource.getPageContext();
    mIndexWithBlankProperties = aSource.getIndexEvenIfBlank();
    mWhenRuleKeys = aSource.getWhenRuleKeys();
    List lstMapEntries = aSource.getIndexPropertyMapEntries();
    for (int i = 0; i < lstMapEntries.size(); i++) {
      IndexPropertyMapEntry ipme = (IndexPropertyMapEntry)lstMapEntries.get(i);
      try {
        mPropertyMaps.add(new PropertyMapping(ipme.getFromProperty(), 
                                              ipme.getToProperty()));
      }
      catch (ConfigurationException cEx) {
        oLog.debug("Error adding mapping: " + ipme, cEx);
      }
    }
    mRuleKey = aSource.getInsKey();
    mRuleSet = aSource.getRuleSet();
    mAvailability = null;  // No availability exists for the new index
  }
  public String getRuleKey() {
    return mRuleKey;
  }
  public String getRuleSet() {
    return mRuleSet;
  }
  public String getPageContextClass() {
    return mPageContextClass;
  }
  public String getPageContextPath() {
    return mPageContextPath;
  }
  public String getPurpose() {
    return mPurpose;
  }
  /**
   * Gives a read-only view of the mappings, so callers can iterate over them but cannot add or
   * remove any.
   */
  public Collection getPropertyMappings() {
    return Collections.unmodifiableCollection(mPropertyMaps);
  }
  public String getIndexClass() {
    return mIndexClass;
  }
  /**
   * Returns the stored map object directly rather than a copy.
   */
  public StringMap getWhenRuleKeys() {
    return mWhenRuleKeys;
  }
  public boolean indexWithBlankProperties() {
    return mIndexWithBlankProperties;
  }
  public String getAvailability() {
    return mAvailability;
  }
  public String getObjectClass() {
    return mObjectClass;
  }
  public String toString() {
    return getRuleKey();
  }
  /**
   * This class abstracts the mapping from input class properties to
   * indexing class properties.
   */
  public class PropertyMapping {
    /**
     * The name of the property on the source page.
     */
    private final String mFromProperty;
    /**
     * The path of the property on the index page.
     */
    private final String mToProperty;

    /**
     * Reads the source and index property names from the mapping page and passes them to the
     * two-string constructor, which does the checking.
     */
    protected PropertyMapping(ClipboardPage aPropertyMapPage)
      throws ConfigurationException {
      this(aPropertyMapPage.getString("pySourcePageProperty"),
           aPropertyMapPage.getString("pyIndexClassProperty"));
    }

    /**
     * Only the source name is checked: an empty string throws ConfigurationException naming this
     * definition's class and purpose. The target name is stored as given, even if it is blank.
     */
    protected PropertyMapping(String aFromPropertyValue, String aToPropertyValue)
      throws ConfigurationException {
      if (aFromPropertyValue.length() == 0) {
        System.out.println(mPurpose);
        throw new ConfigurationException("The Rule-Declare-Index definition for class " +
                                         mObjectClass + ", purpose " + mPurpose +
                                         " has a blank \"from\" property",
                                         "The Rule-Declare-Index definition for class " +
                                         mObjectClass + ", purpose " + mPurpose +
                                         " has a blank \"from\" property", 0);
      }
      mFromProperty = aFromPropertyValue;
      mToProperty = aToPropertyValue;
    }
    public String getFromProperty() {
      return mFromProperty;
    }
    public String getToProperty() {
      return mToProperty;
    }
    /**
     * Returns the enclosing definition, which lets a mapping carry its purpose and page context
     * class to IndexVariableDescription.
     */
    public IndexDefinition getIndexDefinition() {
      return IndexDefinition.this;
    }
  }
}
