/*
 * The Ext objects the Ajax tags' generated script builds:
 *  - the border layout of cflayout type="border": Ext.BorderLayout with its regions (north,
 *    south, west, east, center), Ext.ContentPanel and Ext.NestedLayoutPanel;
 *  - the data and column descriptions of cfgrid: Ext.data.Store, Ext.data.MemoryProxy,
 *    Ext.data.ArrayReader, the sort types of Ext.grid.DefaultColumnModel, and the cell editors
 *    Ext.grid.GridEditor and Ext.form.TextField, NumberField, Checkbox and ComboBox.
 * The grid itself is drawn by ColdFusion.Grid (cfgrid.js).
 */
if (!window.Ext) {
    window.Ext = {};
}
if (!Ext.BorderLayout) {
(function () {
    Ext.util = Ext.util || {};
    Ext.data = Ext.data || {};
    Ext.grid = Ext.grid || {};
    Ext.form = Ext.form || {};

    Ext.get = function (el) {
        return typeof el === 'string' ? document.getElementById(el) : el;
    };

    // ---- border layout

    var TITLE_HEIGHT = 24;
    var ORDER = ['north', 'south', 'west', 'east', 'center'];

    Ext.BorderLayout = function (container, config) {
        this.container = Ext.get(container);
        this.config = config || {};
        this.regions = {};
        this.updating = 0;
        var c = this.container;
        if (c) {
            c.className += ' cf-borderlayout';
            if (!c.style.position || c.style.position === 'static') {
                c.style.position = 'relative';
            }
            if (this.config.hideOnLayout) {
                c.style.visibility = 'hidden';
            }
        }
        for (var i = 0; i < ORDER.length; i++) {
            if (this.config[ORDER[i]]) {
                this.regions[ORDER[i]] = new Ext.LayoutRegion(this, ORDER[i], this.config[ORDER[i]]);
            }
        }
        var self = this;
        window.addEventListener('resize', function () { self.layout(); }, false);
    };

    Ext.BorderLayout.prototype = {
        beginUpdate: function () {
            this.updating++;
        },
        endUpdate: function () {
            this.updating = Math.max(0, this.updating - 1);
            if (!this.updating) {
                if (this.container) {
                    this.container.style.visibility = '';
                }
                this.layout();
            }
        },
        getRegion: function (name) {
            return this.regions[name];
        },
        add: function (regionName, panel) {
            var r = this.regions[regionName];
            if (!r) {
                r = this.regions[regionName] = new Ext.LayoutRegion(this, regionName, {});
            }
            r.add(panel);
            if (!this.updating) {
                this.layout();
            }
            return panel;
        },
        // positions the regions inside the container
        layout: function () {
            var c = this.container;
            if (!c) {
                return;
            }
            if (!c.offsetHeight && !c.style.height) {
                c.style.height = '400px';
            }
            var w = c.clientWidth, h = c.clientHeight;
            var top = 0, bottom = h, left = 0, right = w, r;
            if ((r = this.regions.north) && r.visible) {
                var nh = r.size(h);
                r.place(0, 0, w, nh);
                top = nh;
            }
            if ((r = this.regions.south) && r.visible) {
                var sh = r.size(h);
                r.place(0, h - sh, w, sh);
                bottom = h - sh;
            }
            if ((r = this.regions.west) && r.visible) {
                var ww = r.size(w);
                r.place(0, top, ww, bottom - top);
                left = ww;
            }
            if ((r = this.regions.east) && r.visible) {
                var ew = r.size(w);
                r.place(w - ew, top, ew, bottom - top);
                right = w - ew;
            }
            if ((r = this.regions.center) && r.visible) {
                r.place(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
            }
            for (var k in this.regions) {
                var panels = this.regions[k].panels;
                for (var i = 0; i < panels.length; i++) {
                    if (panels[i].layout) {
                        panels[i].layout.layout();
                    }
                }
            }
        }
    };

    Ext.LayoutRegion = function (layout, name, config) {
        this.layout = layout;
        this.name = name;
        this.config = config || {};
        this.panels = [];
        this.active = null;
        this.visible = true;
        this.collapsed = false;
        var el = this.el = document.createElement('div');
        el.className = 'cf-layout-region cf-layout-region-' + name;
        el.style.position = 'absolute';
        this.body = document.createElement('div');
        this.body.className = 'cf-layout-region-body';
        this.body.style.overflow = this.config.autoScroll === false ? 'hidden' : 'auto';
        if (this.config.titlebar || this.config.collapsible) {
            var self = this;
            this.titlebar = document.createElement('div');
            this.titlebar.className = 'cf-layout-title';
            this.titleText = document.createElement('span');
            this.titlebar.appendChild(this.titleText);
            if (this.config.collapsible) {
                var t = document.createElement('span');
                t.className = 'cf-layout-toggle';
                t.innerHTML = '&#8722;';
                t.onclick = function () {
                    if (self.collapsed) {
                        self.expand();
                    } else {
                        self.collapse();
                    }
                };
                this.toggle = t;
                this.titlebar.appendChild(t);
            }
            el.appendChild(this.titlebar);
        }
        el.appendChild(this.body);
        if (layout.container) {
            layout.container.appendChild(el);
        }
    };

    Ext.LayoutRegion.prototype = {
        size: function (total) {
            if (this.collapsed) {
                return TITLE_HEIGHT;
            }
            var s = this.config.initialSize || ((this.name === 'west' || this.name === 'east') ? 200 : 100);
            if (this.config.minSize && s < this.config.minSize) {
                s = this.config.minSize;
            }
            if (this.config.maxSize && s > this.config.maxSize) {
                s = this.config.maxSize;
            }
            return Math.min(s, total);
        },
        place: function (x, y, w, h) {
            var el = this.el;
            el.style.left = x + 'px';
            el.style.top = y + 'px';
            el.style.width = w + 'px';
            el.style.height = h + 'px';
            var th = this.titlebar ? TITLE_HEIGHT : 0;
            this.body.style.height = Math.max(0, h - th) + 'px';
            this.body.style.display = this.collapsed ? 'none' : 'block';
        },
        add: function (panel) {
            this.panels.push(panel);
            panel.region = this;
            var el = panel.getEl();
            if (el) {
                el.className = (el.className || '').replace(/\s*x-layout-inactive-content/g, '');
                this.body.appendChild(el);
            }
            this.showPanel(panel);
            if (this.config.hideWhenEmpty && !this.visible) {
                this.visible = true;
            }
        },
        showPanel: function (panel) {
            if (typeof panel === 'string') {
                for (var i = 0; i < this.panels.length; i++) {
                    if (this.panels[i].id === panel) {
                        panel = this.panels[i];
                    }
                }
            }
            if (typeof panel === 'string') {
                return;
            }
            for (var j = 0; j < this.panels.length; j++) {
                var e = this.panels[j].getEl();
                if (e) {
                    e.style.display = this.panels[j] === panel ? 'block' : 'none';
                }
            }
            this.active = panel;
            if (this.titleText) {
                this.titleText.innerHTML = panel.config.title || '';
            }
            if (this.titlebar && panel.config.closable && !this.closer) {
                var self = this;
                this.closer = document.createElement('span');
                this.closer.className = 'cf-layout-close';
                this.closer.innerHTML = '&times;';
                this.closer.onclick = function () { self.hide(); };
                this.titlebar.appendChild(this.closer);
            }
        },
        getActivePanel: function () {
            return this.active;
        },
        hide: function () {
            this.visible = false;
            this.el.style.display = 'none';
            this.layout.layout();
        },
        show: function () {
            this.visible = true;
            this.el.style.display = 'block';
            this.layout.layout();
        },
        collapse: function () {
            this.collapsed = true;
            if (this.toggle) {
                this.toggle.innerHTML = '+';
            }
            this.layout.layout();
        },
        expand: function () {
            this.collapsed = false;
            if (this.toggle) {
                this.toggle.innerHTML = '&#8722;';
            }
            this.layout.layout();
        }
    };

    Ext.ContentPanel = function (el, config) {
        this.id = typeof el === 'string' ? el : el.id;
        this.el = Ext.get(el);
        this.config = (typeof config === 'string') ? { title: config } : (config || {});
    };
    Ext.ContentPanel.prototype.getEl = function () {
        return this.el;
    };
    Ext.ContentPanel.prototype.setContent = function (html) {
        if (this.el) {
            ColdFusion.Ajax.setHTML(this.el, html);
        }
    };

    Ext.NestedLayoutPanel = function (layout, config) {
        this.layout = layout;
        this.id = layout && layout.container ? layout.container.id : null;
        this.config = config || {};
        if (layout && layout.container) {
            layout.container.style.height = '100%';
        }
    };
    Ext.NestedLayoutPanel.prototype.getEl = function () {
        return this.layout ? this.layout.container : null;
    };

    // ---- grid data

    Ext.data.MemoryProxy = function (data) {
        this.data = data;
    };
    Ext.data.MemoryProxy.prototype.load = function (params, reader, callback) {
        callback(reader.readRecords(this.data));
    };

    // rows as arrays; the record id is the column at index config.id
    Ext.data.ArrayReader = function (config, columns) {
        this.config = config || {};
        this.columns = columns || [];
    };
    Ext.data.ArrayReader.prototype.readRecords = function (rows) {
        return { rows: rows || [], total: rows ? rows.length : 0, columns: null };
    };

    Ext.data.Store = function (config) {
        this.proxy = config.proxy;
        this.reader = config.reader;
        this.remoteSort = !!config.remoteSort;
        this.rows = [];
        this.total = 0;
        this.columns = null;
        this.sortColumn = '';
        this.sortDirection = '';
        this.listeners = [];
    };
    Ext.data.Store.prototype = {
        // params: {page, pageSize, sortColumn, sortDirection}; callback() when the rows are in
        load: function (params, callback) {
            var self = this;
            this.proxy.load(params || {}, this.reader, function (result) {
                self.rows = result.rows;
                self.total = result.total;
                self.columns = result.columns;
                if (callback) {
                    callback();
                }
                for (var i = 0; i < self.listeners.length; i++) {
                    self.listeners[i](self);
                }
            });
        },
        on: function (event, fn) {
            if (event === 'load') {
                this.listeners.push(fn);
            }
        },
        getCount: function () {
            return this.rows.length;
        },
        getTotalCount: function () {
            return this.total;
        }
    };

    // sort values of the column types
    Ext.grid.DefaultColumnModel = {
        asUCString: function (v) {
            return v == null ? '' : String(v).toUpperCase();
        },
        asFloat: function (v) {
            var n = parseFloat(String(v).replace(/,/g, ''));
            return isNaN(n) ? 0 : n;
        },
        asDate: function (v) {
            if (!v) {
                return 0;
            }
            var t = Date.parse(v);
            return isNaN(t) ? String(v) : t;
        }
    };

    // ---- cell editors

    Ext.grid.GridEditor = function (field) {
        this.field = field;
    };
    Ext.form.TextField = function (config) {
        this.kind = 'text';
        this.config = config || {};
    };
    Ext.form.NumberField = function (config) {
        this.kind = 'number';
        this.config = config || {};
    };
    Ext.form.Checkbox = function (config) {
        this.kind = 'checkbox';
        this.config = config || {};
    };
    // a choice from the options of the select element config.transform
    Ext.form.ComboBox = function (config) {
        this.kind = 'select';
        this.config = config || {};
        this.options = [];
        var sel = config && config.transform ? document.getElementById(config.transform) : null;
        if (sel) {
            for (var i = 0; i < sel.options.length; i++) {
                this.options.push([sel.options[i].value, sel.options[i].text]);
            }
            sel.style.display = 'none';
        }
    };
})();
}
