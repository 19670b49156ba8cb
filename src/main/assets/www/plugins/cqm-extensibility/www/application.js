cordova.define("cqm-extensibility.application", function(require, exports, module) {
/*
 * cqm.application: the CQMApplication plugin of the viewer. Each action is called as
 * cqm.application.<action>(success, error, arg1, arg2, ...): the arguments after the two callbacks go
 * to the plugin in order.
 */
var exec = require('cordova/exec');

[
    'getApplicationInfo',
    'watchApplicationInfo'
].forEach(function (action) {
    exports[action] = function (success, error) {
        exec(success, error, 'CQMApplication', action, Array.prototype.slice.call(arguments, 2));
    };
});

});
