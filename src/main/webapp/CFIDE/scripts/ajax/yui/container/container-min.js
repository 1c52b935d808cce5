/* Tooltips are drawn by ColdFusion.Tooltip (package/cftooltip.js). */
