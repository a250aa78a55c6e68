-- Table of the database file storage (com.lanritec.belvarex.storage.db.JDBCStorage, storage type
-- "datasource"): one row per file or directory of the virtual file system; the root "/" has no row.
create table if not exists pr_file_store (
    pzAbsoluteName varchar(900) not null,
    pzPath varchar(900) not null,
    pzName varchar(128) not null,
    pzUpdateDateTime timestamp not null,
    pzIsDir varchar(5) not null,
    pzSize bigint not null,
    pzContent bytea,
    constraint pzAbsName_PK primary key (pzAbsoluteName)
);
create index if not exists path_index on pr_file_store (pzPath);
