<cfset d = CreateDateTime(2021, 3, 10, 15, 9, 26)>
<cfoutput>#DateFormat(d, "yyyy-mm-dd")# #TimeFormat(d, "HH:mm:ss")#|#DateAdd("m", -2, d)#|#DateDiff("d", CreateDate(2021, 1, 1), d)#|#DayOfWeek(d)##Quarter(d)#|#ParseDateTime("March 14, 2021 5:30 PM")#|#IsDate("2021-02-30")#|<cftry>#ParseDateTime("not a date")#<cfcatch>#cfcatch.message#</cfcatch></cftry></cfoutput>
