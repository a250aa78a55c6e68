/*
 * Scalar part that holds a fixed string together with the Java string literal that stands for it
 * in generated code. The literal is built once, in the constructor, by escaping the value and
 * wrapping it in double quotes, and getJava returns it unchanged. The static factory resolves a
 * name written inside parentheses against the assembler's rule definition and wraps the resulting
 * string.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

public class QuotedString
implements
  IScalarPart
{
  private static final String VERSION = ModuleVersion.register("$Id: QuotedString.java 596 2009-10-05 15:57:42Z devuser1 $");
  private static final LogHelper oLog = new LogHelper( QuotedString.class );


  private final String mValue;
  private final String mGeneratedJava;

  public QuotedString( final String aValue )
  {
    super();
    mValue = aValue;
    // The stored literal includes its surrounding quotes, so the value abc becomes "abc" and can
    // be pasted straight into generated source.
    mGeneratedJava = "\"" + StringUtils.escapeIntoJavaString( aValue ) + "\"";
  }

  /** {@inheritDoc} */
  @Override
  public String getJava()
  {
    return mGeneratedJava;
  }

  public static QuotedString createStreamDefinitionDirective( final StreamBuilderAssembler aAssembler,
                                                              final String aInput )
  {
    // Only the first '(' and the first ')' are used, so "def(title)" looks up title. A missing
    // ')', or a ')' that comes before the '(', makes substring throw. With no '(' the lookup name
    // starts at index 0.
    final int nStartParen = aInput.indexOf( '(' );
    final int nEndParen   = aInput.indexOf( ')' );
    final String sLookupName = aInput.substring( nStartParen + 1, nEndParen );
    return new QuotedString( aAssembler.getDefinition().getString( sLookupName ) );
  }
}
