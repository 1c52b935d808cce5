/* Ext.data.Store, MemoryProxy and ArrayReader are in ext/ext-core.js. */
