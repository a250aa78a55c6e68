-- Stand-in for the jar functions of PL/Java's sqlj schema, which no registry serves for this
-- PostgreSQL: jars are kept in sqlj.jar_repository and each schema's class path in
-- sqlj.classpath_entry. The jars are stored, not run: PostgreSQL has no Java language here.
create schema if not exists sqlj;

create table if not exists sqlj.jar_repository (
    jarname    varchar(100) primary key,
    jarimage   bytea not null,
    deploy     boolean not null
);

create table if not exists sqlj.classpath_entry (
    schemaname varchar(100) primary key,
    classpath  varchar(4000) not null
);

create or replace function sqlj.install_jar(image bytea, jar_name varchar, deploy boolean) returns void as $$
begin
    if exists (select 1 from sqlj.jar_repository where jarname = jar_name) then
        raise exception 'A jar named ''%'' already exists', jar_name;
    end if;
    insert into sqlj.jar_repository (jarname, jarimage, deploy) values (jar_name, image, deploy);
end;
$$ language plpgsql;

create or replace function sqlj.replace_jar(image bytea, jar_name varchar, redeploy boolean) returns void as $$
begin
    update sqlj.jar_repository set jarimage = image, deploy = redeploy where jarname = jar_name;
    if not found then
        raise exception 'No jar named ''%'' is installed', jar_name;
    end if;
end;
$$ language plpgsql;

create or replace function sqlj.set_classpath(schema_name varchar, path varchar) returns void as $$
begin
    delete from sqlj.classpath_entry where schemaname = schema_name;
    if path is not null and path <> '' then
        insert into sqlj.classpath_entry (schemaname, classpath) values (schema_name, path);
    end if;
end;
$$ language plpgsql;

create or replace function sqlj.get_classpath(schema_name varchar) returns varchar as $$
    select classpath from sqlj.classpath_entry where schemaname = schema_name;
$$ language sql;
