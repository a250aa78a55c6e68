package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

/**
* Class to store type information relative to expression tree
*/

public abstract class PRNodeInfo
{
  // Constants
  public static final String COPYRIGHT =
  "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
  com.lanritec.belvarex.priv.ModuleVersion.register ("$Id: PRNodeInfo.java,v 1.22 2006/04/26 21:10:38 jdoe Exp $");

  // Private fields
  private char  mPegaType;
  private TypeCodesPega  mTSPegaType;
  private TypeCodesJava    mTSJavaType;
  private char mPromotedPegaType;
  private TypeCodesPega  mTSPromotedPegaType;
  private TypeCodesJava    mTSPromotedJavaType;
  private ImmutablePropertyInfo      mPropertyInfo;
  private ClassInfo      mClassInfo = null;
  /**
   * An empty string, not null, is the unused state, and initialize restores it.
   */
  private String      mPropertyName = "";
  private char        mMode;
  private String      mText;

  /**
   * mValueForm describes the particular kind of value carried by
   * this expression, for example a plain value or a clipboard reference.
   */
  private TypeCodesValueForm mValueForm = TypeCodesValueForm.VFORM_VALUE;

  // Restore to unused state
  public void initialize()
  {
    // '\0' means never set, while '?' means it was explicitly set to null through the setters.
    mPegaType = '\0';
    mTSPegaType = null;
    mTSJavaType = null;
    mPromotedPegaType = '\0';
    mTSPromotedPegaType = null;
    mTSPromotedJavaType = null;
    mPropertyInfo = null;
    mClassInfo = null;
    mPropertyName = "";
    mMode = '\0';
    mText = null;
    mValueForm = TypeCodesValueForm.VFORM_VALUE;
  }

  // Getters & setters
  public void setPegaType( TypeCodesPega aPegaType )
  {
    mTSPegaType = aPegaType;
    if ( aPegaType != null ) {
      mPegaType = aPegaType.getRulesType();
    } else {
      mPegaType = '?';
    }
  }

  /**
   * Never returns null; an unset type reads as UNKNOWN. The promoted getters, by contrast, can
   * return null.
   */
  public TypeCodesPega getPegaType()
  {
    if( mTSPegaType == null ) {
      return TypeCodesPega.UNKNOWN;
    }
    return mTSPegaType;
  }

  public void setJavaType( TypeCodesJava aJavaType )
  {
    mTSJavaType = aJavaType;
  }

  public TypeCodesJava getJavaType()
  {
    if ( mTSJavaType == null ) {
      return TypeCodesJava.UNKNOWN;
    }
    return mTSJavaType;
  }

  public void setMode( char aMode )
  {
    mMode = aMode;
  }

  public char getMode()
  {
    return mMode;
  }

  public void setText(String aText)
  {
    mText = aText;
  }

  public String getText()
  {
    return mText;
  }

  public void setPromotedPegaType(TypeCodesPega aPromotedPegaType)
  {
    mTSPromotedPegaType = aPromotedPegaType;
    if ( aPromotedPegaType != null ) {
      mPromotedPegaType = aPromotedPegaType.getRulesType();
    } else {
      mPromotedPegaType = '?';
    }
  }

  public TypeCodesPega getPromotedPegaType()
  {
    return mTSPromotedPegaType;
  }

  public void setPromotedJavaType ( TypeCodesJava aPromotedJavaType )
  {
      mTSPromotedJavaType = aPromotedJavaType;
  }

  public TypeCodesJava getPromotedJavaType()
  {
    return mTSPromotedJavaType;
  }

  public void setPropertyInfo( ImmutablePropertyInfo aPropertyInfo )
  {
    mPropertyInfo = aPropertyInfo;
  }

  public void setClassInfo( ClassInfo aClassInfo )
  {
    mClassInfo = aClassInfo;
  }

  public void setPropertyName( String aPropName )
  {
    mPropertyName = aPropName;
  }

  public ImmutablePropertyInfo getPropertyInfo()
  {
    return mPropertyInfo;
  }

  public ClassInfo getClassInfo()
  {
    return mClassInfo;
  }

  public String getPropertyName()
  {
    return mPropertyName;
  }

  public void setValueForm( TypeCodesValueForm aGeneratedType )
  {
    mValueForm = aGeneratedType;
  }

  public TypeCodesValueForm getValueForm()
  {
    return mValueForm;
  }

  /**
   * This method is overridden from the Object class. It returns the string
   * representation of this object ( for debugging purposes only )
   * @return   String
   */
  public String toString()
  {
    StringBuffer returnValue = new StringBuffer();
    returnValue.append("mJavaType :").append( mTSJavaType == null ? "" : mTSJavaType.getName()).append( "\n");
    returnValue.append("mPegaType :").append((int)mPegaType).append( ":").append(mPegaType).append( "\n");
    returnValue.append("mMode :").append(mMode).append( "\n");
    returnValue.append("mText :").append( mText).append( "\n");
    returnValue.append("mPromotedPegaType :").append((int)mPromotedPegaType).append( ":").append(mPromotedPegaType).append( "\n");
    returnValue.append("mPromotedJavaType :").append( mTSPromotedJavaType == null ? "" : mTSPromotedJavaType.getName()).append( "\n");
    returnValue.append("mValueForm :").append( mValueForm == null ? "" : mValueForm.toString() ).append( '\n' );
    returnValue.append("mPropertyInfo :").append( mPropertyInfo).append( "\n");
    return returnValue.toString();
  }

  /**
   * This method returns a String representation of the different TYPE-related
   * variables in this object: the text, the Pega type and promoted Pega type,
   * and the Java type and promoted Java type.
   * @return String
   */
  public String toTypeString()
  {
    // The buffer comes from a pool and is exchanged for a String at the end, so it must not be
    // kept.
    StringBuffer buf = StringBufferFactory.acquire(512);

    buf.append( "{").append( mText ).append( "} ");
    buf.append( "{pt: ").
        append( mTSPegaType == null ? "nil" : mTSPegaType.getName() ).
        append( " -> ").
        append( mTSPromotedPegaType == null ? "nil" : mTSPromotedPegaType.getName() ).
        append( "} ");
    buf.append( "{jt: ").
        append( mTSJavaType == null ? "nil" : mTSJavaType.getName() ).
        append( " -> ").
        append( mTSPromotedJavaType == null ? "nil" : mTSPromotedJavaType.getName() ).
        append( "} ");

    return StringBufferFactory.exchangeForString(buf);
  }

  /**
   * Cause setPegaType() and setJavaType() to be called by accepting a "corresponding"
   * TypeCodesPega object and getting a pntr to the TypeCodesJava object.
   * @param aPegaType a parameter of type TypeCodesPega
   */
  public void setTypesFromPegaType( TypeCodesPega aPegaType )
  {
    setPegaType( aPegaType );
    // aPegaType must be non-null here, although setPegaType on its own accepts null.
    setJavaType( aPegaType.getJavaType() );
  }

  public void setPromotedTypesFromPegaType( TypeCodesPega aPegaType )
  {
    setPromotedPegaType( aPegaType );
    setPromotedJavaType( aPegaType.getJavaType() );
  }
}
