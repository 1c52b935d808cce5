/*
 * cfprogressbar: a bar that fills over a duration, or that asks its bind for the status every
 * interval. The bind returns a struct with STATUS (0 to 1) and MESSAGE; at 1 the bar stops and its
 * onComplete function runs.
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
ColdFusion.ProgressBar = {
    bars: {},
    current: null,

    create: function (name, statusFn, duration, interval, height, width, autoDisplay, onComplete, styleName, onError) {
        var div = document.getElementById(name);
        var bar = {
            name: name,
            statusFn: statusFn,
            duration: parseInt(duration, 10) || 0,
            interval: parseInt(interval, 10) || 1000,
            onComplete: onComplete,
            onError: onError,
            status: 0,
            timer: null,
            started: 0
        };
        if (div) {
            div.className += ' x-progress-wrap';
            if (width) {
                div.style.width = /^\d+$/.test(String(width)) ? width + 'px' : width;
            }
            var inner = document.createElement('div');
            inner.className = 'x-progress-default';
            if (height) {
                inner.style.height = /^\d+$/.test(String(height)) ? height + 'px' : height;
            }
            bar.fill = document.createElement('div');
            bar.fill.className = 'x-progress-bar';
            bar.text = document.createElement('div');
            bar.text.className = 'x-progress-text';
            inner.appendChild(bar.fill);
            inner.appendChild(bar.text);
            div.appendChild(inner);
            div.style.display = autoDisplay === false ? 'none' : '';
        }
        bar.div = div;
        ColdFusion.ProgressBar.bars[name] = bar;
        ColdFusion.objectCache[name] = bar;
        ColdFusion.ProgressBar.update(name, 0, '');
        return bar;
    },

    start: function (name) {
        var P = ColdFusion.ProgressBar, bar = P.bars[name];
        if (!bar) {
            return;
        }
        P.stop(name, false);
        if (bar.div) {
            bar.div.style.display = '';
        }
        bar.started = new Date().getTime();
        var tick = function () {
            if (bar.statusFn) {
                P.current = name;
                bar.statusFn(name);
            } else {
                var s = Math.min(1, (new Date().getTime() - bar.started) / Math.max(1, bar.duration));
                P.update(name, s, Math.round(s * 100) + '%');
                if (s >= 1) {
                    P.stop(name, true);
                }
            }
        };
        bar.timer = setInterval(tick, bar.interval);
        tick();
    },

    stop: function (name, runOnComplete) {
        var bar = ColdFusion.ProgressBar.bars[name];
        if (!bar) {
            return;
        }
        if (bar.timer) {
            clearInterval(bar.timer);
            bar.timer = null;
            if (runOnComplete && bar.onComplete) {
                bar.onComplete();
            }
        }
    },

    reset: function (name) {
        ColdFusion.ProgressBar.stop(name, false);
        ColdFusion.ProgressBar.update(name, 0, '');
    },

    show: function (name) {
        var bar = ColdFusion.ProgressBar.bars[name];
        if (bar && bar.div) {
            bar.div.style.display = '';
        }
    },

    hide: function (name) {
        var bar = ColdFusion.ProgressBar.bars[name];
        if (bar && bar.div) {
            bar.div.style.display = 'none';
        }
    },

    update: function (name, status, message) {
        var bar = ColdFusion.ProgressBar.bars[name];
        if (!bar) {
            return;
        }
        var s = Math.max(0, Math.min(1, parseFloat(status) || 0));
        bar.status = s;
        if (bar.fill) {
            bar.fill.style.width = (s * 100) + '%';
        }
        if (bar.text) {
            bar.text.innerHTML = message == null ? '' : String(message);
        }
    },

    // the bind's answer
    loadStatus: function (result, params) {
        var P = ColdFusion.ProgressBar, U = ColdFusion.Util;
        var name = params._cf_progressbarid;
        var status = U.member(result, 'STATUS'), message = U.member(result, 'MESSAGE');
        P.update(name, status, message);
        if (P.bars[name] && P.bars[name].status >= 1) {
            P.stop(name, true);
        }
    },

    errorHandler: function (code, message) {
        var P = ColdFusion.ProgressBar, bar = P.bars[P.current];
        if (bar) {
            P.stop(bar.name, false);
        }
        ColdFusion.handleError(bar ? bar.onError : null, code, message);
    }
};
