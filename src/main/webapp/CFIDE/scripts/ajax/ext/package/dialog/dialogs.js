/* cfwindow is drawn by ColdFusion.Window (package/cfwindow.js). */
