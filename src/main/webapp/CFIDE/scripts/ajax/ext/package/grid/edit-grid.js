/* Cell editing of cfgrid is done by ColdFusion.Grid (package/cfgrid.js). */
