// Highlights, the selection menu and taps, shared by the paging and the scrolling reader pages.
// Highlights are character ranges in the text of #content, serialized by the app as
// "type:textContent|start$end$id$className$$text|..." (serializedBookHighlights).
var highlights = [], lastHighlightId = 0;
function content() { return document.getElementById('content'); }
function textOffset(node, offset) {
    var range = document.createRange();
    range.selectNodeContents(content());
    range.setEnd(node, offset);
    return range.toString().length;
}
function textNodes() {
    var walker = document.createTreeWalker(content(), NodeFilter.SHOW_TEXT, null, false), nodes = [], node;
    while ((node = walker.nextNode())) nodes.push(node);
    return nodes;
}
function wrap(h) {
    var nodes = textNodes(), position = 0;
    for (var i = 0; i < nodes.length; i++) {
        var node = nodes[i], length = node.nodeValue.length;
        var from = Math.max(h.start - position, 0), to = Math.min(h.end - position, length);
        position += length;
        if (from >= to) continue;
        if (to < length) node.splitText(to);
        if (from > 0) node = node.splitText(from);
        var span = document.createElement('span');
        span.className = h.cls;
        span.setAttribute('data-hl', h.id);
        node.parentNode.insertBefore(span, node);
        span.appendChild(node);
    }
}
function unwrap(id) {
    var spans = content().querySelectorAll('[data-hl="' + id + '"]');
    for (var i = 0; i < spans.length; i++) spans[i].outerHTML = spans[i].innerHTML;
    content().normalize();
}
function applyHighlights() {
    var parts = serializedBookHighlights.split('|');
    for (var i = 1; i < parts.length; i++) {
        var f = parts[i].split('$');
        var h = { start: +f[0], end: +f[1], id: +f[2], cls: f[3] };
        highlights.push(h);
        lastHighlightId = Math.max(lastHighlightId, h.id);
        wrap(h);
    }
}
function elementId(node) {
    while (node && !(node.id && /^k\d+$/.test(node.id))) node = node.parentNode;
    return node ? node.id : '';
}
// a new highlight replaces the ones it overlaps; then the ids kept on this page go with it
function addHighlight(style) {
    var selection = window.getSelection();
    if (selection.isCollapsed) return;
    var range = selection.getRangeAt(0), text = selection.toString(), element = elementId(range.startContainer);
    var h = { start: textOffset(range.startContainer, range.startOffset), end: textOffset(range.endContainer, range.endOffset), cls: style };
    var merged = false;
    highlights = highlights.filter(function (old) {
        if (old.start < h.end && old.end > h.start) { unwrap(old.id); merged = true; return false; }
        return true;
    });
    h.id = lastHighlightId = Math.max(Math.floor(Date.now() / 1000), lastHighlightId + 1);
    highlights.push(h);
    wrap(h);
    selection.removeAllRanges();
    hideContextMenu();
    Android.HighlightAdded('' + h.id, '' + h.start, '' + h.end, style, text, element,
        merged ? highlights.map(function (x) { return x.id; }).join(',') : '');
}
function removeHighlight(id) {
    unwrap(id);
    highlights = highlights.filter(function (x) { return x.id != id; });
    hideContextMenu();
    Android.HighlightRemoved('' + id);
}
function shareSelection() {
    Android.ShareSelectedText(window.getSelection().toString());
    hideContextMenu();
}
function showContextMenu(html) {
    var menu = document.getElementById('contextMenu');
    menu.innerHTML = html;
    menu.style.display = 'block';
}
function hideContextMenu() {
    var menu = document.getElementById('contextMenu');
    if (menu) menu.style.display = 'none';
}
function ClearSelection() {
    window.getSelection().removeAllRanges();
    hideContextMenu();
}
document.addEventListener('selectionchange', function () {
    if (window.getSelection().isCollapsed) return;
    showContextMenu(['highlight-blue', 'highlight-green', 'highlight-yellow', 'highlight-red'].map(function (c) {
        return '<a class="' + c + '" onclick="addHighlight(\'' + c + '\')">&#9679;</a>';
    }).join('') + '<a onclick="shareSelection()">&#8599;</a>');
});
// a tap on an image opens it large, on a highlight shows note/remove, elsewhere goes to the app
function onTap(e, tap) {
    var target = e.target;
    if (target.closest('#contextMenu') || target.closest('a')) return;
    if (target.nodeName == 'IMG') { Android.ShowLargeImage(target.getAttribute('src')); return; }
    var highlight = target.closest('[data-hl]');
    if (highlight) {
        var id = highlight.getAttribute('data-hl');
        showContextMenu('<a onclick="Android.AddNote(\'' + id + '\')">&#9998;</a><a onclick="removeHighlight(' + id + ')">&#10005;</a>');
        return;
    }
    if (document.getElementById('contextMenu').style.display == 'block') { hideContextMenu(); return; }
    tap();
}
window.onerror = function (message) { Android.SendError('' + message); };
