/*
 * cfwindow: a box over the page with a title bar, optionally modal, draggable and resizable. The
 * tag writes the window's markup (div.yuiextdlg holding the title div name_title and the body div
 * name_body) and calls ColdFusion.Window.create; pages can also create windows on their own.
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
ColdFusion.Window = {
    windows: {},
    zIndex: 9000,

    create: function (name, title, source, config) {
        config = config || {};
        var W = ColdFusion.Window;
        if (W.windows[name] && !config.callfromtag) {
            W.show(name);
            return W.windows[name];
        }
        var el = config.divid ? document.getElementById(config.divid) : null;
        var header, body;
        if (!el) {
            el = document.createElement('div');
            el.id = 'cf_window_' + name;
            el.className = 'yuiextdlg';
            header = document.createElement('div');
            header.id = name + '_title';
            header.className = 'x-dlg-hd';
            header.innerHTML = title || '&nbsp;';
            body = document.createElement('div');
            body.id = name + '_body';
            body.className = 'x-dlg-bd';
            el.appendChild(header);
            el.appendChild(body);
            document.body.appendChild(el);
        } else {
            header = document.getElementById(name + '_title');
            body = document.getElementById(name + '_body');
            if (el.parentNode !== document.body) {
                document.body.appendChild(el);
            }
        }
        var win = {
            name: name,
            element: el,
            header: header,
            body: body,
            source: source || null,
            config: config,
            loaded: false,
            listeners: { show: [], hide: [] }
        };
        el.className += ' cf-window';
        el.style.display = 'none';
        el.style.width = (config.width || 500) + 'px';
        el.style.height = (config.height || 300) + 'px';
        if (config.headerstyle) {
            header.style.cssText += ';' + config.headerstyle;
        }
        if (config.bodystyle) {
            body.style.cssText += ';' + config.bodystyle;
        }
        if (config.closable !== false) {
            var close = document.createElement('span');
            close.className = 'cf-window-close';
            close.innerHTML = '&times;';
            close.onclick = function () { W.hide(name); };
            header.appendChild(close);
        }
        if (config.draggable !== false) {
            W.dragger(win, header, function (dx, dy, start) {
                el.style.left = (start.left + dx) + 'px';
                el.style.top = (start.top + dy) + 'px';
            });
        }
        if (config.resizable !== false) {
            var grip = document.createElement('div');
            grip.className = 'cf-window-resize';
            el.appendChild(grip);
            W.dragger(win, grip, function (dx, dy, start) {
                el.style.width = Math.max(config.minwidth || 50, start.width + dx) + 'px';
                el.style.height = Math.max(config.minheight || 40, start.height + dy) + 'px';
            });
        }
        W.windows[name] = win;
        ColdFusion.objectCache[name] = win;
        if (config.initshow) {
            W.show(name);
        }
        return win;
    },

    dragger: function (win, handle, move) {
        handle.addEventListener('mousedown', function (e) {
            if (e.target && e.target.className === 'cf-window-close') {
                return;
            }
            var el = win.element;
            var start = { x: e.clientX, y: e.clientY, left: el.offsetLeft, top: el.offsetTop,
                width: el.offsetWidth, height: el.offsetHeight };
            var onMove = function (ev) {
                move(ev.clientX - start.x, ev.clientY - start.y, start);
            };
            var onUp = function () {
                document.removeEventListener('mousemove', onMove, false);
                document.removeEventListener('mouseup', onUp, false);
            };
            document.addEventListener('mousemove', onMove, false);
            document.addEventListener('mouseup', onUp, false);
            e.preventDefault();
        }, false);
    },

    show: function (name) {
        var W = ColdFusion.Window, win = W.windows[name];
        if (!win) {
            return;
        }
        var el = win.element, c = win.config;
        if (c.modal) {
            if (!win.mask) {
                win.mask = document.createElement('div');
                win.mask.className = 'cf-window-mask';
                document.body.appendChild(win.mask);
            }
            win.mask.style.zIndex = ++W.zIndex;
            win.mask.style.display = 'block';
        }
        el.style.zIndex = ++W.zIndex;
        el.style.display = 'block';
        if (c.fixedcenter || c.x === undefined) {
            el.style.left = Math.max(0, (window.innerWidth - el.offsetWidth) / 2 + window.pageXOffset) + 'px';
            el.style.top = Math.max(0, (window.innerHeight - el.offsetHeight) / 2 + window.pageYOffset) + 'px';
        } else {
            el.style.left = c.x + 'px';
            el.style.top = c.y + 'px';
        }
        if (win.source && (!win.loaded || c._cf_refreshOnShow)) {
            win.loaded = true;
            ColdFusion.Ajax.replaceHTML(win.body.id, win.source);
        }
        W.fire(win, 'show');
    },

    hide: function (name) {
        var W = ColdFusion.Window, win = W.windows[name];
        if (!win) {
            return;
        }
        win.element.style.display = 'none';
        if (win.mask) {
            win.mask.style.display = 'none';
        }
        W.fire(win, 'hide');
    },

    fire: function (win, event) {
        var l = win.listeners[event];
        for (var i = 0; i < l.length; i++) {
            l[i](win.name);
        }
    },

    onShow: function (name, fn) {
        var win = ColdFusion.Window.windows[name];
        if (win) {
            win.listeners.show.push(fn);
        }
    },

    onHide: function (name, fn) {
        var win = ColdFusion.Window.windows[name];
        if (win) {
            win.listeners.hide.push(fn);
        }
    },

    getWindowObject: function (name) {
        return ColdFusion.Window.windows[name];
    }
};
