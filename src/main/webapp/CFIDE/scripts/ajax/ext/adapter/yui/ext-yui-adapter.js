/* The Ext objects the tags use are defined in ext/ext-core.js on their own; no adapter is needed. */
