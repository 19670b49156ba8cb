cordova.define("cqm-extensibility.context", function(require, exports, module) {
/*
 * cqm.context: the CQMContext plugin of the viewer. Each action is called as
 * cqm.context.<action>(success, error, arg1, arg2, ...): the arguments after the two callbacks go
 * to the plugin in order.
 */
var exec = require('cordova/exec');

[
    'getInfo',
    'getThumbnailImage',
    'getBackgroundImage',
    'getSocialSharingImage',
    'getEntity',
    'getChildren',
    'getNextPage',
    'getEntitlementInfo',
    'getContentLocation',
    'getEntityStatus',
    'saveEntity',
    'archiveEntity',
    'getSavedEntities'
].forEach(function (action) {
    exports[action] = function (success, error) {
        exec(success, error, 'CQMContext', action, Array.prototype.slice.call(arguments, 2));
    };
});

});
