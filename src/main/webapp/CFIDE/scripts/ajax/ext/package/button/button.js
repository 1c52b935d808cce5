/* The grid's buttons are drawn by ColdFusion.Grid (package/cfgrid.js). */
