/*
 * A JSON-side mapping entity: a name plus a depth and an array of context keys held in inherited
 * fields, with an optional ElementType. Constructors take the context as a dotted string, a key
 * array, an explicit depth or a parent JSONEntity, and typed entities use the type's text as their
 * name. Equality compares the name, the depth and the context keys up to that depth. The string
 * form, which the hash also uses, comes from EntityMapImpl.displayString.
 */
package com.lanritec.belvarex.data.internal.clipboard.mapping.json;

import com.lanritec.belvarex.data.internal.clipboard.mapping.AbstractEntity;
import com.lanritec.belvarex.data.internal.clipboard.mapping.EntityMapImpl;
import com.lanritec.belvarex.pub.clipboard.mapping.ElementType;
import com.lanritec.belvarex.pub.clipboard.mapping.JSONEntity;

import org.apache.commons.lang.StringUtils;

public class JSONEntityImpl extends AbstractEntity implements JSONEntity {

  private ElementType type = null;

  public JSONEntityImpl(String name) {
    this(name, EntityMapImpl.EMPTY);
  }

  public JSONEntityImpl(String name, String context) {
    setName(name);
    this.context = EntityMapImpl.parseDottedContext(context);
    // The depth is the number of keys parsed from the dotted string.
    setContext(this.context.length, this.context);
  }

  public JSONEntityImpl(String name, String... context) {
    this(name, context.length, context);
  }

  public JSONEntityImpl(String name, int index) {
    // The index becomes the depth and the key array is null.
    this(name, index, (String[])null);
  }

  public JSONEntityImpl(String name, int depth, String... context) {
      setName(name);
      setContext(depth, context);
  }
  
  public JSONEntityImpl(ElementType type, String... context) {
    setType(type);
    setName(getType().toString());
    // A null context array gives depth 0.
    int depth = (null != context ? context.length : 0);
    setContext(depth, context);
  }

  public JSONEntityImpl(ElementType type, JSONEntity context) {
    setType(type);
    setName(getType().toString());
    setContext(context);
  }

  public JSONEntityImpl(String name, JSONEntity context) {
    setName(name);
    setContext(context);
  }

  public void setContext(JSONEntity context) {
    String name = "";
    String ctx[] = null;
    if (context != null) {
      // A parent with a null name is recorded under the CURRENT type's text; with no parent, the
      // name is empty and the keys are null.
      name = (context.getName() == null) ? ElementType.CURRENT.toString() : context.getName();
      ctx = context.getContext();
    }
    setContextFromParentEntity(name, ctx);
  }

  void setContext(int depth, String... context) {
    this.depth = depth;
    setContext(context);
  }

  @Override
  public int getDepth() {
    return depth;
  }

  public ElementType getType() {
    return type;
  }

  void setType(ElementType type) {
    this.type = type;
  }

  @Override
  public int hashCode() {
    return name.hashCode() ^ toString().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof JSONEntity) {
      JSONEntityImpl that = (JSONEntityImpl)obj;
      if (this.name.equals(that.getName()) && this.depth==that.depth
          && EntityMapImpl.contextsEqual(depth, this.context, that.context)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public ElementType getJSONPropertyType() {
    return type;
  }

  @Override
  public String toString() {
    return EntityMapImpl.displayString(this.displayName(), depth, context);
  }
  
  public String displayName() {
    // A blank name falls back to the type's text, so anonymous typed entities still have a display
    // name.
    if (StringUtils.isBlank(name) && type != null) {
      return type.toString();
    }
    return name;
  }

}
