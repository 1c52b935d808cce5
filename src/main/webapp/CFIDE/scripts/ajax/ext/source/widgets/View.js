/* cfgrid is drawn by ColdFusion.Grid (package/cfgrid.js). */
