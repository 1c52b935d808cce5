/*
 * cftooltip and the tooltip attribute of form fields: a box near the pointer over the element,
 * shown after showdelay, hidden hidedelay after the pointer leaves, and after autodismissdelay in
 * any case. With a source URL the text is fetched once and kept.
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
ColdFusion.Tooltip = {
    cache: {},

    getToolTip: function (e, params) {
        var el = document.getElementById(params.context) || this;
        if (el._cf_tooltip) {
            el._cf_tooltip.pointer(e);
            return;
        }
        var tip = el._cf_tooltip = {
            box: null,
            x: 0,
            y: 0,
            timers: [],
            pointer: function (ev) {
                if (ev) {
                    tip.x = ev.pageX;
                    tip.y = ev.pageY;
                }
            },
            clear: function () {
                for (var i = 0; i < tip.timers.length; i++) {
                    clearTimeout(tip.timers[i]);
                }
                tip.timers = [];
            },
            show: function () {
                tip.clear();
                ColdFusion.Tooltip.text(params, function (html) {
                    if (!tip.box) {
                        tip.box = document.createElement('div');
                        tip.box.className = 'cf-tooltip';
                        document.body.appendChild(tip.box);
                    }
                    tip.box.innerHTML = html;
                    tip.box.style.left = (tip.x + 12) + 'px';
                    tip.box.style.top = (tip.y + 16) + 'px';
                    tip.box.style.display = 'block';
                    tip.timers.push(setTimeout(tip.hide, parseInt(params.autodismissdelay, 10) || 5000));
                });
            },
            hide: function () {
                tip.clear();
                if (tip.box) {
                    tip.box.style.display = 'none';
                }
            }
        };
        tip.pointer(e);
        el.addEventListener('mouseover', function (ev) {
            tip.pointer(ev);
            tip.clear();
            tip.timers.push(setTimeout(tip.show, parseInt(params.showdelay, 10) || 0));
        }, false);
        el.addEventListener('mousemove', tip.pointer, false);
        el.addEventListener('mouseout', function () {
            tip.clear();
            tip.timers.push(setTimeout(tip.hide, parseInt(params.hidedelay, 10) || 0));
        }, false);
        tip.timers.push(setTimeout(tip.show, parseInt(params.showdelay, 10) || 0));
    },

    // the tooltip's html: its text, or its source page
    text: function (params, fn) {
        if (!params._cf_url) {
            fn(params.text || '');
            return;
        }
        var cached = ColdFusion.Tooltip.cache[params._cf_url];
        if (cached !== undefined) {
            fn(cached);
            return;
        }
        ColdFusion.Ajax.request(ColdFusion.Util.ajaxUrl(params._cf_url), 'GET', null, function (html) {
            ColdFusion.Tooltip.cache[params._cf_url] = html;
            fn(html);
        }, null, true);
    }
};
