/*
 * Dynamic suggestions of cfinput autosuggest: the keyup function calls checkToMakeBindCall, runs
 * the bind (which passes cfautosuggestvalue), and the result arrives in loadAutoSuggest.
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
ColdFusion.Autosuggest = {
    // a list (array or query column) shown in the suggest box of params.autosuggestid
    loadAutoSuggest: function (result, params) {
        var ac = ColdFusion.objectCache[params.autosuggestid];
        if (!ac) {
            return;
        }
        var list = [];
        if (ColdFusion.Util.isQuery(result)) {
            var rows = ColdFusion.Util.queryRows(result);
            for (var i = 0; i < rows.length; i++) {
                list.push(rows[i][0]);
            }
        } else if (result instanceof Array) {
            list = result;
        } else if (typeof result === 'string' && result !== '') {
            list = result.split(',');
        }
        ac.dataSource.data = list;
        ColdFusion.Autosuggest.resetIcon(ac);
        if (document.activeElement === ac.input) {
            ac.sendQuery(ac.input.value);
        }
    },

    // whether a keyup should fetch suggestions: not for keys that move in the list, nor when the
    // value did not change
    checkToMakeBindCall: function (e, id, ac, value) {
        var k = e && e.keyCode;
        if (k === 38 || k === 40 || k === 13 || k === 9 || k === 27 || (k >= 16 && k <= 20)) {
            return false;
        }
        if (ac._cf_lastValue === value || String(value).length < (ac.minQueryLength || 1)) {
            return false;
        }
        ac._cf_lastValue = value;
        if (ac.showloadingicon) {
            var icon = document.getElementById(id + '_cf_button');
            if (icon && window._cf_ajaxscriptsrc) {
                icon.src = window._cf_ajaxscriptsrc + '/resources/cf/images/loading.gif';
            }
        }
        return true;
    },

    resetIcon: function (ac) {
        if (ac.showloadingicon && ac.doBeforeExpandContainer) {
            ac.doBeforeExpandContainer();
        }
    },

    // a suggestion was taken: the input's change listeners (binds) run
    triggerOnChange: function (type, args) {
        var ac = args && args[0];
        if (ac && ac.input) {
            ColdFusion.Util.fire(ac.input, 'change');
        }
    }
};
