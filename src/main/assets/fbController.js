/* Injected on facebook.com/watch pages (FacebookWatchParser.injectJs), then setCss() and
   injectControl() are called. Puts a download button on each video; a tap sends the video's id,
   its owner and its picture to the app: WsBrige.downloadVideo(videoId, name, imgUrl).
   Comments in this file stay block comments: it is run as one javascript: URL. */
function setCss() {
    if (document.getElementById('vd-fb-css')) {
        return;
    }
    var style = document.createElement('style');
    style.id = 'vd-fb-css';
    style.innerHTML = '.vd-fb-download{position:absolute;top:8px;right:8px;z-index:9999;'
        + 'padding:4px 10px;border-radius:4px;background:#3adaaf;color:#fff;font-size:14px;}';
    document.head.appendChild(style);
}

/* the id from a link such as /watch/?v=123 or /<owner>/videos/123/, else from the page address */
function fbVideoId(video) {
    var node = video;
    while (node && node !== document.body) {
        var links = node.getElementsByTagName ? node.getElementsByTagName('a') : [];
        for (var i = 0; i < links.length; i++) {
            var m = /[?&]v=([0-9]+)/.exec(links[i].href) || /\/videos\/([0-9]+)/.exec(links[i].href);
            if (m) {
                return m[1];
            }
        }
        node = node.parentNode;
    }
    var own = /[?&]v=([0-9]+)/.exec(location.href);
    return own ? own[1] : '';
}

function injectControl() {
    var videos = document.getElementsByTagName('video');
    for (var i = 0; i < videos.length; i++) {
        var video = videos[i];
        if (video.vdControl) {
            continue;
        }
        video.vdControl = true;
        var button = document.createElement('div');
        button.className = 'vd-fb-download';
        button.innerText = 'Download';
        button.video = video;
        button.onclick = function (e) {
            e.stopPropagation();
            var v = this.video;
            WsBrige.downloadVideo(fbVideoId(v), document.title, v.poster || '');
        };
        video.parentNode.style.position = 'relative';
        video.parentNode.appendChild(button);
    }
}
