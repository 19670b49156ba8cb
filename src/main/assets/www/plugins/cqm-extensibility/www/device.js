cordova.define("cqm-extensibility.device", function(require, exports, module) {
/*
 * cqm.device: the CQMDevice plugin of the viewer. Each action is called as
 * cqm.device.<action>(success, error, arg1, arg2, ...): the arguments after the two callbacks go
 * to the plugin in order.
 */
var exec = require('cordova/exec');

[
    'getDeviceInfo'
].forEach(function (action) {
    exports[action] = function (success, error) {
        exec(success, error, 'CQMDevice', action, Array.prototype.slice.call(arguments, 2));
    };
});

});
