<cfthread action="sleep"/>
