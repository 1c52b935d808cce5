<cfassociate datacollection="x">
