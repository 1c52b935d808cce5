/* The grid's toolbar is drawn by ColdFusion.Grid (package/cfgrid.js). */
