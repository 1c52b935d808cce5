/* Windows are resized by ColdFusion.Window (package/cfwindow.js). */
