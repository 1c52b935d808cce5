/* Border layout regions (ext/ext-core.js) keep their configured sizes. */
