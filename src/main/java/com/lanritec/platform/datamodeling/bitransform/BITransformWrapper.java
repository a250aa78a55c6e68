/*
 * Builds, from an application data model page, the tree that Jackson writes for BI. The wrapper's
 * getters give the application, entities and override data, and each Entity, Property and
 * Association reads its own clipboard page in its constructor. The constructor first indexes every
 * class page by name and then builds the entities, so a page property can nest the properties of
 * any class of the model. Nesting goes one level down per Property, and the publishing filter of
 * entitiesAndProps applies only to an entity's own properties.
 */
package com.lanritec.platform.datamodeling.bitransform;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.datamodeling.pojo.BIPropertyDefinition;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The BI view of an application data model page (AppDataModel.getApplicationDataModel), written
 * out by Jackson: the application, one entity per class of the model with its keys, properties and
 * associations, and the overrides. Page properties whose page class is itself a class of the model
 * take that class's properties nested under them, down to maxDepth levels (1: no nesting).
 * When the overrides list publishable entities, only those classes are written, each with only the
 * properties listed for it (all of them when its list is empty); the key properties of a class are
 * always written.
 */
@JsonPropertyOrder({ "applicationName", "applicationVersion", "entities", "timeStampField", "dataTableName", "overrideValues" })
@JsonInclude(JsonInclude.Include.NON_EMPTY)
class BITransformWrapper
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  // Both the model's list of class pages and each class page's list of property pages are read
  // from this list property.
  private static final String RESULTS = "pxResults";

  private final String applicationName;
  private final String applicationVersion;
  private final List<Entity> entities = new ArrayList<>();
  private final String timeStampField;
  private final String dataTableName;
  private final Map<String, String> overrideValues;

  /** The class pages of the model by class name. */
  private final Map<String, ClipboardPage> classPages = new HashMap<>();
  // Used only while the tree is built; like classPages, it has no getter.
  private final Map<String, List<BIPropertyDefinition>> entitiesAndProps;

  BITransformWrapper(ClipboardPage appDataModel, int maxDepth, Map<String, List<BIPropertyDefinition>> entitiesAndProps,
      String timeStampField, String dataTableName, Map<String, String> overrideValues)
  {
    this.applicationName = appDataModel.getString("pyProductName");
    this.applicationVersion = appDataModel.getString("pyProductVersion");
    this.timeStampField = timeStampField;
    this.dataTableName = dataTableName;
    // A null map becomes empty, and with NON_EMPTY an empty map is left out of the output
    // altogether.
    this.overrideValues = overrideValues == null ? Collections.<String, String>emptyMap() : overrideValues;
    // Null means no filter: every class of the model becomes an entity.
    this.entitiesAndProps = entitiesAndProps == null ? Collections.<String, List<BIPropertyDefinition>>emptyMap() : entitiesAndProps;

    List<ClipboardPage> pages = pages(appDataModel.getProperty(RESULTS));
    // Indexing all class pages before building any entity lets a property nest a class listed
    // after its own; when names repeat, the last page wins.
    for (ClipboardPage classPage : pages)
    {
      classPages.put(classPage.getString("pyClassName"), classPage);
    }
    for (ClipboardPage classPage : pages)
    {
      String className = classPage.getString("pyClassName");
      if (this.entitiesAndProps.isEmpty() || this.entitiesAndProps.containsKey(className))
      {
        // A maxDepth of 0 or below is treated as 1, so nothing nests. With maxDepth 3, a top
        // property nests at depth 2 and again at depth 1, where nesting stops, giving three
        // levels.
        entities.add(new Entity(classPage, Math.max(maxDepth, 1)));
      }
    }
  }

  public String getApplicationName()
  {
    return applicationName;
  }

  public String getApplicationVersion()
  {
    return applicationVersion;
  }

  public List<Entity> getEntities()
  {
    return entities;
  }

  public String getTimeStampField()
  {
    return timeStampField;
  }

  public String getDataTableName()
  {
    return dataTableName;
  }

  public Map<String, String> getOverrideValues()
  {
    return overrideValues;
  }

  private static List<ClipboardPage> pages(ClipboardProperty list)
  {
    List<ClipboardPage> pages = new ArrayList<>();
    if (list != null)
    {
      // Clipboard list indexes start at 1 and run up to and including size; a missing list gives
      // an empty result.
      for (int i = 1; i <= list.size(); i++)
      {
        pages.add(list.getPageValue(i));
      }
    }
    return pages;
  }

  /** The properties of a class page that are written: all, or the listed ones and the keys. */
  private List<ClipboardPage> publishedProperties(ClipboardPage classPage, List<String> keys)
  {
    List<ClipboardPage> all = pages(classPage.getProperty(RESULTS));
    List<BIPropertyDefinition> listed = entitiesAndProps.get(classPage.getString("pyClassName"));
    if (listed == null || listed.isEmpty())
    {
      return all;
    }
    // Keys go into the name set first, so they are written even when not listed. Keys [pyID] and
    // listed [Status] give pyID and Status, in the class page's order; listed names the page lacks
    // are ignored.
    Set<String> names = new HashSet<>(keys);
    for (BIPropertyDefinition def : listed)
    {
      names.add(def.getPropertyName());
    }
    List<ClipboardPage> published = new ArrayList<>();
    for (ClipboardPage property : all)
    {
      if (names.contains(property.getString("pyPropertyName")))
      {
        published.add(property);
      }
    }
    return published;
  }

  // Inner, not static, because its constructor calls publishedProperties of the wrapper being
  // built.
  @JsonPropertyOrder({ "name", "label", "type", "keys", "properties", "associations" })
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public class Entity
  {
    private final String name;
    private final String label;
    private final String type;
    private final List<String> keys = new ArrayList<>();
    private final List<Property> properties = new ArrayList<>();
    private final List<Association> associations = new ArrayList<>();

    Entity(ClipboardPage classPage, int depth)
    {
      name = classPage.getString("pyClassName");
      label = classPage.getString("pyLabel");
      type = classPage.getString("pyMetadataType");
      // Keys are read before the properties because publishedProperties needs them to keep the key
      // properties.
      for (ClipboardPage key : pages(classPage.getProperty("pyClassKeysList")))
      {
        keys.add(key.getString("pyKeyName"));
      }
      for (ClipboardPage property : publishedProperties(classPage, keys))
      {
        properties.add(new Property(property, depth));
      }
      for (ClipboardPage association : pages(classPage.getProperty("pyAssociations")))
      {
        associations.add(new Association(association));
      }
    }

    public String getName()
    {
      return name;
    }

    public String getLabel()
    {
      return label;
    }

    public String getType()
    {
      return type;
    }

    public List<String> getKeys()
    {
      return keys;
    }

    public List<Property> getProperties()
    {
      return properties;
    }

    public List<Association> getAssociations()
    {
      return associations;
    }
  }

  // Inner, not static, because nesting looks up classPages of the wrapper being built.
  @JsonPropertyOrder({ "name", "label", "mode", "type", "pageClass", "properties" })
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public class Property
  {
    private final String name;
    private final String label;
    private final String mode;
    private final String type;
    private final String pageClass;
    private final List<Property> properties = new ArrayList<>();

    Property(ClipboardPage property, int depth)
    {
      name = property.getString("pyPropertyName");
      label = property.getString("pyLabel");
      mode = property.getString("pyPropertyMode");
      type = property.getString("pyStringType");
      // Any mode containing Page, such as Page or PageList, keeps its page class; other modes get
      // an empty one, which NON_EMPTY omits.
      pageClass = mode.contains("Page") ? property.getString("pyPageClass") : "";
      ClipboardPage embedded = classPages.get(pageClass);
      // Only page classes of the model are nested, and a class that nests itself stops at depth 1.
      // Nested properties are all of the embedded class's properties, because the publishing
      // filter does not apply to them.
      if (depth > 1 && embedded != null)
      {
        for (ClipboardPage nested : pages(embedded.getProperty(RESULTS)))
        {
          properties.add(new Property(nested, depth - 1));
        }
      }
    }

    public String getName()
    {
      return name;
    }

    public String getLabel()
    {
      return label;
    }

    public String getMode()
    {
      return mode;
    }

    public String getType()
    {
      return type;
    }

    public String getPageClass()
    {
      return pageClass;
    }

    public List<Property> getProperties()
    {
      return properties;
    }
  }

  // Static, since it needs nothing from the wrapper.
  @JsonPropertyOrder({ "targetClass", "sourceKey", "targetKey" })
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public static class Association
  {
    private final String targetClass;
    private final String sourceKey;
    private final String targetKey;

    Association(ClipboardPage association)
    {
      ClipboardPage join = association.getPage("pySimpleJoin");
      targetClass = join.getString("pyTargetClass");
      // Only the first foreign key and the first target class key are read, so a join on several
      // keys is written with its first pair only.
      sourceKey = join.getString(".pyForeignKeys(1).pyKeyName");
      targetKey = join.getString(".pyClassKeysList(1).pyKeyName");
    }

    public String getTargetClass()
    {
      return targetClass;
    }

    public String getSourceKey()
    {
      return sourceKey;
    }

    public String getTargetKey()
    {
      return targetKey;
    }
  }
}
