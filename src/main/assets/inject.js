/* Injected before CommonController.js on pages whose videos play in the web view
   (CommonVideoParser.loadScript(true)). Tells the app which blob: addresses the page creates and
   which HLS playlists it fetches: CommonWsBrige.reportCreatBlob(url), CommonWsBrige.reportM3u8(url).
   Comments in this file stay block comments: it is run as one javascript: URL. */
(function () {
    if (window.vdInjected) {
        return;
    }
    window.vdInjected = true;

    function absolute(url) {
        var a = document.createElement('a');
        a.href = url;
        return a.href;
    }

    function checkM3u8(url) {
        if (url && String(url).indexOf('.m3u8') >= 0) {
            CommonWsBrige.reportM3u8(absolute(String(url)));
        }
    }

    var createObjectURL = URL.createObjectURL;
    URL.createObjectURL = function (object) {
        var url = createObjectURL.apply(URL, arguments);
        CommonWsBrige.reportCreatBlob(url);
        return url;
    };

    var open = XMLHttpRequest.prototype.open;
    XMLHttpRequest.prototype.open = function (method, url) {
        checkM3u8(url);
        return open.apply(this, arguments);
    };

    if (window.fetch) {
        var fetch = window.fetch;
        window.fetch = function (input) {
            checkM3u8(typeof input === 'string' ? input : input.url);
            return fetch.apply(window, arguments);
        };
    }
})();
