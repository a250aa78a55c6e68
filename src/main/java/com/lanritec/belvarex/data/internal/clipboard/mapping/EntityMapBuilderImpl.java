/*
 * Builds the pieces of a clipboard-to-JSON mapping: JSON and clipboard entities, empty
 * EntityMapImpl instances, and whole maps loaded from a stored model rule. Each create method just
 * constructs the matching implementation class with the caller's arguments, and no builder state
 * is kept between calls. buildEntityMapFromModel looks up a Rule-Obj-Model record by applies-to
 * class and model name, checks the current thread's authorization against that record, and hands
 * it to ClipboardJSONMapAssembler when its format is JSON. Lookup failures from the database come
 * back as PRRuntimeException.
 */
package com.lanritec.belvarex.data.internal.clipboard.mapping;

import com.lanritec.belvarex.data.internal.clipboard.mapping.json.ClipboardJSONMapAssembler;
import com.lanritec.belvarex.data.internal.clipboard.mapping.json.JSONEntityImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.ElementType;
import com.lanritec.belvarex.pub.clipboard.mapping.EmptyMappingOption;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMap;
import com.lanritec.belvarex.pub.clipboard.mapping.EntityMapBuilder;
import com.lanritec.belvarex.pub.clipboard.mapping.JSONEntity;
import com.lanritec.belvarex.pub.clipboard.mapping.MappingDirection;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

public class EntityMapBuilderImpl implements EntityMapBuilder
{



  private static final LogHelper oLog = new LogHelper(EntityMapBuilderImpl.class);

  @Override
  public JSONEntity createJSONEntity(String name, String... context)
  {
    JSONEntity entity = new JSONEntityImpl(name, context);
    return entity;
  }

  @Override
  public JSONEntity createAnonymousJSONEntity(String... context)
  {
    // Passes ElementType.CURRENT where the named overload takes a name, so the entity stands for
    // the current element rather than a named property; EntityMapImpl sets usesCurrentKeyword when
    // it maps an entity whose JSON property type is CURRENT.
    JSONEntity entity = new JSONEntityImpl(ElementType.CURRENT, context);
    return entity;
  }



  @Override
  public ClipboardEntity createClipboardEntity(String name, String... context)
  {
    ClipboardEntity entity = new ClipboardEntityImpl(name, context);
    return entity;
  }
  
  /**
   * Create a ClipboardEntity with the given behavior for empty mappings.
   * 
   * @param name
   * @param emptyMappingOption
   * @param context
   * @return
   */
  @Override
  public ClipboardEntity createClipboardEntity(String name, EmptyMappingOption emptyMappingOption, String... context)
  {
    return new ClipboardEntityImpl(name, emptyMappingOption, context);
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.clipboard.mapping.EntityMapBuilder#createEntityMap(com.lanritec.belvarex.pub.clipboard.mapping.MappingDirection)
   */
  @Override
  public EntityMap createEntityMap(MappingDirection direction)
  {
    // The new map starts with empty inbound and outbound trees, so it reports auto-map mode until
    // mappings are added, and pxSubscript is already in its skip set.
    return new EntityMapImpl(direction);
  }

  @Override
  public JSONEntity createJSONEntity(String name, JSONEntity context)
  {
    // Same as the string-context overload, but the parent path comes from an existing entity
    // instead of a list of context tokens.
    JSONEntity entity = new JSONEntityImpl(name, context);
    return entity;
  }

  @Override
  public JSONEntity createAnonymousJSONEntity(JSONEntity context)
  {
    JSONEntity entity = new JSONEntityImpl(ElementType.CURRENT, context);
    return entity;
  }



  @Override
  public ClipboardEntity createClipboardEntity(String name, ClipboardEntity context)
  {
    ClipboardEntity entity = new ClipboardEntityImpl(name, context);
    return entity;
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.clipboard.mapping.EntityMapBuilder#createClipboardEntity(java.lang.String, com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity, java.lang.String)
   */
  @Override
  public ClipboardEntity createClipboardEntity(String name, ClipboardEntity context, String pageClass)
  {
    return new ClipboardEntityImpl(name, context, pageClass);
  }
  
  @Override
  public ClipboardEntity createClipboardEntity(String name, ClipboardEntity context, String pageClass, EmptyMappingOption emptyMappingOption)
  {
    return new ClipboardEntityImpl(name, context, pageClass, emptyMappingOption);
  }

  @Override
  public EntityMap buildEntityMapFromModel(String aClass, String aName, PublicAPI tools) throws PRRuntimeException 
  {
    EntityMap map = null;
    try
    {
      
      // The three keys together select one rule: the fixed object class plus the model's
      // applies-to class and model name.
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-Obj-Model");
      keys.putString("pyClassName", aClass);
      keys.putString("pyModelName", aName);
      
      ClipboardPage modelPage = tools.getDatabase().open(keys, false);
      
      // A null page means no such rule exists, which is reported before any authorization check
      // because the check needs the page.
      if (modelPage == null)
      {
        throw new PRRuntimeException(
          String.format(
            "Could not find Rule-Obj-Model %s with applies to class %s in the database", aName, aClass));
      }
      
      PRThread thread = tools.getThread();
      // The access check is made against the loaded model page as well as the class, so a missing
      // page never reaches this call.
      boolean authorizedToExec = ((IAuthorization) thread.getAuthorization()).haveAccessWithFrame(thread, aClass, 4, modelPage);
      
      if (!authorizedToExec)
        throw new PRRuntimeException("You are not authorized to execute Rule-Obj-Model " + aClass + " " + aName);
      
      
      // Only the "JSON" format is handled, and any other value ends in an exception, so a normal
      // return always carries an assembled map.
      switch (modelPage.getString("pyDataModelFormat"))
      {
        case "JSON":
          map = new ClipboardJSONMapAssembler(modelPage, tools).assembleMap();
          break;
        default:
          throw new PRRuntimeException("Cannot create a mapping for pyDataModelFormat=%s", modelPage.getString("pyDataModelFormat"));
      }
    }
    catch (DatabaseException e)
    {
      // Database errors from the rule lookup are rethrown as PRRuntimeException, so callers deal
      // with a single unchecked exception type.
      throw new PRRuntimeException(e);
    }
    return map;
  }


}
