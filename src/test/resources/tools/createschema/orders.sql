drop schema if exists createschema_orders cascade;
create schema createschema_orders;
create table createschema_orders.pr_orders (pzinskey varchar(255) primary key, pyamount numeric(10,2), pzpvstream bytea);
insert into createschema_orders.pr_orders values ('DATA-ORDER O-1', 12.50, null);
insert into createschema_orders.pr_orders values ('DATA-ORDER O-2', 7.25, null)
