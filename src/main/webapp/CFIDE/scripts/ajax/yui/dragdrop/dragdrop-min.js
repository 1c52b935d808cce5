/* Windows are dragged by ColdFusion.Window (package/cfwindow.js). */
