/* cftree is drawn by ColdFusion.Tree (package/cftree.js). */
