/*
 * Input masks of cfinput (mask attribute). Mask characters: 9 a digit, A a letter, X a letter or
 * digit, ? any character; every other character is written as it stands. The field calls
 * mask_onSetFocus(this, mask) on focus, mask_onValueChanged() on keyup and mask_onKillFocus()
 * on blur.
 */
var _CF_maskField = null;
var _CF_maskPattern = null;

function _CF_maskAccepts(m, c) {
    switch (m) {
        case '9': return c >= '0' && c <= '9';
        case 'A': return /[A-Za-z\u00c0-\u024f]/.test(c);
        case 'X': return /[A-Za-z0-9\u00c0-\u024f]/.test(c);
        case '?': return true;
    }
    return false;
}

function _CF_maskIsPlaceholder(m) {
    return m === '9' || m === 'A' || m === 'X' || m === '?';
}

// the value fitted to the mask: literals inserted, characters the mask refuses dropped
function _CF_applyMask(value, mask) {
    var out = '', vi = 0;
    for (var mi = 0; mi < mask.length && vi < value.length; mi++) {
        var m = mask.charAt(mi);
        if (!_CF_maskIsPlaceholder(m)) {
            out += m;
            if (value.charAt(vi) === m) {
                vi++;
            }
            continue;
        }
        while (vi < value.length && !_CF_maskAccepts(m, value.charAt(vi))) {
            vi++;
        }
        if (vi < value.length) {
            out += value.charAt(vi++);
        }
    }
    return out;
}

function mask_onSetFocus(field, mask) {
    _CF_maskField = field;
    _CF_maskPattern = mask;
    if (field.value) {
        field.value = _CF_applyMask(field.value, mask);
    }
}

function mask_onValueChanged() {
    if (!_CF_maskField || !_CF_maskPattern) {
        return;
    }
    var v = _CF_maskField.value;
    var masked = _CF_applyMask(v, _CF_maskPattern);
    if (masked !== v) {
        _CF_maskField.value = masked;
    }
}

function mask_onKillFocus() {
    if (_CF_maskField && _CF_maskPattern) {
        var v = _CF_applyMask(_CF_maskField.value, _CF_maskPattern);
        // a value that ends in literals only keeps what the user typed
        var end = v.length;
        while (end > 0 && !_CF_maskIsPlaceholder(_CF_maskPattern.charAt(end - 1))) {
            end--;
        }
        _CF_maskField.value = v.substring(0, end);
    }
    _CF_maskField = null;
    _CF_maskPattern = null;
}
