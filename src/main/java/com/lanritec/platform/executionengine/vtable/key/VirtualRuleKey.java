/*
 * Identifies a virtual rule table entry by object class name and a group-by key derived from an
 * instance id, and also carries the class definition and an optional declarative rule name.
 * Instances can be reused: init fills the fields and caches the hash, clean empties them, and the
 * copy constructor clones one. Equality and hashing look only at the class name and the group-by
 * key, so keys that differ only in rule name or definition object count as equal in hashed
 * collections.
 */
package com.lanritec.platform.executionengine.vtable.key;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.platform.executionengine.runtime.RuleHandle;

import java.util.function.Function;

public class VirtualRuleKey implements RuleHandle {

  private static final String VERSION =
      ModuleVersion.register("$Id: VirtualRuleKey.java 96446 2014-07-03 16:08:38Z SampleUser $");

  protected String pxObjClass;
  protected ClassDefinition pxObjectClassDef;
  protected String groupByKey;
  protected String ruleName;  // declarative rule name

  /**
   * Cached by generateHashCode during init, and hashCode returns it without recomputing. clean
   * leaves it untouched, so it keeps the old value until the next init.
   */
  protected int hashcode;

  public VirtualRuleKey() {}

  public VirtualRuleKey(VirtualRuleKey original) {
    this.pxObjectClassDef = original.pxObjectClassDef;
    this.pxObjClass = original.pxObjClass;
    this.groupByKey = original.groupByKey;
    this.ruleName = original.ruleName;
    // Copies the cached hash instead of recomputing it; it still matches because the same two
    // fields it is built from are copied.
    this.hashcode = original.hashcode;
  }

  public void clean() {
    pxObjClass = null;
    pxObjectClassDef = null;
    groupByKey = null;
    ruleName = null;
  }

  public void init(ClassDefinition defPxObjectClass, String insId, Function<String, String> aFactoryFn) {
    init(defPxObjectClass, insId, null, aFactoryFn);
  }

  public void init(ClassDefinition pxObjectClassDef, String pxInsId, String ruleName, Function<String, String> aFactoryFn) {
    this.pxObjectClassDef = pxObjectClassDef;
    this.pxObjClass = pxObjectClassDef.getUCName();
    // pxObjectClassDef must be non-null, and so must pxInsId when no function is given. A given
    // function's result is used as is; otherwise the id is upper-cased, so 'abc-1' becomes
    // 'ABC-1'.
    this.groupByKey = aFactoryFn != null ? aFactoryFn.apply(pxInsId) : pxInsId.toUpperCase();
    this.ruleName = ruleName;
    generateHashCode();
  }

  public String getGroupByKey() {
    return this.groupByKey;
  }

  public String getObjClass() {
    return this.pxObjClass;
  }

  public ClassDefinition getObjClassDefinition() {
    return pxObjectClassDef;
  }

  public String getRuleName() {
    return this.ruleName;
  }

  @Override
  public int hashCode() {
    return hashcode;
  }

  private void generateHashCode() {
    final int prime = 31;

    int result = 1;
    // With both fields null this gives 31*1 = 31, then 31*31 = 961.
    result = prime * result + ((groupByKey == null) ? 0 : groupByKey.hashCode());
    result = prime * result + ((pxObjClass == null) ? 0 : pxObjClass.hashCode());
    hashcode = result;
  }


  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof VirtualRuleKey)) {
      return false;
    }
    VirtualRuleKey other = (VirtualRuleKey) obj;
    if (groupByKey == null) {
      if (other.groupByKey != null) {
        return false;
      }
    }
    else if (!groupByKey.equals(other.groupByKey)) {
      return false;
    }
    if (pxObjClass == null) {
      if (other.pxObjClass != null) {
        return false;
      }
    }
    else if (!pxObjClass.equals(other.pxObjClass)) {
      return false;
    }
    return true;
  }

  public String toKeyString() {
    return new StringBuilder().append(String.format("%s : %s", pxObjClass, groupByKey)).toString();
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append(String.format("hashCode: %d; identity: %d; pxObjClass: '%s'; insId: '%s'",
        hashCode(), System.identityHashCode(this), this.pxObjClass, this.groupByKey));
    return s.toString();
  }

}
