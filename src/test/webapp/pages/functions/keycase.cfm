<cfset s = StructNew()><cfset k = Chr(1082) & Chr(1083) & Chr(1102) & Chr(1095) & Chr(945)><cfset s[k] = 1>
<cfoutput>#StructKeyExists(s, UCase(k))#|#StructKeyExists(s, UCase(Left(k, 2)) & Right(k, 3))#</cfoutput>
