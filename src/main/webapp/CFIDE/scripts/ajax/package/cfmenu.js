/*
 * cfmenu items: the font color of an item while the pointer is on it.
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
ColdFusion.Menu = {
    menuItemMouseOver: function (id, selectedFontColor) {
        var li = document.getElementById(id);
        if (!li) {
            return;
        }
        var a = li.getElementsByTagName('a')[0];
        if (a) {
            a._cf_color = a.style.color;
            a.className += ' selected';
            if (selectedFontColor) {
                a.style.color = selectedFontColor;
            }
        }
    },
    menuItemMouseOut: function (id) {
        var li = document.getElementById(id);
        if (!li) {
            return;
        }
        var a = li.getElementsByTagName('a')[0];
        if (a) {
            a.className = a.className.replace(/\s*selected/g, '');
            if (a._cf_color !== undefined) {
                a.style.color = a._cf_color;
            }
        }
    }
};
