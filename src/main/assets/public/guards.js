// Injected on every page load by com.template.app.MainActivity and NavigationGuardClient:
// payment links the page opens itself get the native blocked dialog instead of loading.
(function () {
  if (window.__guardsInstalled) return;
  window.__guardsInstalled = true;
  var payment = /(^|\.)(stripe\.com|paypal\.com|paypal\.me|play\.google\.com|gumroad\.com|lemonsqueezy\.com|paddle\.com|ko-fi\.com|patreon\.com|buymeacoffee\.com)$|^(checkout|pay)\./;
  function blocked(url) {
    try { var h = new URL(url, location.href).hostname.toLowerCase(); } catch (e) { return false; }
    return !/(^|\.)brandstudio\.example$/.test(h) && payment.test(h);
  }
  var open = window.open;
  window.open = function (url) {
    if (url && blocked(url) && window.PaymentGuard) { window.PaymentGuard.show(); return null; }
    return open.apply(window, arguments);
  };
  document.addEventListener('click', function (e) {
    var a = e.target && e.target.closest ? e.target.closest('a[href]') : null;
    if (a && blocked(a.href) && window.PaymentGuard) { e.preventDefault(); window.PaymentGuard.show(); }
  }, true);
})();
