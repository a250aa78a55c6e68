package com.lanritec.platform.indexer.internal.storage.srs.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;

/**
 * This Generator is used to generate the case instance name field value
 */
public class WorkInstanceNameGenerator implements PropertyValueGenerator {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public String getGeneratorName() {
    // The generator is identified by its simple class name, so renaming the class changes the name
    // it is registered under.
    return WorkInstanceNameGenerator.class.getSimpleName();
  }

  /**
   * Generates the value of the field as the Case Instance Name (pyID) of the object
   * @param property
   * @param clipboardPage
   * @return the pyID value of the page, if present
   */
  @Override
  public Object generateValue(IndexableProperty property, ClipboardPage clipboardPage) {
    // Any null check or default value for a page without pyID comes from getStringIfPresent,
    // because this generator adds neither.
    return clipboardPage.getStringIfPresent("pyID");
  }

}
