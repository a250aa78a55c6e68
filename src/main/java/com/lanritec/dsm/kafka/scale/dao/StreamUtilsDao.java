/*
 * Contract for stream-service node access: path-keyed child data lookup, existence check, topic
 * metadata removal and CSV table dump, on top of NodeDao operations.
 */
package com.lanritec.dsm.kafka.scale.dao;

import com.lanritec.charlatan.node.dao.NodeDao;

import java.io.IOException;
import java.util.Map;

public interface StreamUtilsDao extends NodeDao {


  public Map<String, String> getChildrenData(String parentPath, boolean recursive) throws IOException;
  
  public boolean existsNode(String nodeName);

  public void deleteTopicsMetadata();
  
  public String getTableDump(String className, String ...fields) throws IOException;
}
