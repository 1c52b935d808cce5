<cfoutput>hit #url.k# <a href="x.cfm">x</a></cfoutput>
