<cfthread action="terminate"/>
