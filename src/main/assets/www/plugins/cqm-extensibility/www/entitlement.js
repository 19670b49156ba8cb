cordova.define("cqm-extensibility.entitlement", function(require, exports, module) {
/*
 * cqm.entitlement: the CQMEntitlement plugin of the viewer. Each action is called as
 * cqm.entitlement.<action>(success, error, arg1, arg2, ...): the arguments after the two callbacks go
 * to the plugin in order.
 */
var exec = require('cordova/exec');

[
    'getOffers',
    'purchaseOffer',
    'getSubscriptionInfo',
    'restorePurchases'
].forEach(function (action) {
    exports[action] = function (success, error) {
        exec(success, error, 'CQMEntitlement', action, Array.prototype.slice.call(arguments, 2));
    };
});

});
