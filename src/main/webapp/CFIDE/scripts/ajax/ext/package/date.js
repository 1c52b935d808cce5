/* Dates of cfinput type="datefield" are formatted by ColdFusion.Calendar (package/cfcalendar.js). */
