/*
 * cfgrid format="html": a table drawn into the grid's div from the column model and data store
 * the tag writes (see Ext.data in ext-core.js). Static grids sort in the page; grids with a bind
 * fetch each page through it (cfgridpage, cfgridpagesize, cfgridsortcolumn, cfgridsortdirection)
 * and expect {TOTALROWCOUNT, QUERY} back, as QueryConvertForGrid makes it. The grid object is
 * ColdFusion.objectCache[id]: binds read {id.COLUMN} of the selected row from it.
 *
 * Form fields: "<id>.<COLUMN>" carry the selected row; in edit mode the field named like the grid
 * (__CFGRID__form__grid) carries the edits as JSON: [{action: U|I|D, row: {...}, changed: {...}}].
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
ColdFusion.Grid = {
    // the grid object, registered before init under the grid's id
    Actions: function (divId) {
        this.divId = divId;
        this.listeners = [];
        this.selected = -1;
        this.edits = [];
    },

    // a store proxy that fetches through the grid's bind function
    ExtProxy: function (bindFn, onError) {
        this.bindFn = bindFn;
        this.onError = onError;
    },

    // reads {TOTALROWCOUNT, QUERY}, a query, or an array of structs into rows in column order
    ExtReader: function (columns) {
        this.columns = columns;
    },

    // the bind's result for the store
    loadData: function (result, params) {
        params._cf_callback(result);
    },

    init: function (id, name, formId, dynamic, editable, bindOnLoad, autoWidth, colModel, store,
            autoFillWidth, autoFillHeight, stripeRows, css, pageSize, selectOnLoad, preservePage,
            insertText, deleteText, clickInfo, onChange, onError, bindEvents) {
        var grid = ColdFusion.objectCache[id];
        if (!grid || !(grid instanceof ColdFusion.Grid.Actions)) {
            grid = ColdFusion.objectCache[id] = new ColdFusion.Grid.Actions('cfgrid_' + id);
        }
        grid.id = id;
        grid.name = name;
        grid.form = ColdFusion.Util.findForm(formId);
        grid.dynamic = dynamic;
        grid.editable = editable;
        grid.columns = colModel;
        grid.store = store;
        grid.stripeRows = stripeRows;
        grid.pageSize = pageSize > 0 ? pageSize : 10;
        grid.page = 1;
        grid.selectOnLoad = selectOnLoad;
        grid.preservePage = preservePage;
        grid.insertText = insertText;
        grid.deleteText = deleteText;
        grid.clickInfo = clickInfo || { colInfo: [] };
        grid.onChange = onChange;
        grid.onError = onError;
        grid.sortColumn = '';
        grid.sortDirection = '';
        grid.div = document.getElementById(grid.divId);
        if (css) {
            var style = document.createElement('style');
            style.type = 'text/css';
            style.appendChild(document.createTextNode(css));
            document.getElementsByTagName('head')[0].appendChild(style);
        }
        grid.build(autoFillHeight);
        if (bindEvents) {
            for (var i = 0; i < bindEvents.length; i++) {
                ColdFusion.Bind.listen(bindEvents[i], function () { grid.refresh(); });
            }
        }
        if (!dynamic || bindOnLoad) {
            grid.refresh();
        }
        return grid;
    }
};

ColdFusion.Grid.ExtProxy.prototype.load = function (params, reader, callback) {
    var self = this;
    var onError = function (code, message) {
        ColdFusion.handleError(self.onError, code, message);
    };
    this.bindFn(this, params.page || 1, params.pageSize || 10, params.sortColumn || '', params.sortDirection || '',
        onError, function (result) { callback(reader.readRecords(result)); }, this, null, reader);
};

ColdFusion.Grid.ExtReader.prototype.readRecords = function (result) {
    var U = ColdFusion.Util, rows = [], total = 0, i, j;
    var query = result, names = [];
    for (j = 0; j < this.columns.length; j++) {
        names.push(this.columns[j].colName);
    }
    var count = U.member(result, 'TOTALROWCOUNT');
    if (count !== undefined) {
        query = U.member(result, 'QUERY');
        total = parseInt(count, 10) || 0;
    }
    if (U.isQuery(query)) {
        var data = U.queryRows(query), idx = [];
        for (j = 0; j < names.length; j++) {
            idx.push(U.columnIndex(query, names[j]));
        }
        for (i = 0; i < data.length; i++) {
            var r = [];
            for (j = 0; j < idx.length; j++) {
                r.push(idx[j] === -1 ? '' : data[i][idx[j]]);
            }
            rows.push(r);
        }
    } else if (query instanceof Array) {
        for (i = 0; i < query.length; i++) {
            var row = [];
            for (j = 0; j < names.length; j++) {
                var v = U.member(query[i], names[j]);
                row.push(v === undefined ? '' : v);
            }
            rows.push(row);
        }
    }
    return { rows: rows, total: count !== undefined ? total : rows.length };
};

(function () {
    var A = ColdFusion.Grid.Actions.prototype;

    function el(tag, cls, text) {
        var e = document.createElement(tag);
        if (cls) {
            e.className = cls;
        }
        if (text !== undefined) {
            e.appendChild(document.createTextNode(text));
        }
        return e;
    }

    function display(v) {
        return v == null ? '' : String(v);
    }

    A.build = function (autoFillHeight) {
        var self = this, div = this.div;
        if (!div) {
            return;
        }
        div.innerHTML = '';
        div.className += ' cfgrid';
        this.body = el('div', 'cfgrid-body');
        if (!autoFillHeight) {
            this.body.style.height = Math.max(40, div.clientHeight - 28) + 'px';
        }
        this.table = el('table', 'x-grid');
        var head = el('thead'), tr = el('tr');
        for (var i = 0; i < this.columns.length; i++) {
            var c = this.columns[i];
            var th = el('th', 'x-grid-hd x-grid-hd-' + i, display(c.header));
            if (c.hidden) {
                th.style.display = 'none';
            }
            if (c.width) {
                th.style.width = c.width + 'px';
            }
            if (c.sortable) {
                th.className += ' x-grid-sortable';
                (function (n) {
                    th.onclick = function () { self.sort(n); };
                })(i);
            }
            tr.appendChild(th);
        }
        head.appendChild(tr);
        this.table.appendChild(head);
        this.tbody = el('tbody');
        this.table.appendChild(this.tbody);
        this.body.appendChild(this.table);
        div.appendChild(this.body);

        this.toolbar = el('div', 'cfgrid-toolbar');
        if (this.dynamic) {
            this.pager = el('span', 'cfgrid-pager');
            this.toolbar.appendChild(this.pager);
        }
        if (this.editable && this.insertText) {
            var ins = el('button', 'cfgrid-insert', this.insertText);
            ins.type = 'button';
            ins.onclick = function () { self.insertRow(); };
            this.toolbar.appendChild(ins);
        }
        if (this.editable && this.deleteText) {
            var del = el('button', 'cfgrid-delete', this.deleteText);
            del.type = 'button';
            del.onclick = function () { self.deleteRow(); };
            this.toolbar.appendChild(del);
        }
        div.appendChild(this.toolbar);

        this.fields = el('div');
        this.fields.style.display = 'none';
        div.appendChild(this.fields);
    };

    A.refresh = function () {
        var self = this;
        var keep = this.selected;
        this.store.load({ page: this.page, pageSize: this.pageSize, sortColumn: this.sortColumn,
            sortDirection: this.sortDirection }, function () {
            self.rows = self.store.rows.slice(0);
            if (!self.dynamic && self.sortColumn) {
                self.sortRows();
            }
            self.render();
            if (keep >= 0 && keep < self.rows.length) {
                self.select(keep);
            } else if (self.selectOnLoad && self.rows.length) {
                self.select(0);
            } else {
                self.selected = -1;
                self.writeFields();
            }
        });
    };

    A.render = function () {
        var self = this;
        this.tbody.innerHTML = '';
        for (var r = 0; r < this.rows.length; r++) {
            var tr = el('tr', 'x-grid-row' + (this.stripeRows && r % 2 ? ' x-grid-row-alt' : ''));
            for (var i = 0; i < this.columns.length; i++) {
                var td = el('td', 'x-grid-col x-grid-col-' + i, display(this.rows[r][i]));
                if (this.columns[i].hidden) {
                    td.style.display = 'none';
                }
                (function (row, col) {
                    td.onclick = function () { self.cellClick(row, col); };
                })(r, i);
                tr.appendChild(td);
            }
            this.tbody.appendChild(tr);
        }
        if (this.pager) {
            this.renderPager();
        }
    };

    A.renderPager = function () {
        var self = this;
        var pages = Math.max(1, Math.ceil(this.store.getTotalCount() / this.pageSize));
        this.pager.innerHTML = '';
        var go = function (p) {
            return function () {
                if (p >= 1 && p <= pages && p !== self.page) {
                    self.page = p;
                    self.selected = -1;
                    self.refresh();
                }
            };
        };
        var button = function (label, p) {
            var b = el('button', 'cfgrid-page', label);
            b.type = 'button';
            b.disabled = p < 1 || p > pages || p === self.page;
            b.onclick = go(p);
            self.pager.appendChild(b);
        };
        button('\u00ab', 1);
        button('\u2039', this.page - 1);
        this.pager.appendChild(el('span', 'cfgrid-pageinfo', ' ' + this.page + ' / ' + pages + ' '));
        button('\u203a', this.page + 1);
        button('\u00bb', pages);
    };

    A.sort = function (col) {
        var name = this.columns[col].colName;
        if (this.sortColumn === name) {
            this.sortDirection = this.sortDirection === 'ASC' ? 'DESC' : 'ASC';
        } else {
            this.sortColumn = name;
            this.sortDirection = 'ASC';
        }
        if (this.dynamic) {
            if (!this.preservePage) {
                this.page = 1;
            }
            this.selected = -1;
            this.refresh();
        } else {
            this.sortRows();
            this.selected = -1;
            this.render();
            this.writeFields();
        }
    };

    A.sortRows = function () {
        var col = -1, i;
        for (i = 0; i < this.columns.length; i++) {
            if (this.columns[i].colName === this.sortColumn) {
                col = i;
            }
        }
        if (col === -1) {
            return;
        }
        var key = this.columns[col].sortType || Ext.grid.DefaultColumnModel.asUCString;
        var dir = this.sortDirection === 'DESC' ? -1 : 1;
        this.rows.sort(function (a, b) {
            var x = key(a[col]), y = key(b[col]);
            return x < y ? -dir : (x > y ? dir : 0);
        });
    };

    A.select = function (row) {
        var trs = this.tbody.getElementsByTagName('tr');
        for (var i = 0; i < trs.length; i++) {
            trs[i].className = trs[i].className.replace(/\s*x-grid-row-selected/g, '') + (i === row ? ' x-grid-row-selected' : '');
        }
        var changed = this.selected !== row;
        this.selected = row;
        this.writeFields();
        if (changed) {
            for (var j = 0; j < this.listeners.length; j++) {
                this.listeners[j]();
            }
        }
    };

    A.cellClick = function (row, col) {
        var c = this.columns[col];
        this.select(row);
        if (this.editable && c.editor) {
            this.edit(row, col);
            return;
        }
        var info = this.clickInfo.colInfo ? this.clickInfo.colInfo[col] : null;
        if (info && info.href) {
            var keyCol = info.hrefKey !== undefined ? info.hrefKey : col;
            var url = info.href;
            if (this.clickInfo.appendKey) {
                url += (url.indexOf('?') === -1 ? '?' : '&') + 'CFGRIDKEY=' + encodeURIComponent(display(this.rows[row][keyCol]));
            }
            if (info.target) {
                window.open(url, info.target);
            } else {
                location.href = url;
            }
        }
    };

    // an editor in the cell; the new value is kept when it loses focus or Enter is pressed
    A.edit = function (row, col) {
        var self = this, c = this.columns[col];
        var td = this.tbody.getElementsByTagName('tr')[row].getElementsByTagName('td')[col];
        if (td._cf_editing) {
            return;
        }
        td._cf_editing = true;
        var field = c.editor.field || {}, input, i;
        var old = this.rows[row][col];
        if (field.kind === 'select') {
            input = document.createElement('select');
            for (i = 0; i < field.options.length; i++) {
                input.options[i] = new Option(field.options[i][1], field.options[i][0]);
                if (String(field.options[i][0]) === display(old)) {
                    input.selectedIndex = i;
                }
            }
        } else if (field.kind === 'checkbox') {
            input = document.createElement('input');
            input.type = 'checkbox';
            input.checked = old === true || String(old).toLowerCase() === 'true' || old === 1 || old === '1';
        } else {
            input = document.createElement('input');
            input.type = field.kind === 'number' ? 'number' : 'text';
            input.value = display(old);
        }
        td.innerHTML = '';
        td.appendChild(input);
        input.focus();
        var done = false;
        var commit = function () {
            if (done) {
                return;
            }
            done = true;
            td._cf_editing = false;
            var v = field.kind === 'checkbox' ? input.checked : input.value;
            self.setCell(row, col, v, old);
            td.innerHTML = '';
            td.appendChild(document.createTextNode(display(self.rows[row][col])));
        };
        input.onblur = commit;
        input.onkeydown = function (e) {
            if (e.keyCode === 13) {
                commit();
                e.preventDefault();
            }
        };
    };

    A.rowStruct = function (row) {
        var s = {};
        for (var i = 0; i < this.columns.length; i++) {
            s[this.columns[i].colName] = row[i];
        }
        return s;
    };

    A.setCell = function (row, col, value, old) {
        if (display(value) === display(old)) {
            return;
        }
        var original = this.rowStruct(this.rows[row]);
        this.rows[row][col] = value;
        var changed = {};
        changed[this.columns[col].colName] = value;
        this.change('U', original, changed);
        this.writeFields();
    };

    A.insertRow = function () {
        var r = [];
        for (var i = 0; i < this.columns.length; i++) {
            r.push('');
        }
        this.rows.push(r);
        this.render();
        this.select(this.rows.length - 1);
        this.change('I', this.rowStruct(r), {});
    };

    A.deleteRow = function () {
        if (this.selected < 0 || this.selected >= this.rows.length) {
            return;
        }
        var r = this.rows.splice(this.selected, 1)[0];
        this.render();
        this.selected = -1;
        this.change('D', this.rowStruct(r), {});
        this.writeFields();
    };

    // records an edit, and sends it to the onChange bind when there is one
    A.change = function (action, row, changed) {
        var self = this;
        this.edits.push({ action: action, row: row, changed: changed });
        this.writeFields();
        if (this.onChange) {
            this.onChange(action, row, changed, function () {
                if (self.dynamic && action !== 'U') {
                    self.refresh();
                }
            }, this, function (code, message) {
                ColdFusion.handleError(self.onError, code, message);
            });
        }
    };

    // the hidden form fields: the selected row, and the edits
    A.writeFields = function () {
        if (!this.fields) {
            return;
        }
        this.fields.innerHTML = '';
        var row = this.selected >= 0 ? this.rows[this.selected] : null;
        for (var i = 0; i < this.columns.length; i++) {
            var f = document.createElement('input');
            f.type = 'hidden';
            f.name = this.id + '.' + this.columns[i].colName;
            f.value = row ? display(row[i]) : '';
            this.fields.appendChild(f);
        }
        if (this.editable) {
            var e = document.createElement('input');
            e.type = 'hidden';
            e.name = this.name;
            e.value = JSON.stringify(this.edits);
            this.fields.appendChild(e);
        }
    };

    // {id.COLUMN} of a bind: the column of the selected row
    A.bindValue = function (attr) {
        if (this.selected < 0 || !this.rows || this.selected >= this.rows.length) {
            return '';
        }
        var n = String(attr || '').toUpperCase();
        for (var i = 0; i < this.columns.length; i++) {
            if (String(this.columns[i].colName).toUpperCase() === n) {
                return display(this.rows[this.selected][i]);
            }
        }
        return '';
    };

    A.addBindListener = function (event, fn) {
        this.listeners.push(fn);
    };

    A.getSelectedRow = function () {
        return this.selected >= 0 ? this.rowStruct(this.rows[this.selected]) : null;
    };
})();

// page functions
ColdFusion.Grid.refresh = function (id, preservePage) {
    var g = ColdFusion.objectCache[id];
    if (g && g.refresh) {
        if (!preservePage) {
            g.page = 1;
        }
        g.refresh();
    }
};
ColdFusion.Grid.getGridObject = function (id) {
    return ColdFusion.objectCache[id];
};
