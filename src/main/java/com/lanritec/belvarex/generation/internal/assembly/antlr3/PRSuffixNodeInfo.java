/*
 * Describes one suffix step of a reference: its name, its selector kind with selector text or a
 * nested selector expression, and links to a reference node and a calculated collection type.
 * Nodes come from the factories, the selector is filled by setSelector or the five-argument
 * factory, and describe renders name and selector as indented text, recursing into a non-constant
 * selector expression. generateAnalysisPage exports only the object class and text.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

public class PRSuffixNodeInfo extends PRNodeInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: PRSuffixNodeInfo.java 161957 2015-11-05 19:02:10Z JohnDoe $"); //$NON-NLS-1$

  /**
   * Constants for suffixes having selectors.
   */
  public static final int SELECTOR_NONE = 0;
  /**
   * describe switches on these values, and the five-argument getInstance stores the selector
   * enum's ordinal, so that enum's order must match these numbers for describe to pick the right
   * case.
   */
  public static final int SELECTOR_EMPTY = 1;
  public static final int SELECTOR_STRING = 2;
  public static final int SELECTOR_INTEGER = 3;
  public static final int SELECTOR_AID_SIMPLE = 4;
  public static final int SELECTOR_AID_INSERT = 5;
  public static final int SELECTOR_EXPRESSION = 6;

  private ImmutablePropertyInfo calculatedCollectionType;
  private boolean isLinkedReference;
  private String mSuffixName;
  /**
   * Starts at 0, SELECTOR_NONE, until a selector is set, which describe renders with no
   * parentheses.
   */
  private int mSelectorType;
  private String mSelectorText;
  private String mRepeatTypeForCurrent;
  private boolean mCurrentValidForRuleType;
  private PRNodeInfo mSelectorExpression;
  private PRReferenceNodeInfo mReferenceNode;
  private boolean mRefNameOnly;

  private PRSuffixNodeInfo()
  {
    super();
  }

  /**
   * Only this factory runs initialize; the other two set fields directly.
   */
  public static PRSuffixNodeInfo getInstance()
  {
    PRSuffixNodeInfo ni = null;
    if (ni == null)
    {
      ni = new PRSuffixNodeInfo();
      ni.initialize();
    }
    return ni;
  }

  public static PRSuffixNodeInfo getInstance(String aText)
  {
    PRSuffixNodeInfo ni = null;
    if (ni == null)
    {
      ni = new PRSuffixNodeInfo();
    }
    ni.setText(aText);
    return ni;
  }

  /**
   * aSelectorKind must be non-null because its ordinal is read; the selector text and node are
   * stored as given.
   */
  public static PRSuffixNodeInfo getInstance(String aName, String aText, IPRNodeInfo.SelectorType aSelectorKind, String aSelectorValue,
      PRNodeInfo aSelectorNode)
  {
    PRSuffixNodeInfo ni = null;
    if (ni == null)
    {
      ni = new PRSuffixNodeInfo();
    }
    ni.mSuffixName = aName;
    ni.setText(aText);
    ni.mSelectorType = aSelectorKind.ordinal();
    ni.mSelectorText = aSelectorValue;
    ni.mSelectorExpression = aSelectorNode;
    return ni;
  }

  /**
   * Sets kind, text and expression together so they stay consistent; aSelectorType should be one
   * of the SELECTOR constants.
   */
  public void setSelector(int aSelectorType, String aSelectorText, PRNodeInfo aExpression)
  {
    mSelectorType = aSelectorType;
    mSelectorText = aSelectorText;
    mSelectorExpression = aExpression;
  }

  public String getSuffixName()
  {
    return mSuffixName;
  }

  public void setSuffixName(String aSuffixName)
  {
    mSuffixName = aSuffixName;
  }

  public int getSelectorType()
  {
    return mSelectorType;
  }

  public String getSelectorText()
  {
    return mSelectorText;
  }

  public PRNodeInfo getSelectorExpression()
  {
    return mSelectorExpression;
  }

  public String getRepeatTypeForCurrent()
  {
    return mRepeatTypeForCurrent;
  }

  public void setRepeatTypeForCurrent(String aValue)
  {
    mRepeatTypeForCurrent = aValue;
  }

  public boolean getCurrentValidForRuleType()
  {
    return mCurrentValidForRuleType;
  }

  public void setCurrentValidForRuleType(boolean aValue)
  {
    mCurrentValidForRuleType = aValue;
  }

  public PRReferenceNodeInfo getReferenceNode()
  {
    return mReferenceNode;
  }

  public void setReferenceNode(PRReferenceNodeInfo aReferenceNode)
  {
    mReferenceNode = aReferenceNode;
  }

  public boolean isRefNameOnly()
  {
    return mRefNameOnly;
  }

  public void setRefNameOnly(boolean aRefNameOnly)
  {
    mRefNameOnly = aRefNameOnly;
  }

  /**
   * Unlike the reference node, no class name is exported here.
   */
  public ClipboardPage generateAnalysisPage()
  {
    ClipboardPage cpInfo = ClipboardPageFactory.acquire();

    cpInfo.putString("pxObjClass", "Embed-Translation-Reference"); //$NON-NLS-1$
    cpInfo.putString("pyReferencePart", getText()); //$NON-NLS-1$
    return cpInfo;
  }

  /**
   * Example: name "Items" with SELECTOR_INTEGER and text "1" at level 0 gives "[PRSuffixNode]
   * Items(1)" followed by a newline.
   */
  public String describe(int aLevel)
  {
    StringBuffer returnValue = new StringBuffer(256);
    Constants.tabs(returnValue, aLevel);
    returnValue.append("[PRSuffixNode] ").append(mSuffixName); //$NON-NLS-1$
    switch (mSelectorType)
    {
      case SELECTOR_EMPTY:
        returnValue.append("()"); //$NON-NLS-1$
        break;
      case SELECTOR_STRING:
      case SELECTOR_INTEGER:
      case SELECTOR_AID_SIMPLE:
        returnValue.append("(").append(mSelectorText).append(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        break;
      case SELECTOR_AID_INSERT:
        returnValue.append("(").append(mSelectorText); //$NON-NLS-1$
        // Insert selectors print the selector text right after the open parenthesis, then the
        // expression: a constant inline, anything else on following lines one level deeper, with
        // the closing parenthesis on its own indented line.
        if (mSelectorExpression instanceof PRConstantNodeInfo)
        {
          returnValue.append(mSelectorExpression.getText());
          returnValue.append(")"); //$NON-NLS-1$
        }
        else
        {
          returnValue.append("\n"); //$NON-NLS-1$
          returnValue.append(mSelectorExpression.describe(aLevel + 1));
          Constants.tabs(returnValue, aLevel);
          returnValue.append(")"); //$NON-NLS-1$
        }
        break;
      case SELECTOR_EXPRESSION:
        returnValue.append("("); //$NON-NLS-1$
        // Both expression cases need a non-null selector expression, since null fails the
        // instanceof test and then has describe called on it.
        if (mSelectorExpression instanceof PRConstantNodeInfo)
        {
          returnValue.append(mSelectorExpression.getText());
          returnValue.append(")"); //$NON-NLS-1$
        }
        else
        {
          returnValue.append("\n"); //$NON-NLS-1$
          returnValue.append(mSelectorExpression.describe(aLevel + 1));
          Constants.tabs(returnValue, aLevel);
          returnValue.append(")"); //$NON-NLS-1$
        }
        break;
      // SELECTOR_NONE and unknown values add nothing after the name.
      default:
        break;
    }
    returnValue.append("\n"); //$NON-NLS-1$
    return returnValue.toString();
  }

  public ImmutablePropertyInfo getCalculatedCollectionType()
  {
    return calculatedCollectionType;
  }

  public void setCalculatedCollectionType(ImmutablePropertyInfo calculatedCollectionType)
  {
    this.calculatedCollectionType = calculatedCollectionType;
  }

  public boolean isLinkedReference()
  {
    return isLinkedReference;
  }

  public void setLinkedReference(boolean aIsLinkedReference)
  {
    isLinkedReference = aIsLinkedReference;
  }
}
