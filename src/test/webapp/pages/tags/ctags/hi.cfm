<cfoutput>(hi #attributes.who#)</cfoutput>
