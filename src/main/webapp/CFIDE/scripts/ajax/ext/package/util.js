/* The helpers the tags need are in ext/ext-core.js and package/cfajax.js. */
