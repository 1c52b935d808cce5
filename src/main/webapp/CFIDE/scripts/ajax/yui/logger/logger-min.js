/* Debug output of the Ajax tags (cfdebug) goes to the browser console through ColdFusion.Log (package/cfajax.js). */
