/*
 * The suggest box behind cfinput autosuggest: YAHOO.widget.DS_JSArray holds the suggestions and
 * YAHOO.widget.AutoComplete(inputId, containerId, dataSource) lists the ones that start with what
 * was typed under the input. Arrow keys move, Enter or a click takes a suggestion.
 */
if (!window.YAHOO) {
    window.YAHOO = { util: {}, widget: {} };
}
YAHOO.widget = YAHOO.widget || {};
if (!YAHOO.widget.AutoComplete) {
    YAHOO.widget.DS_JSArray = function (data) {
        this.data = data || [];
    };
    YAHOO.widget.DS_JSArray.prototype.getResults = function (query, max) {
        var q = String(query).toLowerCase(), out = [];
        for (var i = 0; i < this.data.length && out.length < max; i++) {
            var item = String(this.data[i]);
            if (q === '' || item.toLowerCase().indexOf(q) === 0) {
                out.push(item);
            }
        }
        return out;
    };

    YAHOO.widget.CustomEvent = function () {
        this.subscribers = [];
    };
    YAHOO.widget.CustomEvent.prototype.subscribe = function (fn, obj) {
        this.subscribers.push({ fn: fn, obj: obj });
    };
    YAHOO.widget.CustomEvent.prototype.fire = function (owner, args) {
        for (var i = 0; i < this.subscribers.length; i++) {
            this.subscribers[i].fn.call(owner, 'containerCollapse', args || [owner], this.subscribers[i].obj);
        }
    };

    YAHOO.widget.AutoComplete = function (inputId, containerId, dataSource) {
        var self = this;
        this.input = document.getElementById(inputId);
        this.container = document.getElementById(containerId);
        this.dataSource = dataSource;
        this.typeAhead = false;
        this.maxResultsDisplayed = 10;
        this.queryDelay = 0.2;
        this.minQueryLength = 1;
        this.prehighlightClassName = 'yui-ac-prehighlight';
        this.containerCollapseEvent = new YAHOO.widget.CustomEvent();
        this.items = [];
        this.selected = -1;
        this.timer = null;
        if (!this.input || !this.container) {
            return;
        }
        this.input.setAttribute('autocomplete', 'off');
        this.container.style.display = 'none';
        this.input.addEventListener('keydown', function (e) { self.onKeyDown(e); }, false);
        this.input.addEventListener('keyup', function (e) { self.onKeyUp(e); }, false);
        this.input.addEventListener('blur', function () {
            setTimeout(function () { self.collapse(); }, 200);
        }, false);
    };

    var AC = YAHOO.widget.AutoComplete.prototype;

    AC.onKeyUp = function (e) {
        var k = e.keyCode;
        if (k === 38 || k === 40 || k === 13 || k === 9 || k === 27 || (k >= 16 && k <= 20)) {
            return;
        }
        var self = this;
        if (this.timer) {
            clearTimeout(this.timer);
        }
        this.timer = setTimeout(function () { self.sendQuery(self.input.value); }, Math.max(0, this.queryDelay * 1000));
    };

    AC.onKeyDown = function (e) {
        if (!this.isExpanded()) {
            return;
        }
        var k = e.keyCode;
        if (k === 40) {
            this.highlight(Math.min(this.selected + 1, this.items.length - 1));
            e.preventDefault();
        } else if (k === 38) {
            this.highlight(Math.max(this.selected - 1, 0));
            e.preventDefault();
        } else if (k === 13 && this.selected >= 0) {
            this.choose(this.selected);
            e.preventDefault();
        } else if (k === 27) {
            this.collapse();
        }
    };

    AC.isExpanded = function () {
        return this.container && this.container.style.display !== 'none';
    };

    AC.sendQuery = function (query) {
        if (String(query).length < this.minQueryLength) {
            this.collapse();
            return;
        }
        this.show(this.dataSource.getResults(query, this.maxResultsDisplayed), query);
    };

    // lists the results under the input
    AC.show = function (results, query) {
        this.items = results;
        this.selected = -1;
        if (!results.length) {
            this.collapse();
            return;
        }
        if (this.doBeforeExpandContainer) {
            this.doBeforeExpandContainer(this.input, this.container, query, results);
        }
        var self = this, ul = document.createElement('ul');
        for (var i = 0; i < results.length; i++) {
            var li = document.createElement('li');
            li.appendChild(document.createTextNode(results[i]));
            (function (n) {
                li.addEventListener('mousedown', function (e) { e.preventDefault(); self.choose(n); }, false);
                li.addEventListener('mouseover', function () { self.highlight(n); }, false);
            })(i);
            ul.appendChild(li);
        }
        this.container.innerHTML = '';
        var content = document.createElement('div');
        content.className = 'yui-ac-content';
        content.appendChild(ul);
        this.container.appendChild(content);
        this.container.style.display = 'block';
        if (this.typeAhead && query && results[0].toLowerCase().indexOf(String(query).toLowerCase()) === 0 && this.input.setSelectionRange) {
            var typed = String(query).length;
            this.input.value = query + results[0].substring(typed);
            this.input.setSelectionRange(typed, results[0].length);
        }
    };

    AC.highlight = function (n) {
        var lis = this.container.getElementsByTagName('li');
        for (var i = 0; i < lis.length; i++) {
            lis[i].className = i === n ? this.prehighlightClassName : '';
        }
        this.selected = n;
    };

    AC.choose = function (n) {
        if (n >= 0 && n < this.items.length) {
            this.input.value = this.items[n];
        }
        this.collapse();
    };

    AC.collapse = function () {
        var wasOpen = this.isExpanded();
        if (this.container) {
            this.container.style.display = 'none';
            this.container.innerHTML = '';
        }
        this.items = [];
        this.selected = -1;
        if (wasOpen) {
            this.containerCollapseEvent.fire(this, [this]);
        }
    };
}
