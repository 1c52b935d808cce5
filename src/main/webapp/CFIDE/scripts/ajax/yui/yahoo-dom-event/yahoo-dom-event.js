/*
 * The YAHOO.util.Event and YAHOO.util.Dom calls the Ajax tags' generated script makes:
 * addListener(element or id, event, fn, obj) calls fn.call(element, event, obj); onAvailable(id,
 * fn) calls fn once the element exists.
 */
if (!window.YAHOO) {
    window.YAHOO = {};
}
YAHOO.util = YAHOO.util || {};
YAHOO.widget = YAHOO.widget || {};
if (!YAHOO.util.Event) {
    YAHOO.util.Event = {
        addListener: function (el, type, fn, obj, scope) {
            var target = typeof el === 'string' ? document.getElementById(el) : el;
            if (!target) {
                if (typeof el === 'string') {
                    YAHOO.util.Event.onAvailable(el, function () {
                        YAHOO.util.Event.addListener(el, type, fn, obj, scope);
                    });
                    return true;
                }
                return false;
            }
            var handler = function (e) {
                var ctx = scope === true ? obj : (scope || target);
                return fn.call(ctx, e || window.event, obj);
            };
            if (target.addEventListener) {
                target.addEventListener(type, handler, false);
            } else {
                target.attachEvent('on' + type, handler);
            }
            return true;
        },
        onAvailable: function (id, fn, obj) {
            var tries = 0;
            var poll = function () {
                var el = document.getElementById(id);
                if (el) {
                    fn.call(el, obj);
                } else if (tries++ < 200) {
                    setTimeout(poll, 50);
                }
            };
            poll();
        },
        onDOMReady: function (fn) {
            if (document.readyState !== 'loading') {
                setTimeout(fn, 0);
            } else {
                document.addEventListener('DOMContentLoaded', fn, false);
            }
        },
        getTarget: function (e) {
            return e.target || e.srcElement;
        },
        preventDefault: function (e) {
            if (e.preventDefault) {
                e.preventDefault();
            } else {
                e.returnValue = false;
            }
        }
    };
    YAHOO.util.Event.on = YAHOO.util.Event.addListener;
}
if (!YAHOO.util.Dom) {
    YAHOO.util.Dom = {
        get: function (el) {
            return typeof el === 'string' ? document.getElementById(el) : el;
        },
        addClass: function (el, c) {
            el = YAHOO.util.Dom.get(el);
            if (el && !YAHOO.util.Dom.hasClass(el, c)) {
                el.className = (el.className ? el.className + ' ' : '') + c;
            }
        },
        removeClass: function (el, c) {
            el = YAHOO.util.Dom.get(el);
            if (el) {
                el.className = (' ' + el.className + ' ').replace(' ' + c + ' ', ' ').replace(/^\s+|\s+$/g, '');
            }
        },
        hasClass: function (el, c) {
            el = YAHOO.util.Dom.get(el);
            return !!el && (' ' + el.className + ' ').indexOf(' ' + c + ' ') !== -1;
        }
    };
}
