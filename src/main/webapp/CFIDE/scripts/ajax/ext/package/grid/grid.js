/* cfgrid is drawn by ColdFusion.Grid (package/cfgrid.js) from the objects of ext/ext-core.js. */
