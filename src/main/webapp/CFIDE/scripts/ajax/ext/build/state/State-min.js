/* cfwindow (package/cfwindow.js) keeps no state between pages; nothing is needed here. */
