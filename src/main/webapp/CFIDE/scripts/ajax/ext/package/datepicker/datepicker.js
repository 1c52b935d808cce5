/* The date picker of cfinput type="datefield" is ColdFusion.Calendar (package/cfcalendar.js). */
