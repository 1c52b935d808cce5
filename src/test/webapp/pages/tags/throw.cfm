<cftry><cfthrow type="my.app.Err" message="boom" detail="dd" errorcode="E1"><cfcatch type="my.app"><cfoutput>#cfcatch.type#|#cfcatch.message#|#cfcatch.detail#|#cfcatch.errorcode#</cfoutput></cfcatch></cftry>
<cfinvoke component="Calc" method="join" returnvariable="g"><cfinvokeargument name="a" value="Hi"><cfinvokeargument name="b" value="Eve"></cfinvoke>
<cftry><cfthrow message="plain"><cfcatch type="Application"><cfoutput>|#cfcatch.type#:#cfcatch.message#</cfoutput></cfcatch></cftry>
<cftry><cfset CreateObject("java", "java.lang.Integer").parseInt("zz")><cfcatch><cfoutput>|#cfcatch.type#</cfoutput></cfcatch></cftry>
<cfoutput>|#g#</cfoutput>
