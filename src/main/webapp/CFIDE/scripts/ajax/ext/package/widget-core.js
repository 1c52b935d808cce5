/* The widgets of the tags are in ext/ext-core.js and the package/*.js files. */
