<cfquery datasource="cfsql">drop table if exists sql_order</cfquery>
<cfquery datasource="cfsql">drop table if exists sql_customer</cfquery>
<cfquery datasource="cfsql">create table sql_customer (id integer primary key, name varchar(30))</cfquery>
<cfquery datasource="cfsql">create table sql_order (id integer primary key, customer integer references sql_customer(id), total numeric(8,2))</cfquery>
<cfquery datasource="cfsql">create index sql_order_total on sql_order (total)</cfquery>
<cfquery datasource="cfsql">create or replace procedure sql_touch(x integer) language sql as 'select x'</cfquery>
<cfdbinfo datasource="cfsql" type="version" name="v">
<cfdbinfo datasource="cfsql" type="tables" name="t" pattern="sql_%">
<cfdbinfo datasource="cfsql" type="columns" name="c" table="sql_order">
<cfdbinfo datasource="cfsql" type="index" name="i" table="sql_order">
<cfdbinfo datasource="cfsql" type="foreignkeys" name="f" table="sql_customer">
<cfdbinfo datasource="cfsql" type="procedures" name="p" pattern="sql_touch">
<cfdbinfo datasource="cfsql" type="dbnames" name="d">
<cftry><cfdbinfo datasource="cfsql" type="index" name="x"><cfcatch><cfset err = listLast(getMetadata(cfcatch).getName(), ".$") & ":" & cfcatch.message></cfcatch></cftry>
<cfoutput>#v.database_productname#|#listFind(valueList(t.table_name), "sql_order") gt 0#|#valueList(c.column_name)#|#c.is_primarykey[1]#|#c.is_foreignkey[2]#|#c.referenced_primarykey_table[2]#|#valueList(i.index_name)#|#f.fktable_name#.#f.fkcolumn_name#|#p.procedure_name#|#listFind(valueList(d.dbname), "cfsql") gt 0#|#err#</cfoutput>
