package com.lanritec.platform.indexer.internal.storage.srs.serializer;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;

import javax.inject.Inject;

/**
 * This Generator is used to generate whether the work object is external
 */
public class WorkIsExternalGenerator implements PropertyValueGenerator {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ClassInfoFacade classInfoFacade;

  /**
   * Injects ClassInfoFacade into the Class as a dependency
   * @param classInfoFacade
   */
  @Inject
  public WorkIsExternalGenerator(ClassInfoFacade classInfoFacade) {
    this.classInfoFacade = classInfoFacade;
  }

  @Override
  public String getGeneratorName() {
    return WorkIsExternalGenerator.class.getSimpleName();
  }

  /**
   * Generates the value of the field telling whether the work object is external
   * @param property
   * @param clipboardPage
   * @return true if the class is external or the page is marked as externally mapped, otherwise false
   */
  @Override
  public Object generateValue(IndexableProperty property, ClipboardPage clipboardPage) {
    String appliesToClass = clipboardPage.getStringIfPresent("pxObjClass");
    // With no class name there is nothing to look up, so a missing or empty pxObjClass yields
    // false and the facade is never called.
    if (Strings.isNullOrEmpty(appliesToClass)) {
      return false;
    }

    // The class-level check runs first and short-circuits. Only when it is false is the page flag
    // read, and Boolean.parseBoolean treats null or any text other than "true" (in any case) as
    // false.
    return classInfoFacade.isExternal(appliesToClass) || Boolean
        .parseBoolean(clipboardPage.getStringIfPresent("pzIsExternalMapped"));

  }

}
