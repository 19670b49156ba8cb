// Marks the page's scrollable elements (overflow auto or scroll, with more content than fits), so
// the event bridge can tell a scroll inside the page from a swipe meant for the viewer.
(function () {
    var elements = document.getElementsByTagName('*');
    for (var i = 0; i < elements.length; i++) {
        var element = elements[i];
        var style = window.getComputedStyle(element);
        element._adobedpsScrollX = /auto|scroll/.test(style.overflowX) && element.scrollWidth > element.clientWidth;
        element._adobedpsScrollY = /auto|scroll/.test(style.overflowY) && element.scrollHeight > element.clientHeight;
    }
})();
