// Keeps the page from focusing elements (and opening the keyboard) on its own, except while a
// share is being delivered (window.__brasabexShareActiveUntil) or the user is interacting.
(function () {
  if (window.__brasabexFocusGuard) return;
  window.__brasabexFocusGuard = true;
  var lastTouch = 0;
  document.addEventListener('touchstart', function () { lastTouch = Date.now(); }, true);
  var origFocus = HTMLElement.prototype.focus;
  HTMLElement.prototype.focus = function () {
    var now = Date.now();
    if (now - lastTouch < 1000 || (window.__brasabexShareActiveUntil || 0) > now) {
      return origFocus.apply(this, arguments);
    }
  };
})();
