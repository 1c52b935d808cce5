<cfset s = StructNew()><cfset s.a = 1><cfset StructInsert(s, "b", 2)><cfset d = Duplicate(s)><cfset d.a = 9>
<cfset arr = ListToArray("3,1,2")><cfset ArraySort(arr, "numeric", "desc")><cfset ArrayInsertAt(arr, 2, 8)>
<cfoutput>#StructCount(s)#|#ListSort(StructKeyList(s), "text")#|#s.a#|#ArrayToList(arr)#|#ArraySum(arr)#|<cftry>#arr[9]#<cfcatch>#cfcatch.message#</cfcatch></cftry>|<cftry><cfset StructInsert(s, "a", 3)><cfcatch>#cfcatch.message#</cfcatch></cftry></cfoutput>
