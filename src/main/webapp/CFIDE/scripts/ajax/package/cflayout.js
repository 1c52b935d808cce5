/*
 * cflayout: tab layouts (a strip of tabs over the area divs of class ytab, one shown at a time)
 * and the page functions for tab and border layouts. The border layout itself is Ext.BorderLayout
 * (ext-core.js).
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
ColdFusion.Layout = {
    layouts: {},

    initializeTabLayout: function (id, tabsAtBottom) {
        var container = document.getElementById(id);
        var strip = document.createElement('ul');
        strip.className = 'cf-tabstrip' + (tabsAtBottom ? ' cf-tabstrip-bottom' : '');
        if (container) {
            container.className += ' cf-tablayout';
            if (tabsAtBottom) {
                container.appendChild(strip);
            } else {
                container.insertBefore(strip, container.firstChild);
            }
        }
        var layout = {
            id: id,
            container: container,
            strip: strip,
            tabs: {},
            order: [],
            selected: null,
            tabheight: null,
            disableTab: function (tabId) { ColdFusion.Layout.disableTab(id, tabId); },
            enableTab: function (tabId) { ColdFusion.Layout.enableTab(id, tabId); }
        };
        ColdFusion.Layout.layouts[id] = layout;
        ColdFusion.objectCache[id] = layout;
        return layout;
    },

    addTab: function (layout, tabId, title, closable, refreshOnActivate) {
        var area = document.getElementById(tabId);
        var li = document.createElement('li');
        var label = document.createElement('a');
        label.href = 'javascript:void(0)';
        label.innerHTML = title;
        li.appendChild(label);
        var tab = { id: tabId, area: area, li: li, disabled: false, refresh: refreshOnActivate };
        label.onclick = function () {
            if (!tab.disabled) {
                ColdFusion.Layout.selectTab(layout.id, tabId);
            }
            return false;
        };
        if (closable) {
            var x = document.createElement('span');
            x.className = 'cf-tab-close';
            x.innerHTML = '&times;';
            x.onclick = function () { ColdFusion.Layout.hideTab(layout.id, tabId); };
            li.appendChild(x);
        }
        layout.strip.appendChild(li);
        layout.tabs[tabId] = tab;
        layout.order.push(tabId);
        if (area) {
            area.style.display = 'none';
            if (layout.tabheight) {
                area.style.height = layout.tabheight;
            }
        }
    },

    selectTab: function (layoutId, tabId) {
        var layout = ColdFusion.Layout.layouts[layoutId];
        var tab = layout && layout.tabs[tabId];
        if (!tab || tab.disabled) {
            return;
        }
        for (var k in layout.tabs) {
            var t = layout.tabs[k];
            if (t.area) {
                t.area.style.display = (k === tabId) ? 'block' : 'none';
            }
            t.li.className = (k === tabId ? 'cf-tab-selected' : '') + (t.disabled ? ' cf-tab-disabled' : '');
        }
        var again = layout.selected === tabId;
        layout.selected = tabId;
        if (tab.refresh && !again && tab.area && tab.area._cf_source) {
            ColdFusion.Ajax.replaceHTML(tab.area.id, tab.area._cf_source);
        }
    },

    hideTab: function (layoutId, tabId) {
        var layout = ColdFusion.Layout.layouts[layoutId];
        var tab = layout && layout.tabs[tabId];
        if (!tab) {
            return;
        }
        tab.li.style.display = 'none';
        if (tab.area) {
            tab.area.style.display = 'none';
        }
        if (layout.selected === tabId) {
            layout.selected = null;
            for (var i = 0; i < layout.order.length; i++) {
                var other = layout.tabs[layout.order[i]];
                if (other.li.style.display !== 'none' && !other.disabled) {
                    ColdFusion.Layout.selectTab(layoutId, other.id);
                    break;
                }
            }
        }
    },

    showTab: function (layoutId, tabId) {
        var layout = ColdFusion.Layout.layouts[layoutId];
        var tab = layout && layout.tabs[tabId];
        if (tab) {
            tab.li.style.display = '';
            if (!layout.selected) {
                ColdFusion.Layout.selectTab(layoutId, tabId);
            }
        }
    },

    disableTab: function (layoutId, tabId) {
        var layout = ColdFusion.Layout.layouts[layoutId];
        var tab = layout && layout.tabs[tabId];
        if (tab) {
            tab.disabled = true;
            tab.li.className += ' cf-tab-disabled';
        }
    },

    enableTab: function (layoutId, tabId) {
        var layout = ColdFusion.Layout.layouts[layoutId];
        var tab = layout && layout.tabs[tabId];
        if (tab) {
            tab.disabled = false;
            tab.li.className = tab.li.className.replace(/\s*cf-tab-disabled/g, '');
        }
    },

    getTabLayout: function (layoutId) {
        return ColdFusion.Layout.layouts[layoutId];
    },

    getBorderLayout: function (layoutId) {
        return ColdFusion.objectCache[layoutId];
    },

    area: function (layoutId, position) {
        var names = { top: 'north', bottom: 'south', left: 'west', right: 'east', center: 'center' };
        var layout = ColdFusion.objectCache[layoutId];
        return layout && layout.getRegion ? layout.getRegion(names[position] || position) : null;
    },

    collapseArea: function (layoutId, position) {
        var r = ColdFusion.Layout.area(layoutId, position);
        if (r) {
            r.collapse();
        }
    },

    expandArea: function (layoutId, position) {
        var r = ColdFusion.Layout.area(layoutId, position);
        if (r) {
            r.expand();
        }
    },

    hideArea: function (layoutId, position) {
        var r = ColdFusion.Layout.area(layoutId, position);
        if (r) {
            r.hide();
        }
    },

    showArea: function (layoutId, position) {
        var r = ColdFusion.Layout.area(layoutId, position);
        if (r) {
            r.show();
        }
    }
};
