/*
 * Supplies the mapping for the index named "help" through a single shared instance. It replaces
 * createIndexMapping entirely, so none of the common fields or dynamic templates are added. Both
 * flags are ignored, which makes the typed and untyped mappings identical.
 */
package com.lanritec.platform.pegasearch.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.StringField;

/**
 * Index mapping configuration for the help index
 */
public class HelpIndexBuilder extends AbstractIndexBuilder {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final HelpIndexBuilder INSTANCE = new HelpIndexBuilder();

  private HelpIndexBuilder() {
  }

  public static IndexBuilder getInstance() {
    return INSTANCE;
  }

  @Override
  protected IndexRequestContent createIndexMapping(final IndexRequestContent builder, final boolean useDataTypes, final boolean storeAllProps) {
    // The title value is also copied into _instancename, which is declared below as an analyzed,
    // stored field.
    builder.addField(new StringField("title")
        .analyzeField(true)
        .storeField(true)
        .addCopyToField("_instancename"));

    builder.addField(new StringField("relativeURL")
        .analyzeField(false)
        .storeField(true));

    builder.addField(new StringField("_instancename")
        .analyzeField(true)
        .storeField(true));

    // _content is analyzed for searching but not stored.
    builder.addField(new StringField("_content")
        .analyzeField(true)
        .storeField(false));

    return builder;
  }

  @Override
  public String getIndexName() {
    return "help";
  }
}
