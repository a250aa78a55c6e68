/*
 * Describes one inference-engine variable: its class and property names, property path, flavor,
 * scope and evaluation mode. The main constructor resolves property metadata (mode, key, label)
 * through the dictionary, walking the class's database ancestors when the class itself lacks the
 * property. The network-class copy constructor derives trackability, target status and a
 * bracketed, comma-separated rule-key string from a VariableDesignation source. For scope 2,
 * getRulesThatUseString builds that string lazily from the index purpose map instead. Each
 * getPropertyName call also bumps an access counter.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.util.Iterator;

public class VariableDescription {

  private static final LogHelper oLog = new LogHelper(VariableDescription.class);

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: VariableDescription.java,v 1.38 2006/06/02 16:14:44 jdoe Exp $");

  /**
   * Single-character evaluation mode codes; chainingEvaluationModeToString turns them into display
   * text, and any other character displays as "Unknown".
   */
  public static final char EVALUATE_WHEN_INPUTS_CHANGE = 'i';
  public static final char EVALUATE_WHEN_MISSING_OR_EMPTY = 'e';
  public static final char EVALUATE_WHEN_MISSING = 'm';
  public static final char EVALUATE_ALWAYS = 'a';
  public static final char DEFAULT_EVALUATE_MODE = EVALUATE_WHEN_INPUTS_CHANGE;

  /**
   * Taken from PropertyReferencePool; the copy constructors share the same reference object, and
   * setPropertyPath replaces it with a new pooled one.
   */
  private PropertyReference mPropertyPathRef;
  private final String mClassName;
  private final String mPropertyName;
  private final int mFlavor;
  private final int mScope;
  private char mEvaluationMode;
  private char mPropertyMode;
  private String mPropertyKey;
  private String mPropertyLabel;
  /**
   * Starts empty, copy constructors copy it, and setFullPropertyPath ignores null, so
   * getFullPropertyPath does not return null.
   */
  private String mFullPropertyPath = "";

  /**
   * Left null by the main constructor, set to "" by the plain copy constructor and to the given
   * name by the network copy constructor.
   */
  private String mNetworkClassName;

  /**
   * Only the network copy constructor with a VariableDesignation source sets this; in every other
   * case it stays false.
   */
  private boolean mShouldBeTrackable;

  protected boolean mIsTarget = false;

  /**
   * Holds rule keys as "[k1,k2]"; empty until one of the builders fills it.
   */
  protected String mRulesThatUseString = "";

  protected long mAccessCount = 0;

  //specify a string representation of the scope of this variable.
  public String getScopeName() {
    // Scope 1 maps to "step", 2 and 4 to "commit"; any other value, e.g. 3, stays "unknown".
    String scopeName = "unknown";
    switch (this.mScope) {
      case 1:
        scopeName = "step";
        break;
      case 2:
      case 4:
        scopeName = "commit";
        break;
    }
    return scopeName;
  }

  //get the number of times the getPropertyName() method has been called.
  public long getAccessCount() {
    return mAccessCount;
  }

  public VariableDescription(PRThread aThread, String aClassName, String aPropertyName,
                             String aPropertyPath, int aFlavor, int aScope,
                             char aEvaluationMode) {
    mClassName = aClassName;
    mFlavor = aFlavor;
    mScope = aScope;
    mPropertyName = aPropertyName;
    mPropertyPathRef = PropertyReferencePool.get(aPropertyPath, true);
    mEvaluationMode = aEvaluationMode;
    // When the class is not in the thread's dictionary, nothing more is resolved: the mode stays
    // '\0' and the key and label stay null.
    ClassInfo ci = aThread.getDictionary().getClassInfo(aClassName);
    if (ci != null) {
      ImmutablePropertyInfo pi = ((ClassInfoImpl) ci).getImmutablePropertyInfo(aPropertyName, true);
      // Property not declared on the class itself: ancestors are checked in iterator order, and
      // the first one with dictionary info that holds the property wins.
      if (pi == null) {
        ClassDefinition classDef = aThread.getDatabase().getClassDef(aClassName);
        if (classDef != null) {
          Iterator ancestorIter = classDef.getAncestorIter();
          while (ancestorIter.hasNext()) {
            ClassDefinition ancestor = (ClassDefinition) ancestorIter.next();
            String parentClassName = ancestor.getName();
            ci = aThread.getDictionary().getClassInfo(parentClassName);
            if (ci != null) {
              pi = ((ClassInfoImpl) ci).getImmutablePropertyInfo(aPropertyName, true);
              if (pi != null) {
                break;
              }
            }
          }
        }
      }

      // Key and label are looked up with the original class name, not the ancestor where the
      // property was found.
      if (pi != null) {
        mPropertyMode = pi.getMode();
        mPropertyKey = DictionaryImpl.getDictionary().getInstanceKey(aClassName, aPropertyName);
        mPropertyLabel = DictionaryImpl.getDictionary().getLabel(aClassName, aPropertyName);
      } else {
        // '?' marks a class that is known while the property was found neither on it nor on any
        // ancestor.
        mPropertyMode = '?';
      }
    }
  }

  /**
   * Copies the descriptive fields only; the network class name is reset to "", trackability is
   * false, the rule string is empty and the access count restarts at zero.
   */
  public VariableDescription(VariableDescription aSource) {
    mClassName = aSource.mClassName;
    mFlavor = aSource.mFlavor;
    mScope = aSource.mScope;
    mPropertyName = aSource.mPropertyName;
    mPropertyPathRef = aSource.mPropertyPathRef;
    mEvaluationMode = aSource.mEvaluationMode;
    mPropertyMode = aSource.mPropertyMode;
    mPropertyKey = aSource.mPropertyKey;
    mPropertyLabel = aSource.mPropertyLabel;
    mNetworkClassName = "";
    mIsTarget = aSource.mIsTarget;
    mFullPropertyPath = aSource.mFullPropertyPath;
  }

  //copy constructor with a different network class name.
  public VariableDescription(VariableDescription aSource, String aNetworkClassName) {
    // Unlike the plain copy constructor, mIsTarget is not copied here; it stays false unless the
    // source is a VariableDesignation.
    mClassName = aSource.mClassName;
    mFlavor = aSource.mFlavor;
    mScope = aSource.mScope;
    mPropertyName = aSource.mPropertyName;
    mPropertyPathRef = aSource.mPropertyPathRef;
    mEvaluationMode = aSource.mEvaluationMode;
    mPropertyMode = aSource.mPropertyMode;
    mPropertyKey = aSource.mPropertyKey;
    mPropertyLabel = aSource.mPropertyLabel;
    mNetworkClassName = aNetworkClassName;
    mFullPropertyPath = aSource.mFullPropertyPath;

    if (aSource instanceof VariableDesignation) {
			VariableDesignation varDesig = (VariableDesignation)aSource;

			//trackable when it is an auto target or some rule uses it.
      mShouldBeTrackable = varDesig.isAutoTarget() || varDesig.getRulesThatUse().size() > 0;

      // Target status is recomputed from the source's auto-target flag and its compute list; the
      // source's own mIsTarget is not read.
      mIsTarget = varDesig.isAutoTarget() || varDesig.getRulesThatCompute().size() > 0;

      ListOfObject listToUse = null;

      // A trackable variable records its using rules; otherwise the string lists the computing
      // rules, although it is stored in the same field.
      if (mShouldBeTrackable) {
        listToUse = varDesig.getRulesThatUse();
      } else {
        listToUse = varDesig.getRulesThatCompute();
      }

      // Capacity is estimated at 256 characters per rule, e.g. 3 rules ask for 768.
      StringBuffer inputRulesStringBuffer = StringBufferFactory.acquire(256 * listToUse.elementSize);
      try {
        inputRulesStringBuffer.append("[");

        for (int i = 0; i < listToUse.elementSize; i++) {
          RuleDesignation rd = (RuleDesignation) listToUse.valueTable[i];
          // Null slots are skipped; a comma follows an entry unless it sits in the last slot, e.g.
          // keys A and B give "[A,B]".
          if (rd != null) {
            inputRulesStringBuffer.append(rd.getRuleKey());
            if ((i + 1) < listToUse.elementSize) {
              inputRulesStringBuffer.append(",");
            }
          }
        }

        inputRulesStringBuffer.append("]");
      } finally {
        // The exchange runs in finally, so the buffer is handed back even if reading a rule key
        // throws.
        mRulesThatUseString = StringBufferFactory.exchangeForString(inputRulesStringBuffer);
      }
    }
  }

  public String getRulesThatUseString() {
    // Built once, on first call, only for scope 2; "[]" is non-empty, so an empty result is not
    // rebuilt. The cast throws ClassCastException for a scope-2 object that is not an
    // IndexVariableDescription.
    if (mScope == 2 && mRulesThatUseString.length() == 0) {
			//build the list from the rule keys in the index's purpose map.
      StringBuffer sb = StringBufferFactory.acquire(256);
      sb.append("[");
      IndexVariableDescription ivd = (IndexVariableDescription) this;
      // The loop walks defs.length and skips null slots, so only filled entries contribute keys.
      Object[] defs = ObjectArrayFactory.acquire(ivd.purposeMapSize());
      try {
        ivd.purposeMapToValueArray(defs);

        for (int i = 0; i < defs.length; i++) {
          IndexDefinition id = (IndexDefinition) defs[i];
          if (id != null) {
            String key = id.getRuleKey();
            sb.append(key);
            if ((i + 1) < defs.length) {
              sb.append(",");
            }
          }
        }
      } finally {
        // The pooled array goes back to the factory even if a rule key lookup throws.
        ObjectArrayFactory.release(defs);
      }
      sb.append("]");
      mRulesThatUseString = StringBufferFactory.exchangeForString(sb);
    }
    return mRulesThatUseString;
  }

  public boolean shouldBeTrackable() {
    return mShouldBeTrackable;
  }

  public String getPropertyPath() {
    return mPropertyPathRef.toString();
  }

  public PropertyReference getPropertyPathReference() {
    return mPropertyPathRef;
  }

  public String getClassName() {
    return mClassName;
  }

  public String getPropertyName() {
    // Counted on every call, including those made by toString and VariableDesignation.equals.
    mAccessCount++;
    return mPropertyName;
  }

  public int getFlavor() {
    return mFlavor;
  }

  public int getScope() {
    return mScope;
  }

  public char getEvaluationMode() {
    return mEvaluationMode;
  }

  public boolean isTarget() {
    return mIsTarget;
  }

  public void setEvaluationMode(char aEvaluationMode) {
    mEvaluationMode = aEvaluationMode;
  }

  /**
   * Static, so callers can format any mode code without an instance.
   */
  public static String chainingEvaluationModeToString(char aEvaluationMode) {
    switch (aEvaluationMode) {
      case EVALUATE_WHEN_INPUTS_CHANGE:
        return "When Inputs Change";
      case EVALUATE_WHEN_MISSING_OR_EMPTY:
        return "When Missing or Empty";
      case EVALUATE_WHEN_MISSING:
        return "When Missing";
      case EVALUATE_ALWAYS:
        return "Always";
      default:
        return "Unknown";
    }
  }

  public void setPropertyPath(String aPropertyPath) {
    mPropertyPathRef = PropertyReferencePool.get(aPropertyPath, true);
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    // Going through getPropertyName means each toString call also increments the access count.
    buf.append("name: \"").append(this.getPropertyName()).append("\"");
    buf.append(", ref: \"").append(this.getPropertyPath()).append("\"");
    buf.append(", flavor: \"").append(InferenceEngine.getFlavorName(this.getFlavor())).append("\"");
    buf.append(", evaluate: \"").append(chainingEvaluationModeToString(this.getEvaluationMode())).append("\"");
    buf.append(", istarget: \"").append(this.isTarget()).append("\"");
    return buf.toString();
  }

  /**
   * '?' when the property could not be resolved; '\0' when the class was unknown.
   */
  char getPropertyMode() {
    return mPropertyMode;
  }

  String getPropertyKey() {
    return mPropertyKey;
  }

  String getPropertyLabel() {
    return mPropertyLabel;
  }

  String getNetworkClassName() {
    return mNetworkClassName;
  }

  void setNetworkClassName(String aClassName) {
    mNetworkClassName = aClassName;
  }

  /**
   * A null path is ignored and the previous value is kept.
   */
  void setFullPropertyPath(String aPath) {
    if (aPath != null) {
      mFullPropertyPath = aPath;
    }
  }

  String getFullPropertyPath() {
    return mFullPropertyPath;
  }
}
