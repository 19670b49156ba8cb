// Reports the page's touches to the viewer (_adobedps_native_overlay.jsEvent), which decides
// whether the web view or the viewer owns the gesture. A move counts as consumed when the page
// prevented it, when a scrollable element under the finger can still scroll that way, or when the
// viewer says the web view itself can scroll it (api15CanScroll). dx and dy are the finger's
// movement since the last event, in CSS pixels.
(function () {
    if (window._adobedpsEventBridge) {
        return;
    }
    window._adobedpsEventBridge = true;

    var lastX = 0;
    var lastY = 0;

    // Only the move's main axis counts. Moving the finger left (dx < 0) scrolls towards the right
    // end, and the other way round.
    function elementCanScroll(element, dx, dy) {
        var horizontal = Math.abs(dx) > Math.abs(dy);
        for (; element && element !== document; element = element.parentNode) {
            if (horizontal && element._adobedpsScrollX &&
                    (dx < 0 ? element.scrollLeft + element.clientWidth < element.scrollWidth : element.scrollLeft > 0)) {
                return true;
            }
            if (!horizontal && dy !== 0 && element._adobedpsScrollY &&
                    (dy < 0 ? element.scrollTop + element.clientHeight < element.scrollHeight : element.scrollTop > 0)) {
                return true;
            }
        }
        return false;
    }

    function report(type, dx, dy, consumed) {
        _adobedps_native_overlay.jsEvent(type, Math.round(window.scrollX), Math.round(window.scrollY), dx, dy, consumed);
    }

    window.addEventListener('touchstart', function (event) {
        lastX = event.touches[0].screenX;
        lastY = event.touches[0].screenY;
        report('touchstart', 0, 0, event.defaultPrevented);
    }, false);

    window.addEventListener('touchmove', function (event) {
        var touch = event.touches[0];
        var dx = Math.round(touch.screenX - lastX);
        var dy = Math.round(touch.screenY - lastY);
        lastX = touch.screenX;
        lastY = touch.screenY;
        var consumed = event.defaultPrevented || elementCanScroll(event.target, dx, dy) ||
                _adobedps_native_overlay.api15CanScroll(Math.round(window.scrollX), Math.round(window.scrollY), dx, dy);
        report('touchmove', dx, dy, consumed);
    }, false);

    window.addEventListener('touchend', function (event) {
        report('touchend', 0, 0, event.defaultPrevented);
    }, false);

    window.addEventListener('touchcancel', function (event) {
        report('touchcancel', 0, 0, event.defaultPrevented);
    }, false);
})();
