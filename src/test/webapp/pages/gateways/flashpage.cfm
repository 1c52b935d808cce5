<cfset flash.result = "Hi " & flash.params[1] & " " & (flash.params[2] + 1)>
