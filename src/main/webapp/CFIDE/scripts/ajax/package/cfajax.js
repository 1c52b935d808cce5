/*
 * Client side of the Ajax tags: page-load events, loading pages into containers, binds,
 * component proxies (cfajaxproxy), pods and Spry data sets. The page sets _cf_contextpath,
 * _cf_ajaxscriptsrc, _cf_jsonprefix, _cf_clientid and _cf_loadingtexthtml before loading it.
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
if (!ColdFusion.Bind) {
(function () {
    var CF = ColdFusion;
    CF.objectCache = CF.objectCache || {};
    CF.required = CF.required || {};
    CF.importedTags = CF.importedTags || [];
    CF.importedJSPaths = CF.importedJSPaths || [];
    CF.empty = function () {};

    function msg(key, fallback) {
        return (CF.message && CF.message[key]) || fallback;
    }

    // ---- utilities

    var Util = CF.Util = {
        byId: function (id) {
            return typeof id === 'string' ? document.getElementById(id) : id;
        },
        on: function (el, type, fn) {
            if (el.addEventListener) {
                el.addEventListener(type, fn, false);
            } else if (el.attachEvent) {
                el.attachEvent('on' + type, function () { return fn.call(el, window.event); });
            }
        },
        fire: function (el, type) {
            var e;
            if (typeof Event === 'function') {
                e = new Event(type, { bubbles: true });
            } else {
                e = document.createEvent('HTMLEvents');
                e.initEvent(type, true, false);
            }
            el.dispatchEvent(e);
        },
        trim: function (s) {
            return String(s).replace(/^\s+|\s+$/g, '');
        },
        // the value of a response: the JSON prefix removed, JSON parsed when it is JSON
        parseResponse: function (text, raw) {
            if (raw) {
                return text;
            }
            var t = Util.trim(text || '');
            var prefix = window._cf_jsonprefix || '';
            if (prefix && t.indexOf(prefix) === 0) {
                t = Util.trim(t.substring(prefix.length));
            }
            if (t === '') {
                return '';
            }
            try {
                return JSON.parse(t);
            } catch (e) {
                return text;
            }
        },
        // a query as sent by serializeJSON: {COLUMNS:[...],DATA:[[...]]} or column-wise with ROWCOUNT
        isQuery: function (o) {
            return o && typeof o === 'object' && o.COLUMNS && o.DATA;
        },
        queryRows: function (q) {
            var rows = [], i, j;
            if (q.ROWCOUNT !== undefined && !(q.DATA instanceof Array)) {
                for (i = 0; i < q.ROWCOUNT; i++) {
                    var r = [];
                    for (j = 0; j < q.COLUMNS.length; j++) {
                        r.push(q.DATA[q.COLUMNS[j]][i]);
                    }
                    rows.push(r);
                }
                return rows;
            }
            return q.DATA;
        },
        columnIndex: function (q, name) {
            var n = String(name).toUpperCase();
            for (var i = 0; i < q.COLUMNS.length; i++) {
                if (String(q.COLUMNS[i]).toUpperCase() === n) {
                    return i;
                }
            }
            return -1;
        },
        // case-insensitive member of an object
        member: function (o, name) {
            if (o == null) {
                return undefined;
            }
            if (o[name] !== undefined) {
                return o[name];
            }
            var n = String(name).toUpperCase();
            for (var k in o) {
                if (String(k).toUpperCase() === n) {
                    return o[k];
                }
            }
            return undefined;
        },
        addParam: function (url, name, value) {
            return url + (url.indexOf('?') === -1 ? '?' : '&') + encodeURIComponent(name) + '=' + encodeURIComponent(value);
        },
        // adds the parameters every server call carries
        ajaxUrl: function (url, containerId) {
            if (containerId) {
                url = Util.addParam(url, '_cf_containerId', containerId);
            }
            url = Util.addParam(url, '_cf_nodebug', 'true');
            url = Util.addParam(url, '_cf_nocache', 'true');
            if (window._cf_clientid) {
                url = Util.addParam(url, '_cf_clientid', window._cf_clientid);
            }
            return Util.addParam(url, '_cf_rc', String(CF.Ajax.counter++));
        },
        findForm: function (formId) {
            if (!formId) {
                return null;
            }
            var f = document.getElementById(formId);
            if (f && f.tagName && f.tagName.toUpperCase() === 'FORM') {
                return f;
            }
            return document.forms[formId] || null;
        }
    };

    CF.Log = {
        debug: function (m) { if (window.console) { console.debug(m); } },
        info: function (m) { if (window.console) { console.info(m); } },
        error: function (m) { if (window.console) { console.error(m); } },
        dump: function (o) { if (window.console) { console.dir(o); } }
    };

    CF.handleError = function (handler, status, message) {
        if (typeof handler === 'function') {
            handler(status, message);
        } else {
            CF.Log.error(msg('error', 'Error') + ' ' + status + ': ' + message);
        }
    };

    // ---- page load

    var loaded = false, queue = [];
    function runQueue() {
        if (loaded) {
            return;
        }
        loaded = true;
        var q = queue;
        queue = [];
        for (var i = 0; i < q.length; i++) {
            q[i]();
        }
    }
    if (document.readyState === 'complete' || document.readyState === 'interactive') {
        setTimeout(runQueue, 0);
    } else {
        Util.on(document, 'DOMContentLoaded', runQueue);
        Util.on(window, 'load', runQueue);
    }

    CF.Event = {
        // fn(params) once the page (or the container content being loaded) is in place
        registerOnLoad: function (fn, params, unused, isUserFn) {
            var call = function () {
                try {
                    if (isUserFn) {
                        fn();
                    } else {
                        fn(params);
                    }
                } catch (e) {
                    CF.Log.error(e);
                }
            };
            if (loaded) {
                setTimeout(call, 0);
            } else {
                queue.push(call);
            }
        },
        onReady: function (fn) {
            CF.Event.registerOnLoad(fn);
        },
        isLoaded: function () {
            return loaded;
        }
    };

    // ---- requests and containers

    var Ajax = CF.Ajax = {
        counter: 1,
        selectColumns: {},

        request: function (url, method, body, onSuccess, onError, raw, sync) {
            var xhr = new XMLHttpRequest();
            xhr.open(method || 'GET', url, !sync);
            if (body != null) {
                xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
            }
            var result;
            var done = function () {
                if (xhr.status >= 200 && xhr.status < 300) {
                    result = Util.parseResponse(xhr.responseText, raw);
                    if (onSuccess) {
                        onSuccess(result, xhr);
                    }
                } else if (onError) {
                    onError(xhr.status, xhr.statusText || msg('requestFailed', 'Request failed'));
                } else {
                    CF.handleError(null, xhr.status, xhr.statusText);
                }
            };
            if (!sync) {
                xhr.onreadystatechange = function () {
                    if (xhr.readyState === 4) {
                        done();
                    }
                };
            }
            xhr.send(body == null ? null : body);
            if (sync) {
                done();
            }
            return result;
        },

        // puts html into the element and runs its scripts in order
        setHTML: function (el, html) {
            el.innerHTML = html;
            var scripts = el.getElementsByTagName('script');
            var list = [];
            for (var i = 0; i < scripts.length; i++) {
                list.push(scripts[i]);
            }
            var next = function () {
                while (list.length) {
                    var s = list.shift();
                    var type = s.getAttribute('type');
                    if (type && !/javascript|ecmascript/i.test(type)) {
                        continue;
                    }
                    if (s.src) {
                        if (Ajax.isScriptLoaded(s.src)) {
                            continue;
                        }
                        var n = document.createElement('script');
                        n.src = s.src;
                        n.onload = n.onerror = next;
                        Ajax.markScriptLoaded(s.src);
                        document.getElementsByTagName('head')[0].appendChild(n);
                        return;
                    }
                    try {
                        (window.execScript || function (c) { window['eval'].call(window, c); })(s.text || s.textContent || '');
                    } catch (e) {
                        CF.Log.error(e);
                    }
                }
            };
            next();
        },

        isScriptLoaded: function (src) {
            var a = document.createElement('a');
            a.href = src;
            var full = a.href;
            var s = document.getElementsByTagName('script');
            for (var i = 0; i < s.length; i++) {
                if (s[i].src === full) {
                    return true;
                }
            }
            for (i = 0; i < CF.importedJSPaths.length; i++) {
                if (CF.importedJSPaths[i] === src || CF.importedJSPaths[i] === full) {
                    return true;
                }
            }
            return false;
        },

        markScriptLoaded: function (src) {
            CF.importedJSPaths.push(src);
        },

        // loads a page into a container
        replaceHTML: function (id, url, method, query, callback, errorHandler) {
            var el = Util.byId(id);
            if (!el) {
                CF.Log.error(msg('noContainer', 'No element with id') + ' ' + id);
                return;
            }
            el._cf_source = url;
            if (window._cf_loadingtexthtml) {
                el.innerHTML = window._cf_loadingtexthtml;
            }
            var body = null;
            var m = (method || 'GET').toUpperCase();
            var u = Util.ajaxUrl(url, el.id);
            if (query && query !== 'null') {
                if (m === 'POST') {
                    body = query;
                } else {
                    u += '&' + query;
                }
            }
            Ajax.request(u, m, body, function (text) {
                Ajax.setHTML(el, text);
                if (callback) {
                    callback();
                }
            }, function (status, message) {
                el.innerHTML = '';
                CF.handleError(errorHandler, status, message);
            }, true);
        },

        importTag: function (tag) {
            CF.importedTags.push(tag);
        },

        checkImportedTag: function (tag) {
            for (var i = 0; i < CF.importedTags.length; i++) {
                if (CF.importedTags[i] === tag) {
                    return;
                }
            }
            CF.Log.error(msg('tagNotImported', 'The scripts of this tag were not imported by the page (use cfajaximport):') + ' ' + tag);
        },

        // the fields of a form as a urlencoded string
        serializeForm: function (form) {
            var parts = [], i, j;
            for (i = 0; i < form.elements.length; i++) {
                var e = form.elements[i];
                if (!e.name || e.disabled) {
                    continue;
                }
                var t = (e.type || '').toLowerCase();
                if ((t === 'checkbox' || t === 'radio') && !e.checked) {
                    continue;
                }
                if (t === 'submit' || t === 'image' || t === 'button' || t === 'reset') {
                    if (form._cf_clicked !== e.name) {
                        continue;
                    }
                }
                if (t === 'file') {
                    continue;
                }
                if (e.tagName.toUpperCase() === 'SELECT') {
                    for (j = 0; j < e.options.length; j++) {
                        if (e.options[j].selected) {
                            parts.push(encodeURIComponent(e.name) + '=' + encodeURIComponent(e.options[j].value));
                        }
                    }
                    continue;
                }
                parts.push(encodeURIComponent(e.name) + '=' + encodeURIComponent(e.value));
            }
            return parts.join('&');
        },

        // onsubmit of a form inside a container: checks it, then posts it into the container
        checkForm: function (form, check, containerId, onSuccess, onError) {
            if (check && !check(form)) {
                return false;
            }
            ColdFusion.Ajax.submitForm(form, null, null, onError, null, false, containerId, onSuccess);
            return false;
        },

        submitForm: function (formId, url, callback, errorHandler, httpMethod, async, containerId, onSuccess) {
            var form = typeof formId === 'string' ? Util.findForm(formId) : formId;
            var method = (httpMethod || form.getAttribute('method') || 'POST').toUpperCase();
            var target = url || form.getAttribute('action') || location.href;
            var body = Ajax.serializeForm(form);
            var u = Util.ajaxUrl(target, containerId);
            if (method === 'GET') {
                u += '&' + body;
                body = null;
            }
            var el = containerId ? Util.byId(containerId) : null;
            Ajax.request(u, method, body, function (text) {
                if (el) {
                    if (CF.FormHistory) {
                        CF.FormHistory.record(el.id);
                    }
                    Ajax.setHTML(el, text);
                }
                if (callback) {
                    callback(text);
                }
                if (onSuccess) {
                    onSuccess();
                }
            }, function (status, message) {
                CF.handleError(errorHandler, status, message);
            }, true, async === false);
        },

        initSelect: function (id, valueColumn, displayColumn) {
            Ajax.selectColumns[id] = { value: valueColumn, display: displayColumn };
        }
    };

    CF.navigate = function (url, containerId, callback, errorHandler, httpMethod, formId) {
        if (!containerId) {
            location.href = url;
            return;
        }
        if (formId) {
            Ajax.submitForm(formId, url, callback, errorHandler, httpMethod, true, containerId);
            return;
        }
        Ajax.replaceHTML(containerId, url, httpMethod, null, callback, errorHandler);
    };

    CF.setSubmitClicked = function (formId, buttonName) {
        var form = Util.findForm(formId);
        if (!form) {
            return;
        }
        var b = form.elements[buttonName] || document.getElementById(buttonName);
        if (b) {
            Util.on(b, 'click', function () { form._cf_clicked = b.name; });
        }
    };

    CF.getElementValue = function (id, formId, attribute) {
        return Bind.value({ id: id, form: formId, attr: attribute });
    };

    // ---- binds

    var Bind = CF.Bind = {
        // the elements (or widget) a bind parameter names
        source: function (p) {
            var w = CF.objectCache[p.id];
            if (w && typeof w.bindValue === 'function') {
                return { widget: w };
            }
            var form = Util.findForm(p.form);
            var found = null;
            if (form && form.elements[p.id]) {
                found = form.elements[p.id];
            }
            if (!found) {
                found = document.getElementById(p.id);
            }
            if (!found) {
                var byName = document.getElementsByName(p.id);
                if (byName.length) {
                    found = byName.length === 1 ? byName[0] : byName;
                }
            }
            if (!found) {
                return null;
            }
            if (found.tagName) {
                return { elements: [found] };
            }
            var list = [];
            for (var i = 0; i < found.length; i++) {
                list.push(found[i]);
            }
            return { elements: list };
        },

        value: function (p) {
            var s = Bind.source(p);
            if (!s) {
                CF.Log.error(msg('bindElementNotFound', 'Bind: no element') + ' ' + p.id);
                return '';
            }
            if (s.widget) {
                return s.widget.bindValue(p.attr);
            }
            var els = s.elements, el = els[0], attr = p.attr, i, vals = [];
            if (attr && attr !== 'value') {
                return el[attr] !== undefined ? el[attr] : el.getAttribute(attr);
            }
            var t = (el.type || '').toLowerCase();
            if (t === 'radio' || (t === 'checkbox' && els.length > 1)) {
                for (i = 0; i < els.length; i++) {
                    if (els[i].checked) {
                        vals.push(els[i].value);
                    }
                }
                return vals.join(',');
            }
            if (t === 'checkbox') {
                return el.checked ? el.value : '';
            }
            if (el.tagName.toUpperCase() === 'SELECT') {
                for (i = 0; i < el.options.length; i++) {
                    if (el.options[i].selected) {
                        vals.push(el.options[i].value);
                    }
                }
                return vals.join(',');
            }
            if (el.value !== undefined) {
                return el.value;
            }
            return el.innerHTML;
        },

        // the value of one part: {v: literal}, {x: expression value}, {p: parameter}
        part: function (part) {
            if (part.p) {
                return Bind.value(part.p);
            }
            if ('x' in part) {
                return part.x;
            }
            return part.v;
        },

        // o: the bind, or a function that makes it once the page has loaded
        register: function (o, bindOnLoad) {
            CF.Event.onReady(function () {
                if (typeof o === 'function') {
                    o = o();
                }
                var fire = function () { Bind.call(o); };
                for (var i = 0; i < o.events.length; i++) {
                    Bind.listen(o.events[i], fire);
                }
                if (bindOnLoad) {
                    Bind.call(o);
                }
            });
        },

        listen: function (p, fn) {
            var s = Bind.source(p);
            if (!s) {
                CF.Log.error(msg('bindElementNotFound', 'Bind: no element') + ' ' + p.id);
                return;
            }
            if (s.widget) {
                if (s.widget.addBindListener) {
                    s.widget.addBindListener(p.event, fn);
                }
                return;
            }
            for (var i = 0; i < s.elements.length; i++) {
                Util.on(s.elements[i], p.event, fn);
            }
        },

        call: function (o) {
            var b = o.bind, i;
            var fail = function (status, message) {
                CF.handleError(o.onError, status, message);
            };
            if (b.type === 'plain') {
                var text = '';
                for (i = 0; i < b.parts.length; i++) {
                    text += Bind.part(b.parts[i]);
                }
                Bind.apply(o, text);
            } else if (b.type === 'js') {
                var args = [];
                for (i = 0; i < b.args.length; i++) {
                    args.push(Bind.part(b.args[i]));
                }
                var result;
                try {
                    result = b.fn.apply(window, args);
                } catch (e) {
                    fail(-1, e.message || String(e));
                    return;
                }
                Bind.apply(o, result);
            } else if (b.type === 'url') {
                var url = '';
                for (i = 0; i < b.parts.length; i++) {
                    var p = b.parts[i];
                    url += p.v !== undefined && !p.p && !('x' in p) ? p.v : encodeURIComponent(Bind.part(p));
                }
                if (!o.fn && !o.callback && !o.attr && o.target) {
                    Ajax.replaceHTML(o.target, url, o.method, null, null, o.onError);
                    return;
                }
                Ajax.request(Util.ajaxUrl(url), o.method || 'GET', null, function (r) {
                    Bind.apply(o, r);
                }, fail, b.raw || (!o.fn && !o.callback && o.attr === 'innerHTML'));
            } else if (b.type === 'cfc') {
                var named = {}, positional = [];
                for (i = 0; i < b.args.length; i++) {
                    var v = Bind.part(b.args[i]);
                    if (b.args[i].n) {
                        named[b.args[i].n] = v;
                    } else {
                        positional.push(v);
                    }
                }
                for (i = 0; i < positional.length; i++) {
                    named[String(i + 1)] = positional[i];
                }
                var curl = Util.addParam(b.url, 'method', b.method);
                curl = Util.addParam(curl, 'returnFormat', b.returnFormat || 'json');
                var body = 'argumentCollection=' + encodeURIComponent(JSON.stringify(named));
                var method = (o.method || 'GET').toUpperCase();
                curl = Util.ajaxUrl(curl);
                if (method === 'GET') {
                    curl += '&' + body;
                    body = null;
                }
                Ajax.request(curl, method, body, function (r) {
                    Bind.apply(o, r);
                }, fail, b.raw);
            }
        },

        apply: function (o, result) {
            if (o.callback) {
                o.callback(result, o);
                return;
            }
            if (o.fn) {
                o.target(result, o.params || {});
                return;
            }
            if (!o.target) {
                return;
            }
            var el = document.getElementById(o.target);
            var form = Util.findForm(o.form);
            if (!el && form) {
                el = form.elements[o.target];
            }
            if (!el) {
                CF.Log.error(msg('bindElementNotFound', 'Bind: no element') + ' ' + o.target);
                return;
            }
            var attr = o.attr || 'innerHTML';
            if (el.tagName && el.tagName.toUpperCase() === 'SELECT' && attr.toLowerCase() === 'value' && result && typeof result === 'object') {
                Bind.fillSelect(el, result);
            } else if (attr === 'innerHTML') {
                Ajax.setHTML(el, result == null ? '' : String(result));
                return;
            } else if (attr.toLowerCase() === 'value') {
                if (el.type === 'checkbox' || el.type === 'radio') {
                    el.checked = result === true || String(result).toLowerCase() === 'true' || String(result) === el.value;
                } else {
                    el.value = result == null ? '' : (typeof result === 'object' ? JSON.stringify(result) : String(result));
                }
            } else if (el[attr] !== undefined) {
                el[attr] = result;
            } else {
                el.setAttribute(attr, result);
            }
            Util.fire(el, 'change');
        },

        // options from a 2D array ([value, display] rows), an array of values, or a query
        fillSelect: function (el, result) {
            var cols = Ajax.selectColumns[el.id] || Ajax.selectColumns[el.name];
            var rows = [], i;
            if (Util.isQuery(result)) {
                var data = Util.queryRows(result);
                var vi = cols ? Util.columnIndex(result, cols.value) : 0;
                var di = cols ? Util.columnIndex(result, cols.display) : (result.COLUMNS.length > 1 ? 1 : 0);
                for (i = 0; i < data.length; i++) {
                    rows.push([data[i][vi], data[i][di]]);
                }
            } else if (result instanceof Array) {
                for (i = 0; i < result.length; i++) {
                    var r = result[i];
                    if (r instanceof Array) {
                        rows.push([r[0], r.length > 1 ? r[1] : r[0]]);
                    } else if (r && typeof r === 'object' && cols) {
                        rows.push([Util.member(r, cols.value), Util.member(r, cols.display)]);
                    } else {
                        rows.push([r, r]);
                    }
                }
            }
            var previous = el.value;
            el.options.length = 0;
            for (i = 0; i < rows.length; i++) {
                var opt = new Option(rows[i][1] == null ? '' : String(rows[i][1]), rows[i][0] == null ? '' : String(rows[i][0]));
                el.options[el.options.length] = opt;
                if (opt.value === previous) {
                    el.selectedIndex = i;
                }
            }
        }
    };

    // ---- component proxies (cfajaxproxy)

    CF.AjaxProxy = {
        init: function (cfcPath, jsClassName) {
            var Proxy = function () {
                this._cf_url = cfcPath;
                this._cf_async = true;
                this._cf_method = 'GET';
                this._cf_returnFormat = 'json';
            };
            Proxy.prototype.setCallbackHandler = function (fn) { this._cf_callback = fn; };
            Proxy.prototype.setErrorHandler = function (fn) { this._cf_errorHandler = fn; };
            Proxy.prototype.setAsyncMode = function () { this._cf_async = true; };
            Proxy.prototype.setSyncMode = function () { this._cf_async = false; };
            Proxy.prototype.setHTTPMethod = function (m) { this._cf_method = String(m).toUpperCase(); };
            Proxy.prototype.setReturnFormat = function (f) { this._cf_returnFormat = f; };
            Proxy.prototype.setQueryFormat = function (f) { this._cf_queryFormat = f; };
            Proxy.prototype.setForm = function (formId) { this._cf_form = formId; };
            if (jsClassName) {
                var parts = String(jsClassName).split('.'), scope = window;
                for (var i = 0; i < parts.length - 1; i++) {
                    scope = scope[parts[i]] = scope[parts[i]] || {};
                }
                scope[parts[parts.length - 1]] = Proxy;
            }
            return Proxy;
        },

        invoke: function (proxy, method, args) {
            var url = Util.addParam(proxy._cf_url, 'method', method);
            url = Util.addParam(url, 'returnFormat', proxy._cf_returnFormat);
            if (proxy._cf_queryFormat) {
                url = Util.addParam(url, 'queryFormat', proxy._cf_queryFormat);
            }
            var clean = {};
            for (var k in args) {
                if (args[k] !== undefined) {
                    clean[k] = args[k];
                }
            }
            var body = 'argumentCollection=' + encodeURIComponent(JSON.stringify(clean));
            if (proxy._cf_form) {
                var form = Util.findForm(proxy._cf_form);
                if (form) {
                    body += '&' + Ajax.serializeForm(form);
                }
            }
            url = Util.ajaxUrl(url);
            if (proxy._cf_method !== 'POST') {
                url += '&' + body;
                body = null;
            }
            var raw = proxy._cf_returnFormat && proxy._cf_returnFormat.toLowerCase() !== 'json';
            var result = Ajax.request(url, proxy._cf_method, body, function (r) {
                if (proxy._cf_async && proxy._cf_callback) {
                    proxy._cf_callback(r);
                }
            }, function (status, message) {
                CF.handleError(proxy._cf_errorHandler, status, message);
            }, raw, !proxy._cf_async);
            return proxy._cf_async ? undefined : result;
        }
    };

    // ---- pods

    CF.Pod = {
        init: function (name) {
            CF.objectCache[name] = { name: name, body: document.getElementById(name + '_body') };
        }
    };

    // ---- Spry data sets (cfsprydataset)

    CF.Spry = {
        params: {},
        // called with null to load the data set, then by the bind with the data
        bindHandler: function (result, p) {
            var params = p.dsType ? p : (CF.Spry.params[p.target] || p);
            if (result === null || result === undefined) {
                CF.Spry.params[params.target] = params;
                var xml = params.dsType === 'xml';
                params.bind.raw = xml;
                if (params.bind.type === 'cfc') {
                    params.bind.returnFormat = xml ? 'plain' : 'json';
                }
                params.callback = CF.Spry.bindHandler;
                Bind.call(params);
                return;
            }
            if (!window.Spry || !Spry.Data) {
                CF.Log.error('Spry data sets are not loaded');
                return;
            }
            var ds = window[params.target];
            if (!ds || !(ds instanceof Spry.Data.DataSet)) {
                ds = window[params.target] = new Spry.Data.DataSet(params.options || {});
                ds.name = params.target;
            }
            if (params.dsType === 'xml') {
                ds.setXMLData(result, params.xpath);
            } else {
                ds.setJSONData(typeof result === 'string' ? Util.parseResponse(result) : result, params.options);
            }
        }
    };
})();
}
