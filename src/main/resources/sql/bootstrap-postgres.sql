-- Tables that the bootstrap reads its classes and settings from (PostgreSQL).
create table if not exists pr_engineclasses (
  pzjar            varchar(255) not null,
  pzpackage        varchar(255) not null,
  pzclass          varchar(255) not null,
  pzcodeset        varchar(64)  not null,
  pzcodesetversion varchar(64)  not null,
  pzpatchdate      timestamp,
  pzlastmodified   timestamp,
  pzmoduleversion  varchar(255),
  pzsha1           varchar(64),
  pzstate          integer default 0,
  pzbinarycontent  bytea
);
create table if not exists pr_data_admin (
  pypurpose varchar(255) not null,
  pysetting text,
  pyowner   varchar(64)
);
