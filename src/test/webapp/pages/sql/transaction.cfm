<cfquery datasource="cfsql">drop table if exists sql_ledger</cfquery>
<cfquery datasource="cfsql">create table sql_ledger (id integer primary key, amount integer)</cfquery>
<cftransaction>
  <cfquery datasource="cfsql">insert into sql_ledger values (<cfqueryparam value="1" cfsqltype="cf_sql_integer">, 10)</cfquery>
  <cftransaction action="setsavepoint" savepoint="one"/>
  <cfquery datasource="cfsql">insert into sql_ledger values (<cfqueryparam value="2" cfsqltype="cf_sql_integer">, 20)</cfquery>
  <cftransaction action="rollback" savepoint="one"/>
  <cfquery datasource="cfsql">insert into sql_ledger values (<cfqueryparam value="3" cfsqltype="cf_sql_integer">, 30)</cfquery>
</cftransaction>
<cftransaction>
  <cfquery datasource="cfsql">insert into sql_ledger values (<cfqueryparam value="4" cfsqltype="cf_sql_integer">, 40)</cfquery>
  <cftransaction action="rollback"/>
</cftransaction>
<cftransaction action="begin">
  <cfquery datasource="cfsql">insert into sql_ledger values (<cfqueryparam value="5" cfsqltype="cf_sql_integer">, 50)</cfquery>
  <cftransaction action="commit"/>
  <cfquery datasource="cfsql">insert into sql_ledger values (<cfqueryparam value="6" cfsqltype="cf_sql_integer">, 60)</cfquery>
  <cftransaction action="rollback"/>
</cftransaction>
<cftry>
<cftransaction>
  <cfquery datasource="cfsql">insert into sql_ledger values (<cfqueryparam value="7" cfsqltype="cf_sql_integer">, 70)</cfquery>
  <cfquery datasource="cfsql">insert into sql_ledger values (<cfqueryparam value="1" cfsqltype="cf_sql_integer">, 70)</cfquery>
</cftransaction>
<cfcatch type="database"><cfset err = "dup"></cfcatch></cftry>
<cftry><cftransaction><cftransaction action="rollback" savepoint="nope"/></cftransaction><cfcatch><cfset err2 = listLast(getMetadata(cfcatch).getName(), "$")></cfcatch></cftry>
<cffunction name="sp"><cftransaction action="setsavepoint" savepoint="u"/></cffunction>
<cftransaction>
  <cfquery datasource="cfsql">insert into sql_ledger values (<cfqueryparam value="8" cfsqltype="cf_sql_integer">, 80)</cfquery>
  <cfset sp()>
  <cfquery datasource="cfsql">insert into sql_ledger values (<cfqueryparam value="9" cfsqltype="cf_sql_integer">, 90)</cfquery>
  <cftransaction action="rollback"/>
</cftransaction>
<cfquery datasource="cfsql" name="q">select id from sql_ledger order by id</cfquery>
<cfoutput>#valueList(q.id)#|#err#|#err2#</cfoutput>
