// Routes page features that a bare WebView lacks to AndroidBridge: window.print, the clipboard
// write and the Web Share API.
(function () {
  if (window.__brasabexOverrides) return;
  window.__brasabexOverrides = true;
  var AB = window.AndroidBridge;
  if (!AB) return;
  window.print = function () { AB.onPrintRequested(); };
  if (navigator.clipboard) {
    navigator.clipboard.writeText = function (text) {
      AB.copyToClipboard(String(text));
      return Promise.resolve();
    };
  }
  navigator.share = function (data) {
    data = data || {};
    AB.shareText(data.title || '', [data.text, data.url].filter(Boolean).join('\n'));
    return Promise.resolve();
  };
})();
