<cfapplication name="pagesTagsApp" sessionmanagement="yes" sessiontimeout="#CreateTimeSpan(0,0,5,0)#" applicationtimeout="#CreateTimeSpan(0,1,0,0)#">
<cfset session.s = 5><cfset application.a = 6><cfset args = StructNew()><cfset args.who = "M">
<cfimport prefix="my" taglib="ctags">
<cf_wrap><cf_item v="1">x<cf_item v="2"></cf_wrap>|<cf_rep>r</cf_rep>|<my:hi who="Q">|<cfmodule template="ctags/hi.cfm" attributecollection="#args#">|<cfoutput>#application.applicationname#,#session.s#,#application.a#,#reps#</cfoutput>
<cftry><cf_item v="3"><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>
