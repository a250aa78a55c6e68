package com.lanritec.belvarex.data.internal.clipboard.mapping;

import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.EmptyMappingOption;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * The <code>ClipboardEntityImpl</code> class represents a mapping entity that is bound to the clipboard page tree of
 * the PRPC system.
 */

public class ClipboardEntityImpl extends AbstractEntity implements ClipboardEntity
{
  /**
   * This is "" for entities built without a parent entity. The parent-based constructor also turns
   * a null pageClass into "".
   */
  private String pageClass                  = "";
  private EmptyMappingOption emptyMappingOption  = EmptyMappingOption.DEFAULT;

  /**
   * Constructs a <code>ClipboardEntityImpl</code> instance with the specified name and an empty context.
   * 
   * @param name
   */
  public ClipboardEntityImpl( final String name )
  {
    // Depth 0 with the EMPTY context gives a root-level entity.
    this(name, 0, EntityMapImpl.EMPTY);
  }

  /**
   * Constructs a <code>ClipboardEntityImpl</code> instance from the specified entity name and dotted context string.
   * 
   * @param name
   *          the entity type that is mapped from the clipboard page
   * @param context
   *          the dot-delimited context string that identifies the on-clipboard page structure
   */
  public ClipboardEntityImpl( final String name, final String context )
  {
    this.name = StringUtils.defaultString(name);
    this.context = EntityMapImpl.parseDottedContext(context);
    // Depth equals the number of parsed context elements, so "a.b" gives depth 2.
    this.depth = this.context.length;
  }

  /**
   * Constructs a <code>ClipboardEntityImpl</code> instance from the specified entity name and context property name
   * vector. The latter is a list of property names, one (or more) of which identifies an on-clipboard page structure.
   * 
   * @param name
   *          the entity type that is mapped from the clipboard page
   * @param context
   *          the list of property names that identify the on-clipboard page structure
   */
  public ClipboardEntityImpl( final String name, final String... context )
  {
    this(name, context.length, context);
  }
  
  /**
   * Constructs a <code>ClipboardEntityImpl</code> instance from the specified entity name and context property name
   * vector. 
   * @param name
   *          the entity type that is mapped from the clipboard page
   * @param emptyMappingOption the behavior to take if the destination mapping entity is empty
   * @param context
   *          the list of property names that identify the on-clipboard page structure
   */
  public ClipboardEntityImpl( final String name, final EmptyMappingOption emptyMappingOption, final String... context )
  {
    this(name, emptyMappingOption, context.length, context);
  }

  /**
   * Constructs a <code>ClipboardEntityImpl</code> instance from the specified entity name and context property name
   * vector, padded to the specified context depth. This latter is a list of property names, one (or more) of which
   * identifies an on-clipboard page structure.
   * 
   * @param name
   *          the entity type that is mapped from the clipboard page
   * @param depth
   *          the depth of the context
   * @param context
   *          the list of property names that identify the on-clipboard page structure
   */
  public ClipboardEntityImpl( final String name, final int depth, final String... context )
  {
    this(name, EmptyMappingOption.DEFAULT, depth, context);
  }
  
  /**
   * Constructs a <code>ClipboardEntityImpl</code> instance from the specified entity name and context property name
   * vector, padded to the specified context depth. This latter is a list of property names, one (or more) of which
   * identifies an on-clipboard page structure.
   * 
   * @param name
   *          the entity type that is mapped from the clipboard page
   * @param emptyMappingOption the behavior to take if the destination mapping entity is empty
   * @param depth
   *          the depth of the context
   * @param context
   *          the list of property names that identify the on-clipboard page structure
   */
  public ClipboardEntityImpl( final String name, final EmptyMappingOption emptyMappingOption, final int depth, final String... context )
  {
    // The depth may differ from context.length. normalizeContext reconciles the two, and a
    // defensive copy of its result is stored.
    this.name = StringUtils.defaultString(name);
    this.emptyMappingOption = emptyMappingOption;
    this.depth = depth;

    // assure context elements validity
    final String[] temp = EntityMapImpl.normalizeContext(depth, context);
    this.context = new String[temp.length];
    System.arraycopy(temp, 0, this.context, 0, temp.length);
  }

  public ClipboardEntityImpl( final String name, final ClipboardEntity context )
  {
    this(name, context, null);
  }

  public ClipboardEntityImpl( final String name, final ClipboardEntity context, final String pageClass )
  {
    this(name, context, pageClass, EmptyMappingOption.DEFAULT);
  }
  
  /**
   * Name and context come from the parent entity through setName and setContextFromParentEntity. A
   * null parent is treated as name "" with a null context.
   */
  public ClipboardEntityImpl( final String name, final ClipboardEntity context, final String pageClass, final EmptyMappingOption emptyMappingOption )
  {
    setName(name);
    setContext(context);
    this.pageClass = StringUtils.defaultString(pageClass);
    this.emptyMappingOption = emptyMappingOption;
    
  }

  public void setContext( final ClipboardEntity context )
  {
    String name = "";
    String[] ctx = null;
    if (context != null)
    {
      name = context.getName();
      ctx = context.getContext();
    }

    setContextFromParentEntity(name, ctx);
  }

  @Override
  public int getDepth()
  {
    return depth;
  }

  @Override
  public String getPageClass()
  {
    return pageClass;
  }

  /**
   * Returns the computed hash code for this <code>ClipboardEntityImpl</code> instance.
   */

  @Override
  public int hashCode()
  {
    // The hash combines the name with the display string. Equal entities share name, depth and
    // compared context, and so hash alike only while displayString depends on nothing else.
    return (name.hashCode() ^ toString().hashCode());

  }

  /**
   * pageClass and emptyMappingOption are ignored. Two entities differing only in those compare
   * equal.
   */
  @Override
  public boolean equals( final Object obj )
  {
    if (this == obj)
    {
      return true;
    }

    if (obj instanceof ClipboardEntityImpl)
    {
      final ClipboardEntityImpl that = (ClipboardEntityImpl) obj;
      if (name.equals(that.getName()))
      {
        if (depth == that.depth)
          return EntityMapImpl.contextsEqual(depth, context, that.getContext());
      }
    }

    return false;
  }
  
  @Override
  public String toString()
  {
    return EntityMapImpl.displayString(name, depth, context);
  }

  // strategy: by removing the last element from the context array and pushing it
  // in as the name
  @Override
  public ClipboardEntity inferParentFromContext()
  {
    ClipboardEntity parent = new ClipboardEntityImpl("");
    String[] contextOfParent = new String[0];
    if (context.length > 0)
    {

      contextOfParent = Arrays.copyOfRange(context, 0, context.length - 1);
      parent = new ClipboardEntityImpl(context[context.length - 1], contextOfParent);
    }
    return parent;
  }

  @Override
  public EmptyMappingOption getEmptyMappingOption()
  {
    return emptyMappingOption;
  }
  
}
