/*
 * Reads and deletes stream-service node records stored as rows of the
 * Data-Decision-StreamService-Node class, and dumps any class to CSV. Each method builds native
 * SQL through PegaDaoUtils and runs it with PREngineProvider on the current PublicAPI thread. Node
 * rows carry pyNodeId (the node path), pyParentId and pyData. Child lookups select on the parent
 * column, while topic cleanup deletes by path prefix and by parent. The existence check delegates
 * to the inherited exists method.
 */
package com.lanritec.dsm.kafka.scale.dao;

import com.opencsv.CSVWriter;
import com.lanritec.charlatan.node.dao.DataAccessException;
import com.lanritec.charlatan.node.dao.RecordNotFoundException;
import com.lanritec.dsm.kafka.impl.server.dao.PegaDaoUtils;
import com.lanritec.dsm.kafka.impl.server.dao.PegaNodeDao;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PegaStreamUtilsDao extends PegaNodeDao implements StreamUtilsDao {

  /**
   * Parent paths whose direct children deleteTopicsMetadata removes; they hold the same paths as
   * the matching constants in KafkaCharlatanService.
   */
  private static final String DELETE_TOPICS_PARENT = "/admin/delete_topics";
  private static final String TOPIC_CONFIG_PARENT = "/config/topics";
  
  @Override
  public Map<String, String> getChildrenData(String parentPath, boolean recursive) throws IOException {
    OperatorType operatorType = OperatorType.EQ;
    String basePath = parentPath;
    // Recursive mode swaps the exact parent match for a LIKE prefix match, so "/a" becomes "/a%";
    // basePath keeps the unmodified path for the row filter below.
    if (recursive){
      parentPath = parentPath + "%";
      operatorType = OperatorType.LIKE;
    }
    // Path, data and parent columns are projected under their own names so rows are read back with
    // getString on the same strings; the single named filter forms the whole WHERE clause.
    INativeSQLBuilder oBuilder = PegaDaoUtils.getNativeSQLBuilder()
                .select(NativeSQL.field("SN", "pyNodeId", "pyNodeId"),
                        NativeSQL.field("SN", "pyData", "pyData"),
                        NativeSQL.field("SN", "pyParentId", "pyParentId"))
                .where(NativeSQL.filter("pyParentId", "pyParentId", operatorType, parentPath, true))
                .filterLogic("pyParentId")
                .from("Data-Decision-StreamService-Node", "SN");
        
    // Keys are node paths; if a path appeared in two rows, the later row's data would win.
    Map<String, String> childrenData = new HashMap<String, String>();
      List<StringMap> result = PREngineProvider.getData().executeNativeSQL(oBuilder, PegaDaoUtils.getPublicAPI().getThread());
      // A null or empty query result gives an empty map.
      if (result != null && !result.isEmpty()) {
        for (StringMap map: result){
          String parentId = map.getString("pyParentId");
          // The LIKE match also hits parents that merely share the prefix, so only rows whose
          // parent is the base path itself or lies under base plus "/" are kept: with base "/a",
          // parent "/a/b" stays while "/ab" and a null parent are skipped; a base already ending
          // in "/" is used as is.
          if (recursive && !basePath.equals(parentId)
              && (parentId == null || !parentId.startsWith(basePath.endsWith("/") ? basePath : basePath + "/"))) {
            continue;
          }
          String childPath = map.getString("pyNodeId");
          String childData = map.getString("pyData");
          childrenData.put(childPath, childData);
        }
      }
      return childrenData;
  }
  
  @Override
  public boolean existsNode(String nodeName) {
    PublicAPI tools = PegaDaoUtils.getPublicAPI();
    try {
      // A missing record is reported as false rather than as an exception.
      return exists(tools, nodeName);
    } catch (RecordNotFoundException e) {
      return false;
    }
  }

  @Override
  public void deleteTopicsMetadata() {
    PublicAPI tools = PegaDaoUtils.getPublicAPI();
    try {
      String configFilter = "pyParentId_config";
      String adminFilter = "pyParentId_admin";
      // Removes every row whose path starts with "/brokers/topics" or whose parent is the topic
      // config or delete-topics node; the filter logic ORs the three named filters, so matching
      // any one is enough.
      INativeSQLBuilder oBuilder = PegaDaoUtils.getNativeSQLBuilder()
                .deleteFromClass("Data-Decision-StreamService-Node");
      oBuilder = oBuilder.where(NativeSQL.filter("pyNodeId", "pyNodeId", OperatorType.LIKE, "/brokers/topics%", true))
          .where(NativeSQL.filter(configFilter, "pyParentId", OperatorType.EQ, TOPIC_CONFIG_PARENT, true))
          .where(NativeSQL.filter(adminFilter, "pyParentId", OperatorType.EQ, DELETE_TOPICS_PARENT, true))
          .filterLogic("pyNodeId OR " + configFilter + " OR " + adminFilter);
        
      PREngineProvider.getData().executeNativeSQL(oBuilder, tools.getThread());
    } catch (Exception e) {
      // Any failure, including while building the query, surfaces as an unchecked
      // DataAccessException carrying the cause.
      throw new DataAccessException("Unable to delete topic metadata", e);
    }
  }

  @Override
  public String getTableDump(String className, String ...fields) throws IOException {
    StringWriter stringWriter = new StringWriter();
    
    String tableAlias = "T";
    // Each requested column is selected under alias T with the column name as its result name, so
    // rows are read back by the same strings.
    ProjectionField[] projectionFields = new ProjectionField[fields.length];
    for(int i=0;i<projectionFields.length;i++){
      projectionFields[i]=NativeSQL.field(tableAlias, fields[i], fields[i]);
    }
    INativeSQLBuilder oBuilder = PegaDaoUtils.getNativeSQLBuilder().select(projectionFields).setFetchSize(0).from(className, tableAlias);
    List<StringMap> result = PREngineProvider.getData().executeNativeSQL(oBuilder, PegaDaoUtils.getPublicAPI().getThread());
    // The header row is the field names in the given order and every data row follows that order;
    // a null or empty result yields only the header.
    CSVWriter csvWriter = new CSVWriter(stringWriter);
    csvWriter.writeNext(fields);
    
    if (result != null && !result.isEmpty()) {
      for (int i=0; i < result.size(); i++ ){
        StringMap map = result.get(i);
        String[] row = new String[fields.length];
        for (int c=0; c < row.length;c++){
          row[c] = map.getString(fields[c]);
        }
        csvWriter.writeNext(row);
      }
    }
    // Flushing pushes buffered CSV text into the StringWriter before it is read.
    csvWriter.flush();
    return stringWriter.toString();
  }
  
}
