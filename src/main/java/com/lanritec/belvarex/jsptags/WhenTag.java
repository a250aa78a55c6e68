package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.jsptags.when.WhenTagSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;

import javax.servlet.jsp.JspTagException;

/**
 * Allows for the conditional visitation of the body of the tag if the 'test' attribute is <code>true</code>. If the
 * expression set for the 'test' attribute evaluates to <code>false</code> then this tag never visits its body.
 */
public class WhenTag extends WhenTagSupport
{
  /**
   * Object versioning information.
   */
  private static final String VERSION = ModuleVersion.register("$Id: WhenTag.java 493 2009-09-14 22:23:56Z mjones $");

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = -2195527848269905908L;

  private static final LogHelper oLog = new LogHelper(WhenTag.class);

  private String mTest;
  private boolean mJava;
  private String mName;

  /**
   * Sets the <code>Test</code> attribute.  This attribute can be 'true' or an expression that evaluates to 'true'.
   * 
   * @param aTest The <code>Test</code> attribute.
   */
  public void setTest(String aTest)
  {
    mTest = aTest;
  }

  /**
   * Returns the <code>Test</code> attribute.
   * 
   * @return The <code>Test</code> attribute.
   */
  public String getTest()
  {
    return mTest;
  }

  /**
   * Indicates that text following this tag is intended to have Java escaping rules applied to it.
   * 
   * @param aJava The <code>Java</code> attribute.
   */
  public void setJava(boolean aJava)
  {
    mJava = aJava;
  }

  /**
   * Returns the <code>Java</code> attribute.
   * 
   * @return The <code>Java</code> attribute.
   */
  public boolean getJava()
  {
    return mJava;
  }

  /**
   * Sets the <code>Name</code> attribute. The value of the <code>Name</code> attribute should be the name of a property
   * on the clipboard.
   * 
   * @param aName The <code>Name</code> attribute.
   */
  public void setName(String aName)
  {
    mName = aName;
  }

  /**
   * Returns the <code>Name</code> attribute.
   * 
   * @return The <code>Name</code> attribute.
   */
  public String getName()
  {
    return mName;
  }

  /**
   * Resets the state of this tag.
   */
  public void cleanForReuse()
  {
    // All three attributes go back to their defaults so a pooled tag instance carries nothing into
    // its next use.
    mTest = null;
    mJava = false;
    mName = null;
  }

  /**
   * Evaluates the <code>test</code> expression or attribute and determines whether the <code>when</code> tag's body
   * should be evaluated.
   *
   * @param aStreamAPI The API to the stream.
   * @param aTest A string representing an expression that evaluates to true or false.
   * @param aName The name of a property.
   * @param aJava Indicates if Java escaping should be applied to the output.
   *
   * @return <code>true</code> or <code>false</code> depending on whether <code>test</code> is true or false.
   */
  public static boolean evaluateWhen(PegaStreamAPI aStreamAPI, String aTest, String aName, boolean aJava)
  {
    try
    {
      // The stream tools signal failure with a checked JspTagException; it is wrapped in an
      // unchecked PRRuntimeException so this static helper can be called from code that does not
      // declare it.
      return PREngineProvider.getGen().getStreamTools().evaluateWhen(aStreamAPI, aTest, aName, aJava);
    }
    catch (JspTagException ex)
    {
      throw new PRRuntimeException(ex);
    }
  }

  /**
   * Evaluates whether the tag should be processed.
   * 
   * @return <code>true</code> if the tag should be processed, <code>false</code> otherwise.
   * 
   * @exception JspTagException if an exceptional condition occurs.
   */
  protected boolean condition() throws JspTagException
  {
    // The body is visited only when this returns true; the test, the property name and the Java
    // escaping flag are all passed through unchanged.
    return evaluateWhen(getToolsAPI(), getTest(), getName(), getJava());
  }
}
