// Evaluated by MainActivity on the company's https pages: hands the page this device's push
// state as the DOM event "reospush" ({granted, token}), now and on each __reosPushRefresh().
(function () {
  var push = Capacitor.Plugins.AppPush;
  window.__reosPushRefresh = function () {
    push.status().then(function (s) {
      if (!s.granted) return {granted: false, token: null};
      return push.getToken().then(function (t) { return {granted: true, token: t.token}; },
                                  function () { return {granted: true, token: null}; });
    }).then(function (state) {
      window.dispatchEvent(new CustomEvent('reospush', {detail: state}));
    });
  };
  window.__reosPushRefresh();
})();
