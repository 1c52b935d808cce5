<cfwddx action="cfml2wddx" output="x">
