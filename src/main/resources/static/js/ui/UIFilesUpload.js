// Page script of the pages that show uploaded pictures (费用图片处理's 图片处理). Needs js/page.js.

// The pictures in the elements that selector finds open at full size in a window of their own when clicked.
function initCanvas(selector) {
    document.querySelectorAll(selector + ' img').forEach(function (image) {
        image.style.cursor = 'zoom-in';
        image.onclick = function () {
            window.open(image.src, 'picture');
        };
    });
}
