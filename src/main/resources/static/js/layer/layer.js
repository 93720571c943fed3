// The layer calls that the page scripts make (no package serves the library): layer.alert(content)
// shows the content (HTML) in a box over the page. Needs js/page.js (MessageDialog).
var layer = {
    alert: function (content) {
        var box = new MessageDialog('提示');
        box.content = content;
        box.show();
    }
};
