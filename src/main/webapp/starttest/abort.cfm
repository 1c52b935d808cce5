one<cfabort>two
