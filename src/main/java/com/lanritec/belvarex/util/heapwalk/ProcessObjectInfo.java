/*
 * Carries one walked object's id and class and the byte sizes counted for it while the walker
 * visits its fields. The walker adds reference and primitive sizes to it, and accumulateSubObject
 * rolls each child's three totals into its parent's sub-object size, so a parent's sub-object size
 * holds the sum of all its children's totals. primitiveSize gives the per-type byte counts, and
 * decoratedClassName adds a readable form to primitive array names.
 */
package com.lanritec.belvarex.util.heapwalk;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ProcessObjectInfo
  implements Cloneable
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: ProcessObjectInfo.java,v 1.4 2006/04/26 21:11:02 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(ProcessObjectInfo.class);

  /**
   * Package-private fields that the walker and InstanceCount read and update directly.
   */
  Long mInstance = null;
  Class mClass = null;
  boolean mIsArray = false;
  Class mArrayComponentType = null;
  /**
   * Bytes from primitive fields or elements, bytes from reference slots, and the rolled-up totals
   * of children.
   */
  int mPrimitiveSize = 0;
  int mReferenceSize = 0;
  int mSubObjectSize = 0;

  public ProcessObjectInfo(Long aObjectId, Class aClass)
  {
    mInstance = aObjectId;
    mClass = aClass;
    if(mClass.isArray())
    {
      mIsArray = true;
      mArrayComponentType = mClass.getComponentType();
    }
  }

  /**
   * Object.clone makes a field-by-field copy, so the Long and Class references are shared with the
   * copy.
   */
  public Object clone()
  throws CloneNotSupportedException
  {
    return super.clone();
  }

  /**
   * Adds the child's three totals, for example 8 + 4 + 12, giving 24.
   */
  public void accumulateSubObject(ProcessObjectInfo aSubInfo)
  {
    if(aSubInfo == null)
    {
      return;
    }
    mSubObjectSize += (aSubInfo.mPrimitiveSize + aSubInfo.mReferenceSize + aSubInfo.mSubObjectSize);
  }

  /**
   * For an array info, each element is sized by its component type; for example, a char[5] adds 5
   * × 2 = 10 bytes.
   */
  public void primitiveArray(int aLength)
  {
    if(mIsArray)
    {
      mPrimitiveSize += (aLength * primitiveSize(mArrayComponentType));
    }
    else
    {
      mPrimitiveSize += (aLength * primitiveSize(mClass));
    }
  }

  /**
   * Byte size of a primitive type. void and any non-primitive class fall through to 4, the same
   * width counted for a reference.
   */
  public static int primitiveSize(Class aClass)
  {
    if(aClass == boolean.class)
    {
      return 1;
    }
    else if(aClass == char.class)
    {
      return 2;
    }
    else if(aClass == byte.class)
    {
      return 1;
    }
    else if(aClass == short.class)
    {
      return 2;
    }
    else if(aClass == int.class)
    {
      return 4;
    }
    else if(aClass == long.class)
    {
      return 8;
    }
    else if(aClass == float.class)
    {
      return 4;
    }
    else if(aClass == double.class)
    {
      return 8;
    }
    else if(aClass == void.class)
    {
      return 4;
    }
    return 4;
  }

  /**
   * Appends the Java source form to one- and two-level primitive array names, so "[I" becomes "[I
   * (int[])". Object arrays and deeper arrays are returned unchanged.
   */
  public static String decoratedClassName(Class aClass)
  {
    String cName = aClass.getName();
    if(cName.startsWith("[["))
    {
      if("[[B".equals(cName))
      {
        cName = "[[B (byte[][])";
      }
      else if("[[C".equals(cName))
      {
        cName = "[[C (char[][])";
      }
      else if("[[D".equals(cName))
      {
        cName = "[[D (double[][])";
      }
      else if("[[F".equals(cName))
      {
        cName = "[[F (float[][])";
      }
      else if("[[I".equals(cName))
      {
        cName = "[[I (int[][])";
      }
      else if("[[J".equals(cName))
      {
        cName = "[[J (long[][])";
      }
      else if("[[S".equals(cName))
      {
        cName = "[[S (short[][])";
      }
      else if("[[Z".equals(cName))
      {
        cName = "[[Z (boolean[][])";
      }
      else if("[[V".equals(cName))
      {
        cName = "[[V (void[][])";
      }
    }
    else if(cName.startsWith("["))
    {
      if("[B".equals(cName))
      {
        cName = "[B (byte[])";
      }
      else if("[C".equals(cName))
      {
        cName = "[C (char[])";
      }
      else if("[D".equals(cName))
      {
        cName = "[D (double[])";
      }
      else if("[F".equals(cName))
      {
        cName = "[F (float[])";
      }
      else if("[I".equals(cName))
      {
        cName = "[I (int[])";
      }
      else if("[J".equals(cName))
      {
        cName = "[J (long[])";
      }
      else if("[S".equals(cName))
      {
        cName = "[S (short[])";
      }
      else if("[Z".equals(cName))
      {
        cName = "[Z (boolean[])";
      }
      else if("[V".equals(cName))
      {
        cName = "[V (void[])";
      }
    }
    return cName;
  }

}
