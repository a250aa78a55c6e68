/*
 * Supplies the mapping for the index named "data" through a single shared instance. It keeps the
 * inherited common mapping and uses the addPropertyMapping hook to add the class-name field and
 * the multitenancy fields.
 */
package com.lanritec.platform.pegasearch.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.BooleanField;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.StringField;

/**
 * Index mapping configuration for the data index
 */
public class DataIndexBuilder extends AbstractIndexBuilder {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * The instance is created eagerly when the class loads, and the private constructor prevents any
   * other instances.
   */
  private static final DataIndexBuilder INSTANCE = new DataIndexBuilder();

  private DataIndexBuilder() {
  }

  /**
   * Accessor for singleton
   * @return singleton
   */
  public static IndexBuilder getInstance() {
    return INSTANCE;
  }

  @Override
  protected IndexRequestContent addPropertyMapping(final IndexRequestContent builder, final boolean useDataTypes, final boolean storeAllProps) {
    // Gets its own list from createStringMultiFields, so the same ci and raw rules apply as for
    // pxInsName.
    builder.addField(new StringField("pyClassName")
        .analyzeField(true)
        .storeField(true)
        .addMultiFields(createStringMultiFields(useDataTypes, storeAllProps)));

    //For multitenancy
    builder.addField(new StringField("_tenantoverrides")
      .analyzeField(true)
      .storeField(false));
    // A boolean flag that is not stored, placed alongside the analyzed _tenantoverrides field.
    builder.addField(new BooleanField("_hiddenfromtenant")
          .storeField(false));

    return builder;
  }

  @Override
  public String getIndexName() {
    return "data";
  }
}
