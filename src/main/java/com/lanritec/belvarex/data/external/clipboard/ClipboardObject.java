/*
 * Common contract for nodes of the clipboard tree, pages and properties alike. Each node knows its
 * parent, and the lookup methods walk that parent chain to find the enclosing page, group,
 * property, directory, thread or top-level page. Nodes also carry flags for synchronization,
 * encoding, decoding and thread-family membership. The nested enum supplies a type code and a
 * default value for each basic property type.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;

public abstract interface ClipboardObject
{
  public static final String VERSION = ModuleVersion.register("$Id: ClipboardObject.java 203249 2016-07-13 10:06:34Z JaneDoe $");
  /**
   * Shared logger registered under ReferencePropertyLink rather than this interface, so its output
   * appears under that class.
   */
  public static final LogHelper oLogReferenceInformation = new LogHelper(ReferencePropertyLink.class);

  public abstract ClipboardPage getParentPage();
  
  public abstract ClipboardPage getParentPageOrGroup();
  
  public abstract ClipboardProperty getParentProperty();
  
  public abstract ClipboardObject getParent();
  
  
  public abstract void setParent(ClipboardObject aParent);

  
  public abstract void setParent(ClipboardObject aParent, boolean aIsInThreadFamily);
  
  public abstract PageDirectory getDirectory();

  
  public abstract boolean isSynchronized();
  
  public abstract void setSynchronized(boolean aIsSynchronized);
  
  public abstract void setIsBeingEncoded(boolean aIsBeingEncoded);
  
  public abstract void setIsBeingDecoded(boolean aIsBeingDecoded);
  
  public abstract boolean isBeingEncoded();
  
  public abstract boolean isBeingDecoded();
  
  public abstract PRThread getThread();
  
  public abstract boolean isInThreadFamily();
  
  public abstract ClipboardPage getTopLevelPage();
  
  public abstract ClipboardPage getTopLevelPage(String aExcludingClass);
  
  public abstract String getTopLevelPageClass(String aExcludingClass);
  
  public abstract ClipboardPage getTopLevelPageOfClass(String aClass);
  
  /**
   * Each constant pairs a one-character type code, read through getType, with the value returned
   * by getDefaultValue. TYPE_JAVAOBJECT has null as its default, and DATE reuses
   * ClipboardPropertyAPI.oFallbackDate instead of creating its own value.
   */
  public static enum DefaultValueForType
  {
    INTEGER('N', Integer.valueOf(0)), 
    DOUBLE('E', Double.valueOf(0.0D)), 
    DATE('D', ClipboardPropertyAPI.oFallbackDate), 
    BOOLEAN('S', Boolean.valueOf(false)), 
    BIGDECIMAL('R', BigDecimal.ZERO), 
    STRING('T', ""), 
    TYPE_JAVAOBJECT( 'j', null );
    
    private char mTargetType;
    private Object mDefaultValue;
    
    private DefaultValueForType(char aTargetType, Object aDefaultValue)
    {
      mTargetType = aTargetType;
      mDefaultValue = aDefaultValue;
    }
    
    public char getType()
    {
      return mTargetType;
    }
    
    public Object getDefaultValue()
    {
      return mDefaultValue;
    }
  }
}
