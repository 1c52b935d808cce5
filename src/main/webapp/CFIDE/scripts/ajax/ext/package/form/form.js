/* The grid's cell editors (Ext.form.TextField, NumberField, Checkbox, ComboBox) are in ext/ext-core.js. */
