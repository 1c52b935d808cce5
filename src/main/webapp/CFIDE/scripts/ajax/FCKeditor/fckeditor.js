/* The rich text editor of cftextarea is ColdFusion.RichText in package/cfrichtexteditor.js; it needs nothing from this file. */
