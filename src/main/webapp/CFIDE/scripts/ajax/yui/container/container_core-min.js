/* Menus are drawn by YAHOO.widget.Menu (yui/menu/menu-min.js). */
