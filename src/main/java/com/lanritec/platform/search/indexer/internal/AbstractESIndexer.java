/*
 * Builds Elasticsearch delete-by-filter queries and keeps text values within the indexed term size
 * limit. The delete call itself is left to subclasses through executeDeleteQuery.
 */
package com.lanritec.platform.search.indexer.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexExecutor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.util.BytesRef;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public abstract class AbstractESIndexer implements IndexExecutor {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private static final LogHelper oLog = new LogHelper(AbstractESIndexer.class);

  @Override
  public long deleteDocuments(List<Map<String,String>> filterPropertiesMap,String... indices)
  {
    // Each map becomes a clause in which every term must match, and the maps are joined with
    // should, so a document matching any one map is deleted. Example: maps {a=1,b=2} and {c=3}
    // give (a=1 AND b=2) OR c=3.
    BoolQueryBuilder finalQueryBuilder = QueryBuilders.boolQuery();
    for(Map<String,String> filterProperties : filterPropertiesMap)
    {
      Set<String> keySet = filterProperties.keySet();
      BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();

      for (String key : keySet) {
        // The tenant key is compared case-insensitively. A blank value drops the condition;
        // otherwise documents match that tenant or have no _tenantid field at all.
        if ("_tenantid.raw".equalsIgnoreCase(key)) {
          if (StringUtils.isBlank(filterProperties.get(key))) {
            continue;
          }
          queryBuilder.must(QueryBuilders.boolQuery()
              .should(QueryBuilders.termQuery(key, filterProperties.get(key)))
              .should(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery("_tenantid"))));
        } else {
          queryBuilder.must(QueryBuilders.termQuery(key, filterProperties.get(key)));
        }
      }
      finalQueryBuilder.should(queryBuilder);
    }
    return executeDeleteQuery(finalQueryBuilder, indices);
  }

  protected abstract long executeDeleteQuery(BoolQueryBuilder queryBuilder, String... indices);

  @Override
  public String getTruncatedValueIfSizeExceeds(String name, String value, String pzInsKey) {
    String result = value;
    // A UTF-16 char encodes to at most three UTF-8 bytes, so 8191 chars stay under 32766 bytes and
    // the byte conversion runs only for longer strings; a null value throws NullPointerException
    // here.
    if (result.length() > 8191) // checks only for string, but if there are multi-byte characters there is some chance of exception again, so check for bytes
    {
      final BytesRef ref = new BytesRef(result);
      if (ref.length > 32766)
      {
          oLog.warn("Property {} for pzInsKey {} exceeds limit for text fields. Given value will be shorten to {} bytes."+
                  " This may cause incorrect results for queries referring to removed part of value.", name, pzInsKey, 32766);
          // Keeps the first 32766 UTF-8 bytes of the value and decodes them back to a string.
          result = new BytesRef(ref.bytes, ref.offset, 32766 - ref.offset).utf8ToString();
      }
    }
    return result;
  }

  protected String getDefaultType(IndexContent indexContent) {
    // Falls back to "def" when the content's type was set to null.
    return indexContent.getDefaultIndexType() == null ? "def" : indexContent.getDefaultIndexType();
  }
}
