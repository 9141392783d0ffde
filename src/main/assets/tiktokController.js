/* Injected on tiktok.com pages (TikTokVideoParser.injectJs), then injectTikTokControl() is called.
   Reports the address of every video the page plays to the app: TikTokWsBrige.downloadVideo(url).
   Comments in this file stay block comments: it is run as one javascript: URL. */
function reportTikTokVideo(video) {
    var url = video.currentSrc || video.src;
    if (url && url !== video.vdReportedUrl) {
        video.vdReportedUrl = url;
        TikTokWsBrige.downloadVideo(url);
    }
}

function injectTikTokControl() {
    var videos = document.getElementsByTagName('video');
    for (var i = 0; i < videos.length; i++) {
        if (!videos[i].paused) {
            reportTikTokVideo(videos[i]);
        }
    }
    if (!window.vdTikTokControl) {
        window.vdTikTokControl = true;
        /* media events do not bubble: listen in the capture phase for videos added later */
        document.addEventListener('playing', function (e) {
            if (e.target.tagName === 'VIDEO') {
                reportTikTokVideo(e.target);
            }
        }, true);
    }
}
