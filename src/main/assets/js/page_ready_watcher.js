// Tracks page activity in window.__brasabexLoad (lastMut: last DOM change, lastStart: last
// network request start) and calls AndroidBridge.pageReady() once the composer shows or the
// page has settled.
(function () {
  if (window.__brasabexLoad) return;
  var L = window.__brasabexLoad = { lastMut: Date.now(), lastStart: Date.now(), ready: false };
  var origFetch = window.fetch;
  if (origFetch) {
    window.fetch = function () { L.lastStart = Date.now(); return origFetch.apply(this, arguments); };
  }
  var origOpen = XMLHttpRequest.prototype.open;
  XMLHttpRequest.prototype.open = function () { L.lastStart = Date.now(); return origOpen.apply(this, arguments); };
  function check() {
    if (L.ready) return;
    var now = Date.now();
    var composer = document.querySelector('[contenteditable="true"], textarea');
    var settled = document.readyState === 'complete' && now - L.lastMut > 1500 && now - L.lastStart > 1500;
    if (composer || settled) {
      L.ready = true;
      try { window.AndroidBridge && AndroidBridge.pageReady(); } catch (e) {}
      return;
    }
    setTimeout(check, 250);
  }
  function observe() {
    new MutationObserver(function () { L.lastMut = Date.now(); })
      .observe(document.documentElement, { childList: true, subtree: true, attributes: true });
    check();
  }
  if (document.documentElement) observe(); else document.addEventListener('DOMContentLoaded', observe);
})();
