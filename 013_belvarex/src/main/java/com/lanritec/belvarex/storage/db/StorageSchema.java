/*
 * Holds the DDL that builds the single pr_file_store table and its indexes, for each of four SQL
 * dialects, as string constants with one nested class per dialect. Every nested class exposes the
 * same three names: SQL_CREATE_TABLE, SQL_INDEX_PATHINFO and SQL_INDEX_ABSOLUTE. A caller can
 * therefore pick a dialect and run the statements the same way. The column names must stay in step
 * with the SQL in JDBCStorage, which reads and writes this table by those names.
 */
package com.lanritec.belvarex.storage.db;

import com.lanritec.belvarex.priv.ModuleVersion;

public class StorageSchema
{
    /** Copyright period in text form    */
	public static final String COPYRIGHT =  
	        "Copyright (c) 2003  Example Corp.";


    /** Class and version info for tracing     */
    public static final String VERSION =
	    ModuleVersion.register(
	        "$Id: StorageSchema.java,v 1.3 2006/04/26 21:05:51 devuser Exp $"
	    );


    /**
     * The primary key is declared on the column itself, and a separate index on pzAbsoluteName is
     * still created by SQL_INDEX_ABSOLUTE.
     */
    public class ApacheDerby
    {
        /**
         * Each row is one file or directory: pzAbsoluteName is the key, pzPath the parent with its
         * trailing slash and pzName the last segment, as JDBCStorage splits them. pzIsDir holds
         * the text of Boolean.toString, so varchar(5) fits the longest value, "false". Directories
         * get pzSize -1 and no content.
         */
        public static final String SQL_CREATE_TABLE =
            "create table pr_file_store( " +
            "pzAbsoluteName varchar(900) not null constraint pzPath_PK primary key, " +
            "pzPath varchar(900) not null, " +
            "pzName varchar(128) not null, " +
            "pzUpdateDateTime timestamp not null, " +
            "pzIsDir varchar(5) not null, " +
            "pzSize bigint not null, " +
            "pzContent blob(25M)" +
            ")";
            
        
        /**
         * Serves JDBCStorage.list, which selects rows by an exact pzPath value.
         */
        public static final String SQL_INDEX_PATHINFO =
            "create index pathindex on PR_FILE_STORE (pzPath asc)";
            
        
        public static final String SQL_INDEX_ABSOLUTE =
            "create index absnameindex on PR_FILE_STORE (pzAbsoluteName asc)";
    }



    public class IBMDB2
    {
        /**
         * Same columns, with the primary key given as a named table constraint instead of on the
         * column.
         */
        public static final String SQL_CREATE_TABLE =
            "create table pr_file_store( " +
            "pzAbsoluteName varchar(900) not null, " +
            "pzPath varchar(900) not null, " +
            "pzName varchar(128) not null, " +
            "pzUpdateDateTime timestamp not null, " +
            "pzIsDir varchar(5) not null, " +
            "pzSize bigint not null, " +
            "pzContent blob(25M), " +
            "constraint pzAbsName_PK primary key (pzAbsoluteName)" +
            ")";
        
        
        public static final String SQL_INDEX_PATHINFO =
            "create index path_index on pr_file_store (pzPath asc)";
            
        
        public static final String SQL_INDEX_ABSOLUTE = "";
    }

    public class MicrosoftSQLServer
    {
        /**
         * Dates use datetime and content uses the image type. JDBCStorage.readFile reads any
         * column that is not reported as BLOB with getBytes, so this type is handled there too.
         */
        public static final String SQL_CREATE_TABLE =
            "create table pr_file_store(" +
            "pzAbsoluteName varchar(900) not null, " +
            "pzPath varchar(900) not null, " +
            "pzName varchar(128) not null, " +
            "pzUpdateDateTime datetime not null, " +
            "pzIsDir varchar(5) not null, " +
            "pzSize bigint not null, " +
            "pzContent image, " +
            "constraint pzAbsName_PK primary key (pzAbsoluteName)" +
            ")";
        
        
        public static final String SQL_INDEX_PATHINFO = 
            "create index path_index on pr_file_store (pzPath asc)";
            
        
        public static final String SQL_INDEX_ABSOLUTE = 
            "create index abs_index on pr_file_store (pzAbsoluteName asc)";
    }


    public class Oracle
    {
        /**
         * Text columns use varchar2 and the size uses number(18), which holds any whole number of
         * up to 18 digits.
         */
        public static final String SQL_CREATE_TABLE =
            "create table pr_file_store( " +
            "pzAbsoluteName varchar2(900) not null, " +
            "pzPath varchar2(900) not null, " +
            "pzName varchar2(128) not null, " +
            "pzUpdateDateTime date not null, " +
            "pzIsDir varchar2(5) not null, " +
            "pzSize number(18) not null, " +
            "pzContent blob, " +
            "constraint pzAbsName_PK primary key (pzAbsoluteName)" +
            ")";
    
   
    
        public static final String SQL_INDEX_PATHINFO =
            "create index path_index on pr_file_store (pzPath asc)";
            
        
        public static final String SQL_INDEX_ABSOLUTE = "";
    }
}
