<cfinclude template="abort.cfm">
