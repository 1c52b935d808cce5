/* Tab layouts are drawn by ColdFusion.Layout (package/cflayout.js). */
