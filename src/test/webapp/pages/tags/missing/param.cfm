<cfparam default="1">
