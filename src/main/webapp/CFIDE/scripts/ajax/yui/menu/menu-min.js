/*
 * YAHOO.widget.Menu (vertical cfmenu) and YAHOO.widget.MenuBar (horizontal cfmenu) over the
 * markup cfmenu writes: div.yuimenu / div.yuimenubar > div.bd > ul > li, with submenus as
 * div.yuimenu inside an li. render() wires the submenus to open on hover and on click.
 */
if (!window.YAHOO) {
    window.YAHOO = { util: {}, widget: {} };
}
YAHOO.widget = YAHOO.widget || {};
if (!YAHOO.widget.Menu) {
    YAHOO.widget.Menu = function (id, config) {
        this.id = id;
        this.element = document.getElementById(id);
        this.config = config || {};
        this.horizontal = false;
    };
    YAHOO.widget.Menu.prototype.render = function () {
        if (!this.element) {
            return;
        }
        var self = this;
        var items = this.element.getElementsByTagName('li');
        for (var i = 0; i < items.length; i++) {
            (function (li) {
                var sub = null;
                for (var c = li.firstChild; c; c = c.nextSibling) {
                    if (c.nodeType === 1 && /(^|\s)yuimenu(\s|$)/.test(c.className)) {
                        sub = c;
                    }
                }
                if (!sub) {
                    return;
                }
                li.className += ' cf-hassubmenu';
                sub.style.display = 'none';
                var timer = null;
                var open = function () {
                    clearTimeout(timer);
                    sub.style.display = 'block';
                };
                var close = function () {
                    clearTimeout(timer);
                    timer = setTimeout(function () { sub.style.display = 'none'; }, self.config.hidedelay || 10);
                };
                li.addEventListener('mouseenter', function () {
                    clearTimeout(timer);
                    timer = setTimeout(open, self.config.showdelay || 0);
                }, false);
                li.addEventListener('mouseleave', close, false);
            })(items[i]);
        }
        this.element.className += this.horizontal ? ' cf-menubar-rendered' : ' cf-menu-rendered';
    };
    YAHOO.widget.Menu.prototype.show = function () {
        if (this.element) {
            this.element.style.visibility = 'visible';
            this.element.style.display = '';
        }
    };
    YAHOO.widget.Menu.prototype.hide = function () {
        if (this.element) {
            this.element.style.display = 'none';
        }
    };
    YAHOO.widget.MenuBar = function (id, config) {
        YAHOO.widget.Menu.call(this, id, config);
        this.horizontal = true;
    };
    YAHOO.widget.MenuBar.prototype = new YAHOO.widget.Menu(null);
    YAHOO.widget.MenuBar.prototype.constructor = YAHOO.widget.MenuBar;
}
