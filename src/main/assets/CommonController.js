/* Injected on every other page (CommonVideoParser.injectJs), then injectCommonControl() is called.
   Reports each video the page holds or starts, with its poster:
   CommonWsBrige.downloadVideo(url, imgUrl), and the scroll position: CommonWsBrige.updateScrollState(text).
   Comments in this file stay block comments: it is run as one javascript: URL. */
function reportCommonVideo(video) {
    var url = video.currentSrc || video.src;
    if (!url) {
        var sources = video.getElementsByTagName('source');
        if (sources.length > 0) {
            url = sources[0].src;
        }
    }
    if (url && url !== video.vdReportedUrl) {
        video.vdReportedUrl = url;
        CommonWsBrige.downloadVideo(url, video.poster || '');
    }
}

function injectCommonControl() {
    var videos = document.getElementsByTagName('video');
    for (var i = 0; i < videos.length; i++) {
        reportCommonVideo(videos[i]);
    }
    if (!window.vdCommonControl) {
        window.vdCommonControl = true;
        document.addEventListener('loadedmetadata', function (e) {
            if (e.target.tagName === 'VIDEO') {
                reportCommonVideo(e.target);
            }
        }, true);
        document.addEventListener('playing', function (e) {
            if (e.target.tagName === 'VIDEO') {
                reportCommonVideo(e.target);
            }
        }, true);
        window.addEventListener('scroll', function () {
            CommonWsBrige.updateScrollState('scrollY=' + window.scrollY);
        });
    }
}
