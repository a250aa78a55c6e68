/*
 * Static factories for the two resolver kinds whose constructors are package-private. Each one
 * fixes the IL type, and for fields the reference class, so callers pass only the enum constant or
 * the Field.
 */
package com.lanritec.platform.codegeneration.il.nodes.references;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

import java.lang.reflect.Field;

public class PlatformReferences
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static ILReferenceResolver createC2VOpRef(FUAUtil.C2VOp op)
  {
    // Every C2VOp reference gets the COMPARE_TWO_VALUES_OP record type.
    return new PlatformEnumReferenceResolver<FUAUtil.C2VOp>(PlatformRecords.COMPARE_TWO_VALUES_OP, op);
  }

  public static ILReferenceResolver createPropInfoModeFieldRef(Field field)
  {
    // Type is always ILScalar.CHARACTER and reference is always PropertyInfo, whatever field is
    // passed.
    return new PlatformFieldReferenceResolver(ILScalar.CHARACTER, PropertyInfo.class, field);

  }

}
