package com.lanritec.belvarex.storage.db;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A collection of static subclasses, one per database, providing the
 * table and index creation DDL for the file storage table.
 */
public class StorageSchema
{

/**
 Register the class with the versioning system.
*/
public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
public static final String VERSION = ModuleVersion.register("$Id: StorageSchema.java,v 1.4 2006/09/06 17:10:42 asmith Exp $");

//////////

/**
 * SQL table and index scripts for the Apache Derby database system.
 */
public static class ApacheDerby
{
 /**
  * The primary key is declared inline on pzAbsoluteName, and an additional index on the same
  * column is created.
  */
 public static final String SQL_CREATE_TABLE = "create table pr_file_store( pzAbsoluteName varchar(900) not null constraint pzPath_PK primary key, pzPath varchar(900) not null, pzName varchar(128) not null, pzUpdateDateTime timestamp not null, pzIsDir varchar(5) not null, pzSize bigint not null, pzContent blob(25M))";
 public static final String SQL_INDEX_ABSOLUTE = "create index absnameindex on PR_FILE_STORE (pzAbsoluteName asc)";
 public static final String SQL_INDEX_PATHINFO = "create index pathindex on PR_FILE_STORE (pzPath asc)";
}
//////////

/**
 * SQL table and index scripts for IBM&apos;s DB2 database system. No
 * separate index on the absolute name is created.
 */
public static class IBMDB2
{
 public static final String SQL_CREATE_TABLE = "create table pr_file_store( pzAbsoluteName varchar(900) not null, pzPath varchar(900) not null, pzName varchar(128) not null, pzUpdateDateTime timestamp not null, pzIsDir varchar(5) not null, pzSize bigint not null, pzContent blob(25M), constraint pzAbsName_PK primary key (pzAbsoluteName))";
 /**
  * Empty, so onMissingTable skips it; the primary key already covers the absolute name.
  */
 public static final String SQL_INDEX_ABSOLUTE = "";
 public static final String SQL_INDEX_PATHINFO = "create index path_index on pr_file_store (pzPath asc)";
}

//////////

/**
 * SQL table and index scripts for Microsoft SQL Server.
 */
public static class MicrosoftSQLServer
{
 public static final String SQL_CREATE_TABLE = "create table pr_file_store(pzAbsoluteName varchar(900) not null, pzPath varchar(900) not null, pzName varchar(128) not null, pzUpdateDateTime datetime not null, pzIsDir varchar(5) not null, pzSize bigint not null, pzContent image, constraint pzAbsName_PK primary key (pzAbsoluteName))";
 public static final String SQL_INDEX_ABSOLUTE = "create index abs_index on pr_file_store (pzAbsoluteName asc)";
 public static final String SQL_INDEX_PATHINFO = "create index path_index on pr_file_store (pzPath asc)";
}

////////

/**
 * SQL table and index scripts for Oracle database systems. The BLOB
 * column is created unsized, and no separate index on the absolute name
 * is created.
 */
public static class Oracle
{
 public static final String SQL_CREATE_TABLE = "create table pr_file_store( pzAbsoluteName varchar2(900) not null, pzPath varchar2(900) not null, pzName varchar2(128) not null, pzUpdateDateTime date not null, pzIsDir varchar2(5) not null, pzSize number(18) not null, pzContent blob, constraint pzAbsName_PK primary key (pzAbsoluteName))";
 /**
  * Empty, so onMissingTable skips it; the primary key already covers the absolute name.
  */
 public static final String SQL_INDEX_ABSOLUTE = "";
 public static final String SQL_INDEX_PATHINFO = "create index path_index on pr_file_store (pzPath asc)";
}

}
