<cfschedule task="x">
