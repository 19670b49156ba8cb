// Hands window.open to the viewer (_adobedps_native_overlay.openInNewWindow), which opens navto:
// and goto: links in the viewer, file and web links through its own link handling, and anything
// else in another app. A relative url is resolved against the page first.
(function () {
    if (window._adobedpsNewWindows) {
        return;
    }
    window._adobedpsNewWindows = true;

    window.open = function (url) {
        if (url) {
            var link = document.createElement('a');
            link.href = url;
            _adobedps_native_overlay.openInNewWindow(link.href);
        }
        return null;
    };
})();
