<cfquery datasource="cfsql">drop table if exists sql_person</cfquery>
<cfquery datasource="cfsql">create table sql_person (id serial primary key, name varchar(40) not null, born date, score integer)</cfquery>
<cfloop list="Ann,Bob,Cy" index="n">
<cfquery datasource="cfsql" result="r">insert into sql_person (name, born, score) values (<cfqueryparam value="#n#" cfsqltype="cf_sql_varchar">, <cfqueryparam value="2001-02-03" cfsqltype="cf_sql_date">, <cfqueryparam value="#len(n)#" cfsqltype="cf_sql_integer" null="#n eq 'Cy'#">)</cfquery>
</cfloop>
<cfquery datasource="cfsql" name="q" result="s">select name, score from sql_person where name in (<cfqueryparam value="Ann,Cy,O'Neil" cfsqltype="cf_sql_varchar" list="true">) order by name</cfquery>
<cfquery datasource="cfsql" name="c1" cachedwithin="#createTimeSpan(0,1,0,0)#">select count(*) as n from sql_person</cfquery>
<cfquery datasource="cfsql">delete from sql_person where name = <cfqueryparam value="Bob" cfsqltype="cf_sql_varchar"></cfquery>
<cfquery datasource="cfsql" name="c2" cachedwithin="#createTimeSpan(0,1,0,0)#" result="s2">select count(*) as n from sql_person</cfquery>
<cftry><cfquery datasource="nosuchsource">select 1</cfquery><cfcatch><cfset err3 = listLast(getMetadata(cfcatch).getName(), ".")></cfcatch></cftry>
<cfquery datasource="cfsql" name="p1">select pg_backend_pid() as pid</cfquery>
<cfquery datasource="cfsql" name="p2">select pg_backend_pid() as pid</cfquery>
<cftry><cfquery datasource="cfsql">select nothing from nowhere</cfquery><cfcatch type="database"><cfset err = cfcatch.type></cfcatch></cftry>
<cftry><cfquery datasource="cfsql"><cfqueryparam value="abcdef" cfsqltype="cf_sql_varchar" maxlength="3"></cfquery><cfcatch><cfset err2 = cfcatch.type></cfcatch></cftry>
<cfoutput>#r.generatedkey#|#valueList(q.name)#|#q.score[1]#|#q.score[2]#|#s.recordcount#|#arrayLen(s.sqlparameters)#|#c2.n#|#s2.cached#|#err#|#err2#|#p1.pid eq p2.pid#|#err3#</cfoutput>
