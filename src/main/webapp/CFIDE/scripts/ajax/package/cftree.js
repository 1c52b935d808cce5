/*
 * cftree format="html": nested lists drawn into the tree's div. Static trees get their items from
 * the tag; a tree whose item has a bind fetches the children of a node when it opens, passing
 * cftreeitempath and cftreeitemvalue, and expects an array of structs with VALUE, DISPLAY and
 * optionally EXPAND, IMG, IMGOPEN, HREF, TARGET and LEAFNODE. The selected node goes into the form
 * fields <name>.node and <name>.path; binds read {name.node} or {name.path}.
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
ColdFusion.Tree = {
    trees: {},

    init: function (name, config, items) {
        var div = document.getElementById(name);
        var tree = {
            name: name,
            config: config,
            div: div,
            selected: null,
            listeners: [],
            bindValue: function (attr) {
                var a = String(attr || 'node').toLowerCase();
                if (!tree.selected) {
                    return '';
                }
                return a === 'path' ? tree.selected.path : tree.selected.value;
            },
            addBindListener: function (event, fn) {
                tree.listeners.push(fn);
            }
        };
        ColdFusion.Tree.trees[name] = tree;
        ColdFusion.objectCache[name] = tree;
        if (!div) {
            return tree;
        }
        div.className += ' cftree';
        if (config.style) {
            div.style.cssText += ';' + config.style;
        }
        tree.root = document.createElement('ul');
        tree.root.className = 'cftree-root';
        div.appendChild(tree.root);
        if (config.loader) {
            ColdFusion.Tree.fetch(tree, null, tree.root, '');
        } else {
            ColdFusion.Tree.addItems(tree, tree.root, items || [], '');
        }
        return tree;
    },

    // children of a node (null for the root) from its bind
    fetch: function (tree, node, ul, path) {
        var holder = { tree: tree, node: node, ul: ul, path: path };
        tree.config.loader(path, node ? node.value : '', holder);
    },

    loadNodes: function (result, params) {
        var holder = params._cf_node;
        var tree = holder.tree, items = [];
        var list = (result instanceof Array) ? result : [];
        for (var i = 0; i < list.length; i++) {
            var r = list[i], M = ColdFusion.Util.member;
            var leaf = M(r, 'LEAFNODE');
            var expand = M(r, 'EXPAND');
            items.push({
                value: String(M(r, 'VALUE') == null ? '' : M(r, 'VALUE')),
                display: String(M(r, 'DISPLAY') == null ? M(r, 'VALUE') : M(r, 'DISPLAY')),
                img: M(r, 'IMG') || '',
                imgOpen: M(r, 'IMGOPEN') || '',
                href: M(r, 'HREF') || '',
                target: M(r, 'TARGET') || '',
                expand: expand === true || String(expand).toLowerCase() === 'true',
                dynamic: !(leaf === true || String(leaf).toLowerCase() === 'true'),
                children: []
            });
        }
        holder.ul.innerHTML = '';
        ColdFusion.Tree.addItems(tree, holder.ul, items, holder.path);
    },

    image: function (tree, img, fallback) {
        if (!img) {
            return fallback;
        }
        var mapped = tree.config.images[String(img).toLowerCase()];
        return mapped || img;
    },

    addItems: function (tree, ul, items, parentPath) {
        for (var i = 0; i < items.length; i++) {
            ColdFusion.Tree.addItem(tree, ul, items[i], parentPath);
        }
    },

    addItem: function (tree, ul, item, parentPath) {
        var T = ColdFusion.Tree;
        var li = document.createElement('li');
        var path = parentPath ? parentPath + tree.config.delimiter + item.value : item.value;
        var node = { value: item.value, path: path, li: li };
        var hasChildren = item.children.length > 0 || item.dynamic;
        var toggle = document.createElement('span');
        toggle.className = 'cftree-toggle';
        li.appendChild(toggle);
        var folder = T.image(tree, 'folder', '');
        var icon = document.createElement('img');
        icon.className = 'cftree-icon';
        icon.alt = '';
        var closedImg = T.image(tree, item.img, hasChildren ? folder : T.image(tree, 'document', ''));
        var openImg = T.image(tree, item.imgOpen, closedImg);
        if (closedImg) {
            icon.src = closedImg;
            li.appendChild(icon);
        }
        var label = document.createElement(item.href ? 'a' : 'span');
        label.className = 'cftree-label';
        label.innerHTML = item.display;
        if (item.href) {
            var href = item.href;
            if (tree.config.appendKey) {
                href += (href.indexOf('?') === -1 ? '?' : '&') + 'CFTREEITEMKEY=' + encodeURIComponent(item.value);
            }
            label.href = href;
            if (item.target) {
                label.target = item.target;
            }
        }
        li.appendChild(label);
        var sub = document.createElement('ul');
        li.appendChild(sub);
        var loaded = !item.dynamic;
        var setOpen = function (open) {
            li.className = hasChildren ? (open ? 'cftree-open' : 'cftree-closed') : 'cftree-leaf';
            sub.style.display = open ? 'block' : 'none';
            toggle.innerHTML = hasChildren ? (open ? '&#9662;' : '&#9656;') : '';
            if (closedImg) {
                icon.src = open ? openImg : closedImg;
            }
            if (open && !loaded) {
                loaded = true;
                T.fetch(tree, node, sub, path);
            }
        };
        toggle.onclick = function () {
            setOpen(sub.style.display === 'none');
        };
        label.onclick = function () {
            T.select(tree, node);
            return !!item.href;
        };
        if (item.children.length) {
            T.addItems(tree, sub, item.children, path);
        }
        setOpen(hasChildren && item.expand);
        ul.appendChild(li);
    },

    select: function (tree, node) {
        if (tree.selected && tree.selected.li) {
            tree.selected.li.className = tree.selected.li.className.replace(/\s*cftree-selected/g, '');
        }
        tree.selected = node;
        node.li.className += ' cftree-selected';
        var n = document.getElementById(tree.name + '_cf_node');
        var p = document.getElementById(tree.name + '_cf_path');
        if (n) {
            n.value = node.value;
        }
        if (p) {
            p.value = tree.config.completePath ? node.path : node.path.substring(node.path.indexOf(tree.config.delimiter) + 1 || 0);
        }
        for (var i = 0; i < tree.listeners.length; i++) {
            tree.listeners[i]();
        }
    },

    getTreeObject: function (name) {
        return ColdFusion.Tree.trees[name];
    },

    refresh: function (name) {
        var tree = ColdFusion.Tree.trees[name];
        if (tree && tree.config.loader) {
            tree.root.innerHTML = '';
            ColdFusion.Tree.fetch(tree, null, tree.root, '');
        }
    }
};
