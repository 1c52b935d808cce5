/*
 * cfinput type="datefield": the calendar button next to the field opens a month view; the date
 * picked is written into the field in the field's mask. Mask parts: D, DD (day), M, MM, MMM,
 * MMMM (month), YY, YYYY (year), E, EEE, EEEE (weekday).
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
ColdFusion.Calendar = {
    setUpCalendar: function (fieldId, mask, firstDay, dayNames, monthNames, formName, initial) {
        var C = ColdFusion.Calendar;
        var button = document.getElementById(fieldId + formName + '_cf_button');
        var box = document.getElementById(fieldId + formName + '_cf_container');
        var form = ColdFusion.Util.findForm(formName);
        var field = (form && form.elements[fieldId]) || document.getElementById(fieldId);
        if (!button || !box || !field) {
            return;
        }
        var cal = {
            field: field,
            box: box,
            mask: mask || 'MM/DD/YYYY',
            firstDay: firstDay || 0,
            dayNames: dayNames,
            monthNames: monthNames,
            year: 0,
            month: 0
        };
        var start = initial ? new Date(parseInt(initial.year, 10), parseInt(initial.month, 10) - 1, parseInt(initial.day, 10)) : new Date();
        if (isNaN(start.getTime())) {
            start = new Date();
        }
        cal.year = start.getFullYear();
        cal.month = start.getMonth();
        button.style.cursor = 'pointer';
        button.onclick = function () {
            if (box.style.display === 'block') {
                box.style.display = 'none';
                return;
            }
            var d = C.parse(field.value, cal.mask);
            if (d) {
                cal.year = d.getFullYear();
                cal.month = d.getMonth();
            }
            C.draw(cal);
            box.style.display = 'block';
        };
        ColdFusion.objectCache[fieldId] = cal;
    },

    draw: function (cal) {
        var C = ColdFusion.Calendar;
        var box = cal.box;
        box.innerHTML = '';
        var t = document.createElement('table');
        t.className = 'cf-calendar';
        var head = t.insertRow(-1);
        var prev = head.insertCell(-1);
        prev.innerHTML = '&lsaquo;';
        prev.className = 'cf-calendar-nav';
        prev.onclick = function () {
            cal.month--;
            if (cal.month < 0) {
                cal.month = 11;
                cal.year--;
            }
            C.draw(cal);
        };
        var title = head.insertCell(-1);
        title.colSpan = 5;
        title.className = 'cf-calendar-title';
        title.appendChild(document.createTextNode(cal.monthNames[cal.month] + ' ' + cal.year));
        var next = head.insertCell(-1);
        next.innerHTML = '&rsaquo;';
        next.className = 'cf-calendar-nav';
        next.onclick = function () {
            cal.month++;
            if (cal.month > 11) {
                cal.month = 0;
                cal.year++;
            }
            C.draw(cal);
        };
        var names = t.insertRow(-1), i;
        for (i = 0; i < 7; i++) {
            var th = names.insertCell(-1);
            th.className = 'cf-calendar-dayname';
            th.appendChild(document.createTextNode(cal.dayNames[(cal.firstDay + i) % 7]));
        }
        var first = new Date(cal.year, cal.month, 1);
        var offset = (first.getDay() - cal.firstDay + 7) % 7;
        var days = new Date(cal.year, cal.month + 1, 0).getDate();
        var row = t.insertRow(-1);
        for (i = 0; i < offset; i++) {
            row.insertCell(-1);
        }
        for (var d = 1; d <= days; d++) {
            if ((offset + d - 1) % 7 === 0 && d > 1) {
                row = t.insertRow(-1);
            }
            var cell = row.insertCell(-1);
            cell.className = 'cf-calendar-day';
            cell.appendChild(document.createTextNode(String(d)));
            (function (day) {
                cell.onclick = function () {
                    cal.field.value = C.format(new Date(cal.year, cal.month, day), cal);
                    cal.box.style.display = 'none';
                    ColdFusion.Util.fire(cal.field, 'change');
                };
            })(d);
        }
        box.appendChild(t);
    },

    pad: function (n) {
        return n < 10 ? '0' + n : String(n);
    },

    format: function (date, cal) {
        var C = ColdFusion.Calendar;
        var longDays = ['Sunday', 'Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday', 'Saturday'];
        return cal.mask.replace(/YYYY|YY|MMMM|MMM|MM|M|DD|D|EEEE|EEE|E/gi, function (p) {
            switch (p.toUpperCase()) {
                case 'YYYY': return String(date.getFullYear());
                case 'YY': return C.pad(date.getFullYear() % 100);
                case 'MMMM': return cal.monthNames[date.getMonth()];
                case 'MMM': return cal.monthNames[date.getMonth()].substring(0, 3);
                case 'MM': return C.pad(date.getMonth() + 1);
                case 'M': return String(date.getMonth() + 1);
                case 'DD': return C.pad(date.getDate());
                case 'D': return String(date.getDate());
                case 'EEEE': return longDays[date.getDay()];
                case 'EEE': return longDays[date.getDay()].substring(0, 3);
                default: return cal.dayNames[date.getDay()];
            }
        });
    },

    // a value written in the mask (numeric parts only), or null
    parse: function (value, mask) {
        if (!value) {
            return null;
        }
        var order = [], re = mask.replace(/[.*+?^${}()|[\]\\]/g, '\\$&').replace(/YYYY|YY|MM|M|DD|D/gi, function (p) {
            order.push(p.charAt(0).toUpperCase());
            return '(\\d+)';
        });
        var m = new RegExp('^' + re + '$', 'i').exec(value);
        if (!m) {
            return null;
        }
        var y = new Date().getFullYear(), mo = 0, d = 1;
        for (var i = 0; i < order.length; i++) {
            var n = parseInt(m[i + 1], 10);
            if (order[i] === 'Y') {
                y = n < 100 ? 2000 + n : n;
            } else if (order[i] === 'M') {
                mo = n - 1;
            } else {
                d = n;
            }
        }
        var date = new Date(y, mo, d);
        return isNaN(date.getTime()) ? null : date;
    }
};
