/*
 * Client-side validation of cfform fields. The form's check function (written by the server as
 * _CF_check<formname>) builds a _CF_Validator, calls check() for every field with validation
 * types, and returns finish(). Fields validated on blur call _CF_checkOnBlur.
 */

var _CF_tests = {
    INTEGER: function (v) { return /^[-+]?\d+$/.test(_CF_noCommas(v)); },
    NUMERIC: function (v) { return _CF_isNumber(v); },
    FLOAT: function (v) { return _CF_isNumber(v); },
    RANGE: function (v, o) {
        if (!_CF_isNumber(v)) {
            return false;
        }
        var n = parseFloat(_CF_noCommas(v));
        return (o.min === undefined || n >= o.min) && (o.max === undefined || n <= o.max);
    },
    DATE: function (v) { return _CF_isDate(v, false); },
    USDATE: function (v) { return _CF_isDate(v, false); },
    EURODATE: function (v) { return _CF_isDate(v, true); },
    TIME: function (v) {
        var m = /^(\d{1,2}):(\d{2})(:(\d{2}))?\s*([aApP][mM])?$/.exec(v);
        if (!m) {
            return false;
        }
        var h = parseInt(m[1], 10);
        return (m[5] ? h >= 1 && h <= 12 : h <= 23) && parseInt(m[2], 10) <= 59 && (!m[4] || parseInt(m[4], 10) <= 59);
    },
    CREDITCARD: function (v) {
        var d = v.replace(/[\s-]/g, '');
        if (!/^\d{13,19}$/.test(d)) {
            return false;
        }
        var sum = 0, alt = false;
        for (var i = d.length - 1; i >= 0; i--) {
            var n = d.charCodeAt(i) - 48;
            if (alt) {
                n *= 2;
                if (n > 9) {
                    n -= 9;
                }
            }
            sum += n;
            alt = !alt;
        }
        return sum % 10 === 0;
    },
    EMAIL: function (v) { return /^[^@\s]+@[^@\s]+\.[^@\s.]+$/.test(v); },
    SSN: function (v) { return /^\d{3}[- ]?\d{2}[- ]?\d{4}$/.test(v); },
    SOCIAL_SECURITY_NUMBER: function (v) { return _CF_tests.SSN(v); },
    TELEPHONE: function (v) { return /^(\+?1[-. ]?)?(\(\d{3}\)|\d{3})[-. ]?\d{3}[-. ]?\d{4}(\s*(x|ext\.?)\s*\d+)?$/i.test(v); },
    ZIPCODE: function (v) { return /^\d{5}([- ]?\d{4})?$/.test(v); },
    URL: function (v) { return /^[a-z][a-z0-9+.-]*:\/\/[^\s]+$/i.test(v) || /^(mailto|news):[^\s]+$/i.test(v); },
    UUID: function (v) { return /^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{16}$/i.test(v); },
    GUID: function (v) { return /^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$/i.test(v); },
    BOOLEAN: function (v) { return /^(true|false|yes|no)$/i.test(v) || _CF_isNumber(v); },
    REGEX: function (v, o) { return !o.pattern || new RegExp(o.pattern).test(v); },
    REGULAR_EXPRESSION: function (v, o) { return _CF_tests.REGEX(v, o); },
    MAXLENGTH: function (v, o) { return !o.maxlength || v.length <= o.maxlength; },
    NOBLANKS: function (v) { return v.replace(/\s/g, '').length > 0; }
};

var _CF_descriptions = {
    INTEGER: 'an integer', NUMERIC: 'a number', FLOAT: 'a number', RANGE: 'a number in the allowed range',
    DATE: 'a date', USDATE: 'a date (mm/dd/yyyy)', EURODATE: 'a date (dd/mm/yyyy)', TIME: 'a time',
    CREDITCARD: 'a credit card number', EMAIL: 'an e-mail address', SSN: 'a social security number',
    SOCIAL_SECURITY_NUMBER: 'a social security number', TELEPHONE: 'a telephone number',
    ZIPCODE: 'a ZIP code', URL: 'a URL', UUID: 'a UUID', GUID: 'a GUID', BOOLEAN: 'a boolean',
    REGEX: 'in the required format', REGULAR_EXPRESSION: 'in the required format',
    MAXLENGTH: 'not too long', NOBLANKS: 'not blank', REQUIRED: 'required'
};

function _CF_noCommas(v) {
    return String(v).replace(/,/g, '');
}

function _CF_isNumber(v) {
    return /^[-+]?(\d+\.?\d*|\.\d+)([eE][-+]?\d+)?$/.test(_CF_noCommas(v));
}

function _CF_isDate(v, euro) {
    var m = /^(\d{1,2})[\/.-](\d{1,2})[\/.-](\d{2}|\d{4})$/.exec(v);
    if (!m) {
        return !isNaN(Date.parse(v)) && /\d/.test(v);
    }
    var month = parseInt(euro ? m[2] : m[1], 10), day = parseInt(euro ? m[1] : m[2], 10), year = parseInt(m[3], 10);
    if (m[3].length === 2) {
        year += year < 50 ? 2000 : 1900;
    }
    var d = new Date(year, month - 1, day);
    return d.getFullYear() === year && d.getMonth() === month - 1 && d.getDate() === day;
}

// the field(s) of a form with the given name
function _CF_fields(form, name) {
    var f = form.elements ? form.elements[name] : null;
    if (!f) {
        f = document.getElementById(name);
    }
    if (!f) {
        return [];
    }
    if (f.tagName) {
        return [f];
    }
    var list = [];
    for (var i = 0; i < f.length; i++) {
        list.push(f[i]);
    }
    return list;
}

// the value to check: the checked values of checkboxes and radios, the selected options of a select
function _CF_fieldValue(fields, type) {
    if (!fields.length) {
        return '';
    }
    var first = fields[0], vals = [], i;
    var t = (first.type || '').toLowerCase();
    if (t === 'checkbox' || t === 'radio') {
        for (i = 0; i < fields.length; i++) {
            if (fields[i].checked) {
                vals.push(fields[i].value);
            }
        }
        return vals.join(',');
    }
    if (first.tagName.toUpperCase() === 'SELECT') {
        for (i = 0; i < first.options.length; i++) {
            if (first.options[i].selected) {
                vals.push(first.options[i].value);
            }
        }
        return vals.join(',');
    }
    if (type === 'RICHTEXT' && first._cf_editor) {
        first._cf_editor.save();
    }
    return first.value == null ? '' : String(first.value);
}

// the message for a failed check: the field's message, else a default one
function _CF_message(name, type, o) {
    if (o.message) {
        return o.message;
    }
    var label = o.label || name;
    if (type === 'REQUIRED') {
        return 'The field ' + label + ' is required.';
    }
    return 'The value of ' + label + ' must be ' + (_CF_descriptions[type] || 'valid') + '.';
}

// runs the checks of one field; returns the failed type, or null
function _CF_validate(form, fields, name, fieldType, types, o) {
    var value = _CF_fieldValue(fields, fieldType);
    var list = types ? types.split(',') : [];
    var blank = value.replace(/\s/g, '') === '';
    var isText = !(fields.length && /^(checkbox|radio)$/i.test(fields[0].type || '')) && fieldType !== 'SELECT';
    if (o.required) {
        if (value === '' || (blank && isText && _CF_inList(list, 'NOBLANKS'))) {
            return 'REQUIRED';
        }
        if (fieldType === 'SELECT' && fields.length && fields[0].selectedIndex < 0) {
            return 'REQUIRED';
        }
    }
    if (value !== '') {
        for (var i = 0; i < list.length; i++) {
            var t = list[i];
            var test = _CF_tests[t];
            if (test && !test(value, o)) {
                return t;
            }
        }
    }
    if (o.onValidate && fields.length && o.onValidate(form, fields[0], value) === false) {
        return 'ONVALIDATE';
    }
    return null;
}

function _CF_inList(list, v) {
    for (var i = 0; i < list.length; i++) {
        if (list[i] === v) {
            return true;
        }
    }
    return false;
}

function _CF_Validator(form, onError) {
    this.form = form;
    this.onError = onError;
    this.messages = [];
    this.firstField = null;
}

_CF_Validator.prototype.check = function (name, fieldType, types, o) {
    var fields = _CF_fields(this.form, name);
    if (!fields.length) {
        return;
    }
    var failed = _CF_validate(this.form, fields, name, fieldType, types, o);
    if (!failed) {
        return;
    }
    var message = _CF_message(name, failed, o);
    var handler = o.onError || this.onError;
    if (handler) {
        handler(this.form, name, _CF_fieldValue(fields, fieldType), message);
    } else {
        this.messages.push(message);
    }
    if (!this.firstField) {
        this.firstField = fields[0];
    }
    this.failed = true;
};

_CF_Validator.prototype.finish = function (submitOnce, onSubmit) {
    if (this.failed) {
        if (this.messages.length) {
            alert(this.messages.join('\n'));
        }
        if (this.firstField && this.firstField.focus && this.firstField.type !== 'hidden') {
            try {
                this.firstField.focus();
            } catch (e) {
            }
        }
        return false;
    }
    if (onSubmit && onSubmit.call(this.form, this.form) === false) {
        return false;
    }
    if (submitOnce) {
        if (this.form._cf_submitted) {
            return false;
        }
        this.form._cf_submitted = true;
    }
    return true;
};

// onblur check of a single field
function _CF_checkOnBlur(field, fieldType, types, o) {
    var form = field.form || document;
    var fields = field.form ? _CF_fields(form, field.name) : [field];
    var failed = _CF_validate(form, fields, field.name, fieldType, types, o);
    if (!failed) {
        return true;
    }
    var message = _CF_message(field.name, failed, o);
    if (o.onError) {
        o.onError(form, field.name, field.value, message);
    } else {
        alert(message);
    }
    return false;
}

// writes applet markup from a script, so it runs without being activated first
function _CF_writeActiveContent(html) {
    document.write(html);
}
