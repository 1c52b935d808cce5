/* Ext.BorderLayout and its panels are in ext/ext-core.js. */
