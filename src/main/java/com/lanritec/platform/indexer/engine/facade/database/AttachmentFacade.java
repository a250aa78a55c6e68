package com.lanritec.platform.indexer.engine.facade.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.Iterator;
import java.util.List;

/**
 * API for fetching attachments of indexable entity instances
 */
public interface AttachmentFacade {

  String VERSION = ModuleVersion.register("$Id:$");

  List<String> filterKeysWithAttachments(final IndexableEntity entity, final List<String> keys);

  /**
   * Fetches the attachments of the instance identified by pzInsKey
   * @param entity indexable entity consists of class id and type of the content
   * @param pzInsKey primary key
   * @return attachments from the list
   */
  Iterator<Attachment> fetchAttachments(final IndexableEntity entity, final String pzInsKey);
}
