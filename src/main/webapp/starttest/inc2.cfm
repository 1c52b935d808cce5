A<cfinclude template="/starttest/part.cfm">C
