<cfquery datasource="cfsql">drop table if exists sql_pet</cfquery>
<cfquery datasource="cfsql">create table sql_pet (id integer primary key, name varchar(20), score integer, born date)</cfquery>
<cfquery datasource="cfsql">drop table if exists sql_note</cfquery>
<cfquery datasource="cfsql">create table sql_note (body varchar(20))</cfquery>
<cfinsert datasource="cfsql" tablename="sql_pet">
<cfset form.id = 2><cfset form.name = "Tom">
<cfinsert datasource="cfsql" tablename="SQL_PET" formfields="id,name">
<cfset form.id = 1><cfset form.name = "Max"><cfset form.score = "">
<cfupdate datasource="cfsql" tablename="sql_pet" formfields="name,score,id">
<cftry><cfinsert datasource="cfsql" tablename="sql_pet" formfields="id,extra"><cfcatch><cfset e1 = listLast(getMetadata(cfcatch).getName(), "$")></cfcatch></cftry>
<cfset form.id = 2><cfset form.name = "Kit">
<cfupdate datasource="cfsql" tablename="sql_pet" formfields="name">
<cfset form.body = "x">
<cftry><cfupdate datasource="cfsql" tablename="sql_note" formfields="body"><cfcatch><cfset e3 = listLast(getMetadata(cfcatch).getName(), "$")></cfcatch></cftry>
<cfquery datasource="cfsql">drop table if exists sql_pair</cfquery>
<cfquery datasource="cfsql">create table sql_pair (a integer, b integer, v integer, primary key (a, b))</cfquery>
<cfquery datasource="cfsql">insert into sql_pair values (1, 2, 0)</cfquery>
<cfset form.v = 9>
<cfupdate datasource="cfsql" tablename="sql_pair" formfields="v">
<cfquery datasource="cfsql" name="p">select v from sql_pair</cfquery>
<cfquery datasource="cfsql" name="q">select id, name, score, born from sql_pet order by id</cfquery>
<cfoutput><cfloop query="q">[#id# #name# #score# <cfif len(born)>#dateFormat(born, "yyyy-mm-dd")#</cfif>]</cfloop>|#e1#|#e3#|#p.v#</cfoutput>
