/*
 * Holds one index declaration read from a rule page: the object class, the class to write,
 * purpose, page context, rule key, rule set, availability, when-rule keys and a list of property
 * mappings. The constructor copies everything out of the page, and the data cannot be changed
 * afterwards. Each entry of "pyPropertyMaps" becomes a PropertyMapping. An entry with a blank
 * source property is dropped rather than failing the whole definition. Mappings keep a reference
 * to their definition, so callers can go from a mapping back to its purpose and context class.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public final class IndexDefinition
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Acme Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: IndexDefinition.java,v 1.14 2006/04/26 21:10:14 asmith Exp $");

  protected final String mObjectClass;
  protected final String mPurpose;
  private final String mPageContextClass;
  private final String mPageContextPath;
  private final Collection mPropertyMaps = new ArrayList();
  private final String mIndexClass;
  private final boolean mIndexWithBlankProperties;
  private final StringMap mWhenRuleKeys;
  private final String mRuleKey;
  private final String mRuleSet;
  private final String mAvailability;

  IndexDefinition(ClipboardPage aIndexPage)
  {
    // mObjectClass and mPurpose must be assigned before the mappings are built, because a failing
    // PropertyMapping constructor puts both into its error message.
    this.mObjectClass = aIndexPage.getString("pyClassName");
    this.mIndexClass = aIndexPage.getString("pyClassToWrite");
    this.mPurpose = aIndexPage.getString("pyPurpose");
    this.mPageContextClass = aIndexPage.getString("pyPageContextClass");
    this.mPageContextPath = aIndexPage.getString("pyPageContext");
    this.mIndexWithBlankProperties = aIndexPage.getProperty("pyCanIndexWithSomePropBlank").toBoolean(true);

    this.mWhenRuleKeys = ChainingRuleProcessor.buildWhenKeys(3, aIndexPage);
    ClipboardProperty mapProperty = aIndexPage.getProperty("pyPropertyMaps");
    Iterator mapIter = mapProperty.iterator();
    while (mapIter.hasNext()) {
      ClipboardPage mappingPage = ((ClipboardProperty)mapIter.next()).getPageValue();
      // The ConfigurationException from a blank source property is caught here and that mapping is
      // left out of the list.
      try
      {
        this.mPropertyMaps.add(new PropertyMapping(mappingPage));
      }
      catch (ConfigurationException ex)
      {
        // mappings with a blank source property are skipped
      }
    }

    this.mRuleKey = aIndexPage.getString("pzInsKey");
    this.mRuleSet = aIndexPage.getString("pyRuleSet");
    this.mAvailability = aIndexPage.getString("pyRuleAvailable");
  }

  public String getRuleKey()
  {
    return this.mRuleKey;
  }

  public String getRuleSet()
  {
    return this.mRuleSet;
  }

  public String getPageContextClass() {
    return this.mPageContextClass;
  }

  public String getPageContextPath() {
    return this.mPageContextPath;
  }

  public String getPurpose() {
    return this.mPurpose;
  }

  /**
   * The view is read-only, and the list itself is only filled during construction.
   */
  public Collection getPropertyMappings() {
    return Collections.unmodifiableCollection(this.mPropertyMaps);
  }

  public String getIndexClass() {
    return this.mIndexClass;
  }

  public StringMap getWhenRuleKeys() {
    return this.mWhenRuleKeys;
  }

  public boolean indexWithBlankProperties()
  {
    return this.mIndexWithBlankProperties;
  }

  public String getAvailability()
  {
    return this.mAvailability;
  }

  public String getObjectClass()
  {
    return this.mObjectClass;
  }

  /**
   * Inner class, so each mapping is bound to the IndexDefinition that built it and reaches its
   * fields through that instance.
   */
  public class PropertyMapping
  {
    private final String mFromProperty;
    private final String mToProperty;

    /**
     * Throws ConfigurationException when "pySourcePageProperty" is empty. The outer constructor
     * catches it and skips the mapping.
     */
    protected PropertyMapping(ClipboardPage aPropertyMapPage)
      throws ConfigurationException
    {
      String from = aPropertyMapPage.getString("pySourcePageProperty");
      if (from.length() == 0) {
        System.out.println(IndexDefinition.this.mPurpose);
        throw new ConfigurationException("The Rule-Declare-Index definition for class " + IndexDefinition.this.mObjectClass + ", purpose " + IndexDefinition.this.mPurpose + " has a blank \"from\" property", "The Rule-Declare-Index definition for class " + IndexDefinition.this.mObjectClass + ", purpose " + IndexDefinition.this.mPurpose + " has a blank \"from\" property", 0);
      }

      this.mFromProperty = from;
      this.mToProperty = aPropertyMapPage.getString("pyIndexClassProperty");
    }

    public String getFromProperty() {
      return this.mFromProperty;
    }

    public String getToProperty() {
      return this.mToProperty;
    }

    public IndexDefinition getIndexDefinition()
    {
      return IndexDefinition.this;
    }
  }
}
