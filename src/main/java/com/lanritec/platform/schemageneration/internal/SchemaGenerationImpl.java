/*
 * Serves as the injected entry point of the schema generation API. It keeps the table factory,
 * column renderer and metadata utilities factory handed in by the injector and returns them on
 * request. The rename utility is built fresh on each call from the metadata factory.
 */
package com.lanritec.platform.schemageneration.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGeneration;
import com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer;
import com.lanritec.platform.schemageneration.internal.table.TableRenameUtilImpl;
import com.lanritec.platform.schemageneration.internal.table.metadata.MetaDataUtilsFactory;
import com.lanritec.platform.schemageneration.table.TableFactory;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SchemaGenerationImpl implements SchemaGeneration
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final TableFactory tableFactory;
  private final ColumnRenderer columnRenderer;
  private final MetaDataUtilsFactory metaDataUtilsFactory;

  @Inject
  public SchemaGenerationImpl(TableFactory tableFactory, ColumnRenderer columnRenderer,
                              MetaDataUtilsFactory metaDataUtilsFactory)
  {
    this.tableFactory = tableFactory;
    this.columnRenderer = columnRenderer;
    this.metaDataUtilsFactory = metaDataUtilsFactory;
  }

  @Override
  public TableFactory getTableFactory()
  {
    return tableFactory;
  }

  /**
   * This getter is not part of the interface and is exposed only so tests can reach the injected
   * renderer.
   */
  @VisibleForTesting
  public ColumnRenderer getColumnRenderer()
  {
    return columnRenderer;
  }

  @Override
  public TableRenameUtil getTableRenameUtil()
  {
    // A new rename utility is created on every call, so callers get separate instances that share
    // only the injected metadata factory.
    return new TableRenameUtilImpl(metaDataUtilsFactory);
  }
}
