/*
 * cftextarea richtext="true": an editable area with a small toolbar in place of the textarea.
 * The textarea stays in the form (hidden) and holds the edited HTML, so it is submitted as usual.
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
ColdFusion.RichText = {
    editors: {},
    commands: [
        ['bold', 'B'], ['italic', 'I'], ['underline', 'U'], ['strikeThrough', 'S'],
        ['insertOrderedList', '1.'], ['insertUnorderedList', '\u2022'],
        ['outdent', '\u21e4'], ['indent', '\u21e5'],
        ['justifyLeft', '\u2261L'], ['justifyCenter', '\u2261C'], ['justifyRight', '\u2261R'],
        ['createLink', 'link'], ['unlink', 'unlink'], ['removeFormat', 'clear']
    ],

    initialize: function (id, name, value, basePath, width, height, fontNames, fontSizes, fontFormats, skin,
            toolbarOnFocus, toolbar, stylesXml, templatesXml, language) {
        var R = ColdFusion.RichText;
        var ta = document.getElementById(id);
        if (!ta) {
            return;
        }
        var box = document.createElement('div');
        box.className = 'cf-richtext' + (skin ? ' cf-richtext-' + skin : '');
        if (width) {
            box.style.width = /^\d+$/.test(String(width)) ? width + 'px' : width;
        }
        var bar = document.createElement('div');
        bar.className = 'cf-richtext-toolbar';
        var area = document.createElement('div');
        area.className = 'cf-richtext-area';
        area.contentEditable = 'true';
        area.style.height = (height ? (/^\d+$/.test(String(height)) ? height + 'px' : height) : '200px');
        area.innerHTML = ta.value || value || '';
        if (String(toolbar).toLowerCase() !== 'none') {
            var i;
            for (i = 0; i < R.commands.length; i++) {
                bar.appendChild(R.button(area, R.commands[i][0], R.commands[i][1]));
            }
            if (fontNames) {
                bar.appendChild(R.choice(area, 'fontName', fontNames.split(';')));
            }
            if (fontSizes) {
                bar.appendChild(R.choice(area, 'fontSize', fontSizes.split(';')));
            }
            if (fontFormats) {
                bar.appendChild(R.choice(area, 'formatBlock', fontFormats.split(';')));
            }
            box.appendChild(bar);
        }
        box.appendChild(area);
        ta.style.display = 'none';
        ta.parentNode.insertBefore(box, ta);
        var editor = {
            textarea: ta,
            area: area,
            save: function () {
                ta.value = area.innerHTML;
            },
            getValue: function () {
                return area.innerHTML;
            },
            setValue: function (html) {
                area.innerHTML = html;
                ta.value = html;
            }
        };
        ta._cf_editor = editor;
        area.addEventListener('input', editor.save, false);
        area.addEventListener('blur', function () {
            editor.save();
            ColdFusion.Util.fire(ta, 'change');
            if (toolbarOnFocus) {
                bar.style.display = 'none';
            }
        }, false);
        if (toolbarOnFocus) {
            bar.style.display = 'none';
            area.addEventListener('focus', function () { bar.style.display = ''; }, false);
        }
        if (ta.form) {
            ta.form.addEventListener('submit', editor.save, true);
        }
        editor.save();
        R.editors[name] = editor;
        ColdFusion.objectCache[id] = editor;
    },

    button: function (area, command, label) {
        var b = document.createElement('button');
        b.type = 'button';
        b.title = command;
        b.appendChild(document.createTextNode(label));
        b.onmousedown = function (e) {
            e.preventDefault();
        };
        b.onclick = function () {
            area.focus();
            var arg = null;
            if (command === 'createLink') {
                arg = prompt('URL', 'http://');
                if (!arg) {
                    return;
                }
            }
            document.execCommand(command, false, arg);
        };
        return b;
    },

    choice: function (area, command, values) {
        var s = document.createElement('select');
        s.options[0] = new Option(command, '');
        for (var i = 0; i < values.length; i++) {
            var v = values[i].split('/');
            s.options[s.options.length] = new Option(v[0], v.length > 1 ? v[1] : v[0]);
        }
        s.onchange = function () {
            if (s.value) {
                area.focus();
                document.execCommand(command, false, s.value);
            }
            s.selectedIndex = 0;
        };
        return s;
    },

    getEditorObject: function (name) {
        return ColdFusion.RichText.editors[name];
    }
};
