/*
 * Browser history of forms submitted into a container (cfform inside cfdiv, cflayoutarea,
 * cfpod or cfwindow): each submission is recorded, and the back button loads the previous
 * content of the container again.
 */
if (!window.ColdFusion) {
    window.ColdFusion = {};
}
if (!ColdFusion.FormHistory) {
    ColdFusion.FormHistory = {
        entries: [],
        record: function (containerId) {
            var el = document.getElementById(containerId);
            if (!el || !window.history || !history.pushState) {
                return;
            }
            ColdFusion.FormHistory.entries.push({ id: containerId, html: el.innerHTML });
            history.pushState({ cfform: ColdFusion.FormHistory.entries.length - 1 }, '');
        }
    };
    window.addEventListener('popstate', function (e) {
        var i = e.state && e.state.cfform;
        var entry = (typeof i === 'number') ? ColdFusion.FormHistory.entries[i] : null;
        if (entry) {
            var el = document.getElementById(entry.id);
            if (el) {
                el.innerHTML = entry.html;
            }
        }
    });
}
