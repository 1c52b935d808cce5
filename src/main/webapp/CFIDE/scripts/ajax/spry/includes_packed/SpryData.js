/*
 * The data sets of cfsprydataset and the regions that show them: Spry.Data.DataSet holds rows
 * (from XML through an XPath, or from JSON); an element with spry:region="ds" is a template in
 * which {ds::column} or {column} is replaced, and elements inside it with spry:repeat="ds" are
 * repeated once per row. Regions are drawn again whenever their data set loads.
 */
if (!window.Spry) {
    window.Spry = {};
}
Spry.Data = Spry.Data || {};
if (!Spry.Data.DataSet) {
(function () {
    var D = Spry.Data;
    D.dataSets = {};

    D.DataSet = function (options) {
        this.options = options || {};
        this.data = [];
        this.curRowIndex = 0;
        this.observers = [];
    };
    D.DataSet.prototype = {
        getData: function () {
            return this.data;
        },
        getRowCount: function () {
            return this.data.length;
        },
        getCurrentRow: function () {
            return this.data[this.curRowIndex] || null;
        },
        setCurrentRow: function (i) {
            this.curRowIndex = i;
            this.notify();
        },
        addObserver: function (fn) {
            this.observers.push(fn);
        },
        notify: function () {
            if (this.name) {
                D.dataSets[this.name] = this;
            }
            for (var i = 0; i < this.observers.length; i++) {
                this.observers[i]('onDataChanged', this);
            }
            D.updateRegions(this.name);
        },
        setRows: function (rows) {
            this.data = rows;
            this.curRowIndex = 0;
            this.notify();
        },
        // rows from the nodes an XPath selects: attributes as @name, child elements by name
        setXMLData: function (xml, xpath) {
            var doc = typeof xml === 'string' ? new DOMParser().parseFromString(xml, 'text/xml') : xml;
            var rows = [];
            var r = doc.evaluate(xpath, doc, null, XPathResult.ORDERED_NODE_SNAPSHOT_TYPE, null);
            for (var i = 0; i < r.snapshotLength; i++) {
                var node = r.snapshotItem(i), row = { ds_RowID: i };
                var a, c;
                for (a = 0; node.attributes && a < node.attributes.length; a++) {
                    row['@' + node.attributes[a].name] = node.attributes[a].value;
                }
                for (c = node.firstChild; c; c = c.nextSibling) {
                    if (c.nodeType === 1) {
                        row[c.nodeName] = c.textContent;
                    }
                }
                if (!node.firstElementChild) {
                    row[node.nodeName] = node.textContent;
                }
                rows.push(row);
            }
            this.setRows(rows);
        },
        // rows from JSON: an array of objects, a query ({COLUMNS, DATA}), or options.path into it
        setJSONData: function (json, options) {
            var data = json, rows = [], i, j;
            var path = options && options.path;
            if (path) {
                var parts = String(path).split('.');
                for (i = 0; i < parts.length && data; i++) {
                    data = data[parts[i]];
                }
            }
            if (data && data.COLUMNS && data.DATA) {
                var q = data;
                var list = ColdFusion.Util.queryRows(q);
                for (i = 0; i < list.length; i++) {
                    var row = { ds_RowID: i };
                    for (j = 0; j < q.COLUMNS.length; j++) {
                        row[q.COLUMNS[j]] = list[i][j];
                    }
                    rows.push(row);
                }
            } else if (data instanceof Array) {
                for (i = 0; i < data.length; i++) {
                    var r = (data[i] && typeof data[i] === 'object') ? data[i] : { value: data[i] };
                    r.ds_RowID = i;
                    rows.push(r);
                }
            }
            this.setRows(rows);
        }
    };

    function field(row, name) {
        if (!row) {
            return '';
        }
        if (row[name] !== undefined) {
            return row[name];
        }
        var n = name.toUpperCase();
        for (var k in row) {
            if (k.toUpperCase() === n) {
                return row[k];
            }
        }
        return '';
    }

    // the template text with {ds::col} / {col} replaced from the row
    function fill(text, dsName, row) {
        return text.replace(/\{(?:([\w$]+)::)?([@\w$]+)\}/g, function (m, ds, col) {
            if (ds && ds !== dsName) {
                var other = D.dataSets[ds];
                return other ? String(field(other.getCurrentRow(), col)) : m;
            }
            return String(field(row, col));
        });
    }

    function draw(region, ds) {
        if (region._cf_template === undefined) {
            region._cf_template = region.innerHTML;
        }
        var holder = document.createElement('div');
        holder.innerHTML = region._cf_template;
        var repeats = holder.querySelectorAll('[spry\\:repeat]');
        for (var i = 0; i < repeats.length; i++) {
            var rep = repeats[i];
            var repName = rep.getAttribute('spry:repeat');
            var rds = D.dataSets[repName] || ds;
            var html = '';
            var outer = rep.outerHTML.replace(/\sspry:repeat="[^"]*"/, '');
            for (var r = 0; r < rds.getRowCount(); r++) {
                html += fill(outer, repName, rds.getData()[r]);
            }
            var tmp = document.createElement('div');
            tmp.innerHTML = html;
            while (tmp.firstChild) {
                rep.parentNode.insertBefore(tmp.firstChild, rep);
            }
            rep.parentNode.removeChild(rep);
        }
        region.innerHTML = fill(holder.innerHTML, ds.name, ds.getCurrentRow());
    }

    D.updateRegions = function (dsName, rootId) {
        var root = rootId ? document.getElementById(rootId) : document;
        if (!root || !dsName) {
            return;
        }
        var regions = root.querySelectorAll('[spry\\:region]');
        for (var i = 0; i < regions.length; i++) {
            var names = regions[i].getAttribute('spry:region').split(/\s+/);
            for (var j = 0; j < names.length; j++) {
                if (names[j] === dsName && D.dataSets[dsName]) {
                    draw(regions[i], D.dataSets[dsName]);
                }
            }
        }
    };

    // draws every region (inside the element rootId, if given) whose data set is loaded
    D.initRegions = function (rootId) {
        for (var name in D.dataSets) {
            D.updateRegions(name, rootId);
        }
    };
})();
}
