package com.lanritec.belvarex.schemabuilder.fsmanager;

import com.lanritec.belvarex.schemabuilder.classmetadata.PegaClassMetadata;

import java.io.IOException;

/**
 * Manager of the file system tree that SchemaCollectionResult saves schemas into: one metadata file
 * per class (named by {@link PegaClassMetadata#getFileName()}) and one table definition file per
 * table, stored under the key the caller gives.
 */
public interface FsSchemaManager
{
  /**
   * Writes the class's metadata file, replacing an earlier one of the same class.
   */
  void saveClassMetadata(PegaClassMetadata metadata) throws IOException;

  /**
   * Writes a table definition (XML) into the file the key names, replacing an earlier one.
   */
  void saveTableDefinition(String tableFileKey, String tableDefinition) throws IOException;

  /**
   * Removes the metadata file of the named class; nothing happens when there is none.
   */
  void deleteClassMetadata(String className) throws IOException;
}
