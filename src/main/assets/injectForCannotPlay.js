/* For pages whose videos cannot play in the web view (CommonVideoParser.loadScript(false)): a video
   that fails to load is offered to the app for download instead: CommonWsBrige.downloadVideo(url, imgUrl).
   Comments in this file stay block comments: it is run as one javascript: URL. */
(function () {
    if (window.vdCannotPlay) {
        return;
    }
    window.vdCannotPlay = true;
    document.addEventListener('error', function (e) {
        var video = e.target.tagName === 'SOURCE' ? e.target.parentNode : e.target;
        if (video && video.tagName === 'VIDEO') {
            var url = e.target.src || video.currentSrc;
            if (url) {
                CommonWsBrige.downloadVideo(url, video.poster || '');
            }
        }
    }, true);
})();
