/*
 * Turns a class name and a list of requested property references into an index description for the
 * structure services. The public describe checks that the class is known, of an indexed kind and
 * that the kind's indexing is on. It then reads the class's search model page from the data model
 * cache and picks the index name. The protected describe builds the references into a name tree
 * and walks it against the dictionary, recursing into embedded page classes. The model page drives
 * both the returnable flags and whether returnable values are stored under the model prefix.
 */
package com.lanritec.platform.pegasearch.internal.structure;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.indexer.IndexDescription;
import com.lanritec.platform.pegasearch.indexer.PropertyDescription;
import com.lanritec.platform.pegasearch.indexer.PropertyDescriptionFactory;
import com.lanritec.platform.pegasearch.indexer.PropertyType;
import com.lanritec.platform.pegasearch.indexer.internal.AbstractDocument;
import com.lanritec.platform.pegasearch.indexer.internal.CachedEntry;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataTagRelevantRecordsCacheImpl;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Describes how the search index holds a class: the index its instances go to (the class's
 * dedicated index when its search model names one, else the index of its kind: rule, work or
 * data) and the requested properties as the dictionary defines them. A property listed in the
 * class's custom search properties is returnable as that list says, and a returnable one is held
 * where the indexer stores it (under the model prefix); properties of embedded pages are described
 * nested in their page property.
 */
public class IndexDescriptionHelper {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  protected final FTSSettings ftsSettings;
  protected final FTSDataModelCacheImpl dataCache;
  protected final PRDataProviderForModules dataProvider;
  protected final PRThread thread;

  /**
   * The relevant-records cache is accepted but not kept, which is why a subclass may pass null for
   * it.
   */
  public IndexDescriptionHelper(FTSSettings ftsSettings, FTSDataModelCacheImpl dataCache, PRDataProviderForModules dataProvider,
                                FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache, PRThread thread) {
    this.ftsSettings = ftsSettings;
    this.dataCache = dataCache;
    this.dataProvider = dataProvider;
    this.thread = thread;
  }

  /**
   * Empty when the class is unknown, of no indexed kind, or its kind's indexing is off.
   */
  public Optional<IndexDescription> describe(String className, String tenantId, Collection<String> properties) {
    Dictionary dictionary = thread.getDictionary();
    if (dictionary.getClassInfo(className) == null) {
      return Optional.empty();
    }
    // The kind is decided by ancestry, so a class outside Rule-, Work- and Data- gets no
    // description even though the dictionary knows it.
    IndexType type = indexTypeOf(dictionary, className);
    if (type == null || !ftsSettings.isIndexingEnabled(type)) {
      return Optional.empty();
    }
    ClipboardPage model = modelPage(className, tenantId);
    String dedicated = model == null ? null : model.getStringIfPresent("pyIndexName");
    // A missing model or a blank pyIndexName falls back to the kind's lower-case name; a model
    // naming its own index sends the class there instead.
    String indexName = StringUtils.isBlank(dedicated) ? type.asLowerString() : dedicated;
    return Optional.of(describe(indexName, type, className, model, properties));
  }

  /**
   * Shared by the standard and custom paths. The model may be null, and references the dictionary
   * does not know for the class are dropped without error.
   */
  protected IndexDescription describe(String indexName, IndexType type, String className, ClipboardPage model,
                                      Collection<String> properties) {
    Map<String, Boolean> returnable = returnableProperties(model);
    // The indexer stores a returnable custom search property's value under the model prefix,
    // except in a dedicated index that holds all properties.
    boolean modelPrefix = model != null && (StringUtils.isBlank(model.getStringIfPresent("pyIndexName"))
        || !StringUtils.interpretBoolean(model.getStringIfPresent("pyIsReturnAllPropertiesInSearch")));
    // The requested references as a tree of property names (subscripts dropped), so that several
    // references into one embedded page give one description with all their nested properties.
    Names requested = new Names();
    // Blank references are skipped, and duplicate references merge into the same tree branch, so
    // each name is described once.
    for (String property : properties) {
      if (!StringUtils.isBlank(property)) {
        Names level = requested;
        // For example ".Customer.Address(1).City" and "Customer.Name" give Customer holding
        // Address (which holds City) and Name.
        for (String name : trimDot(property).split("\\.")) {
          // The pattern removes everything from the first opening parenthesis up to a closing one
          // at the end, so "Address(1)" and "Address(Home)" both become "Address".
          level = level.computeIfAbsent(name.replaceAll("\\(.*\\)$", ""), n -> new Names());
        }
      }
    }
    // Keyed by the top-level name; a top-level property the dictionary does not know adds no
    // entry.
    ImmutableMultimap.Builder<String, PropertyDescription> described = ImmutableMultimap.builder();
    for (Map.Entry<String, Names> property : requested.entrySet()) {
      describe(className, property.getKey(), "", property.getValue(), returnable, modelPrefix)
          .ifPresent(d -> described.put(property.getKey(), d));
    }
    return new Description(indexName, type, described.build());
  }

  /**
   * Null when the cache has no entry for the class and tenant; the last argument passes the
   * settings' choice of whether to use data instances.
   */
  protected ClipboardPage modelPage(String className, String tenantId) {
    CachedEntry entry = dataCache.get(className, tenantId, thread, ftsSettings.useDataInstances());
    return entry == null ? null : entry.getModelPage();
  }

  /**
   * Checked in the order rule, work, data, and the first ancestor match wins; null means no
   * indexed kind. The three base classes must be known to the dictionary, since their class info
   * is dereferenced.
   */
  private static IndexType indexTypeOf(Dictionary dictionary, String className) {
    if (dictionary.getClassInfo("Rule-").isAncestorOf(className)) {
      return IndexType.RULE;
    } else if (dictionary.getClassInfo("Work-").isAncestorOf(className)) {
      return IndexType.WORK;
    } else if (dictionary.getClassInfo("Data-").isAncestorOf(className)) {
      return IndexType.DATA;
    }
    return null;
  }

  /** The custom search properties of the class's model, by name, with their returnable flag. */
  private static Map<String, Boolean> returnableProperties(ClipboardPage model) {
    Map<String, Boolean> returnable = new HashMap<>();
    ClipboardProperty rows = model == null ? null : model.getIfPresent("pyFTSIndexProperties");
    if (rows != null) {
      // Each element is a property holding a row page. Its name is stored without a leading dot so
      // it matches the dotted storage paths built in describe. A name listed twice keeps the flag
      // of its last row.
      Iterator<?> it = rows.iterator();
      while (it.hasNext()) {
        ClipboardPage row = ((ClipboardProperty) it.next()).getPageValue();
        returnable.put(trimDot(row.getString("pyPropertyName")),
            StringUtils.interpretBoolean(row.getString("pyIsReturnableInSearch")));
      }
    }
    return returnable;
  }

  /**
   * Recursive: for a nested name, className is the embedded page class and parentPath is the
   * dotted path of the enclosing pages, the same form the returnable map is keyed by.
   */
  private Optional<PropertyDescription> describe(String className, String name, String parentPath, Names nestedNames,
                                                Map<String, Boolean> returnable, boolean modelPrefix) {
    ImmutablePropertyInfo info = thread.getDictionary().getImmutablePropertyInfo(className, name);
    if (info == null) {
      return Optional.empty();
    }
    // For example, City inside Address gets the storage name "Address.City".
    String storageName = parentPath.isEmpty() ? name : parentPath + "." + name;
    // Every page mode becomes a nested description stored at the page path. A single page gets a
    // null page type; only lists and groups get PAGE_LIST or PAGE_GROUP.
    if (info.isModePage() || info.isModePageList() || info.isModePageGroup()) {
      Map<String, PropertyDescription> nested = new HashMap<>();
      for (Map.Entry<String, Names> child : nestedNames.entrySet()) {
        describe(info.getEmbeddedPageClass(), child.getKey(), storageName, child.getValue(), returnable, modelPrefix)
            .ifPresent(d -> nested.put(child.getKey(), d));
      }
      return Optional.of(PropertyDescriptionFactory.create(name, pageType(info),
          PropertyDescriptionFactory.createStorageDescription(PropertyType.NESTED, storageName, false, false, true), nested));
    }
    // An unlisted property is returnable and keeps its plain name. A listed one takes its flag,
    // and only a listed returnable one gets the model prefix when modelPrefix is set. For example,
    // with modelPrefix set, a row "Address.City" marked returnable is stored as MODEL_PREFIX +
    // "Address.City"; marked not returnable, it stays "Address.City" and is not returnable.
    boolean isReturnable = returnable.getOrDefault(storageName, Boolean.TRUE);
    String storedName = modelPrefix && returnable.getOrDefault(storageName, Boolean.FALSE)
        ? AbstractDocument.MODEL_PREFIX + storageName : storageName;
    return Optional.of(PropertyDescriptionFactory.create(storageType(info), scalarType(info), name, storedName, isReturnable,
        false, true));
  }

  /**
   * Decimal and double share NUMBER, while time of day, identifiers and other types fall through
   * to TEXT.
   */
  private static PropertyType storageType(ImmutablePropertyInfo info) {
    if (info.hasTypeInteger()) {
      return PropertyType.INTEGER;
    } else if (info.hasTypeDecimal() || info.hasTypeDouble()) {
      return PropertyType.NUMBER;
    } else if (info.hasTypeDate()) {
      return PropertyType.DATE;
    } else if (info.hasTypeDateTime()) {
      return PropertyType.DATE_TIME;
    } else if (info.hasTypeTrueFalse()) {
      return PropertyType.BOOLEAN;
    }
    return PropertyType.TEXT;
  }

  /**
   * Keeps decimal, double, time of day, identifier and string list or group apart. The checks run
   * in order, so a property that matches more than one gets the first.
   */
  private static com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType scalarType(ImmutablePropertyInfo info) {
    if (info.hasTypeInteger()) {
      return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.INTEGER;
    } else if (info.hasTypeDecimal()) {
      return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.DECIMAL;
    } else if (info.hasTypeDouble()) {
      return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.DOUBLE;
    } else if (info.hasTypeDate()) {
      return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.DATE;
    } else if (info.hasTypeDateTime()) {
      return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.DATETIME;
    } else if (info.hasTypeTimeOfDay()) {
      return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.TIMEOFDAY;
    } else if (info.hasTypeTrueFalse()) {
      return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.TRUEFALSE;
    } else if (info.hasTypeIdentifier()) {
      return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.IDENTIFIER;
    } else if (info.isModeStringList()) {
      return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.STRING_LIST;
    } else if (info.isModeStringGroup()) {
      return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.STRING_GROUP;
    }
    return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.TEXT;
  }

  private static com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType pageType(ImmutablePropertyInfo info) {
    if (info.isModePageList()) {
      return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.PAGE_LIST;
    } else if (info.isModePageGroup()) {
      return com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType.PAGE_GROUP;
    }
    return null;
  }

  /**
   * Removes one leading dot only, so references and list rows compare the same with or without it.
   */
  private static String trimDot(String property) {
    return property.startsWith(".") ? property.substring(1) : property;
  }

  /** Requested property names, each with the names requested inside it. */
  private static final class Names extends LinkedHashMap<String, Names> {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Immutable as long as the multimap given to it is, as the helper's ImmutableMultimap is.
   */
  static final class Description implements IndexDescription {
    private final String name;
    private final IndexType type;
    private final Multimap<String, PropertyDescription> properties;

    Description(String name, IndexType type, Multimap<String, PropertyDescription> properties) {
      this.name = name;
      this.type = type;
      this.properties = properties;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public IndexType getIndexType() {
      return type;
    }

    @Override
    public Multimap<String, PropertyDescription> getProperties() {
      return properties;
    }
  }
}
