/* Script of the rich editor stand-in's page: the RE.* functions and the global handlers that the
   app executes. Content and formatting state go back to Java through re-callback:// and
   re-state:// addresses. */
var RE = {};
RE.editor = document.getElementById('editor');
RE.range = null;

RE.callback = function () {
    window.location.href = 're-callback://' + encodeURIComponent(RE.getHtml());
};

RE.getHtml = function () { return RE.editor.innerHTML; };
RE.getHtmlUriencoded = function () { return encodeURIComponent(RE.getHtml()); };

RE.setHtml = function (contents) {
    RE.editor.innerHTML = decodeURIComponent(contents.replace(/\+/g, '%20'));
};

RE.setBaseTextColor = function (color) { RE.editor.style.color = color; };
RE.setBaseFontSize = function (size) { RE.editor.style.fontSize = size; };
RE.setPlaceholder = function (text) { RE.editor.setAttribute('placeholder', text); };
RE.setInputEnabled = function (enabled) { RE.editor.contentEditable = String(enabled); };

RE.exec = function (command, value) {
    document.execCommand(command, false, value === undefined ? null : value);
    RE.callback();
};
RE.undo = function () { RE.exec('undo'); };
RE.redo = function () { RE.exec('redo'); };
RE.setBold = function () { RE.exec('bold'); };
RE.setItalic = function () { RE.exec('italic'); };
RE.setStrikeThrough = function () { RE.exec('strikeThrough'); };
RE.setUnderline = function () { RE.exec('underline'); };
RE.setIndent = function () { RE.exec('indent'); };
RE.setOutdent = function () { RE.exec('outdent'); };
RE.setJustifyLeft = function () { RE.exec('justifyLeft'); };
RE.setJustifyCenter = function () { RE.exec('justifyCenter'); };
RE.setJustifyRight = function () { RE.exec('justifyRight'); };
RE.setBullets = function () { RE.exec('insertUnorderedList'); };
RE.setNumbers = function () { RE.exec('insertOrderedList'); };
RE.setHeading = function (level) { RE.exec('formatBlock', '<h' + level + '>'); };

RE.backuprange = function () {
    var selection = window.getSelection();
    if (selection.rangeCount > 0) RE.range = selection.getRangeAt(0).cloneRange();
};
RE.restorerange = function () {
    if (RE.range === null) return;
    var selection = window.getSelection();
    selection.removeAllRanges();
    selection.addRange(RE.range);
};
RE.prepareInsert = function () { RE.backuprange(); };

RE.setTextColor = function (color) {
    RE.restorerange();
    document.execCommand('styleWithCSS', false, false);
    RE.exec('foreColor', color);
};
RE.setTextBackgroundColor = function (color) {
    RE.restorerange();
    document.execCommand('styleWithCSS', false, true);
    RE.exec('hiliteColor', color);
    document.execCommand('styleWithCSS', false, false);
};
RE.setTextBackgroundColorOnce = RE.setTextBackgroundColor;
RE.unsetTextbackgroundColor = function () {
    RE.restorerange();
    document.execCommand('styleWithCSS', false, true);
    RE.exec('hiliteColor', 'transparent');
    document.execCommand('styleWithCSS', false, false);
};
RE.toggleTextBackgroundHilite = function () {
    var color = document.queryCommandValue('hiliteColor');
    if (color && color !== 'transparent' && color !== 'rgba(0, 0, 0, 0)') RE.unsetTextbackgroundColor();
};

RE.insertCustomHtml = function (html) {
    RE.restorerange();
    RE.exec('insertHTML', html);
};
RE.insertCustomCSS = function (css) {
    var style = document.createElement('style');
    style.textContent = css;
    document.head.appendChild(style);
};
RE.updateImageOpacity = function (opacity) {
    var images = RE.editor.getElementsByTagName('img');
    for (var i = 0; i < images.length; i++) images[i].style.opacity = opacity;
};

/* Text coloured with the secondary colour is held in font elements, highlights in spans. */
function updateSecondaryTextColorElementsToNewColor(color) {
    var fonts = RE.editor.querySelectorAll('font[color]');
    for (var i = 0; i < fonts.length; i++) fonts[i].setAttribute('color', color);
}
function updateBackgroundColorElementsToNewColor(color) {
    var spans = RE.editor.querySelectorAll('span[style*="background-color"]');
    for (var i = 0; i < spans.length; i++) {
        if (spans[i].style.backgroundColor !== 'transparent') spans[i].style.backgroundColor = color;
    }
}

/* The checked attribute is kept in the markup so that it is saved with the note. */
function toggleCheckAttrType7ehxp(id) {
    var box = document.getElementById(id);
    if (box.checked) box.setAttribute('checked', 'checked'); else box.removeAttribute('checked');
    RE.callback();
}
/* One tap counts up; at the final count it starts again from zero. */
function updateUpDownCounterXumTzd(id) {
    var counter = document.getElementById(id);
    var current = counter.getElementsByClassName('current-count')[0];
    var total = parseInt(counter.getElementsByClassName('final-count')[0].textContent, 10);
    var next = parseInt(current.textContent, 10) + 1;
    current.textContent = next > total ? 0 : next;
    RE.callback();
}

RE.stateCheck = function () {
    var types = [];
    ['bold', 'italic', 'strikeThrough', 'underline'].forEach(function (c) {
        if (document.queryCommandState(c)) types.push(c.toUpperCase());
    });
    if (document.queryCommandState('insertOrderedList')) types.push('ORDEREDLIST');
    if (document.queryCommandState('insertUnorderedList')) types.push('UNORDEREDLIST');
    if (document.queryCommandState('justifyCenter')) types.push('JUSTIFYCENTER');
    if (document.queryCommandState('justifyLeft')) types.push('JUSTIFYLEFT');
    if (document.queryCommandState('justifyRight')) types.push('JUSTIFYRIGHT');
    var block = document.queryCommandValue('formatBlock');
    if (/^h[1-6]$/i.test(block)) types.push(block.toUpperCase());
    var node = window.getSelection().anchorNode;
    for (; node && node !== RE.editor; node = node.parentNode) {
        if (node.nodeName === 'FONT' && node.getAttribute('color')) types.push('FONTFGCOLOR');
        if (node.style && node.style.backgroundColor && node.style.backgroundColor !== 'transparent') types.push('SPANBGCOLOR');
    }
    window.location.href = 're-state://' + encodeURI(types.join(','));
};

RE.editor.addEventListener('input', RE.callback);
RE.editor.addEventListener('keyup', RE.stateCheck);
RE.editor.addEventListener('click', RE.stateCheck);
