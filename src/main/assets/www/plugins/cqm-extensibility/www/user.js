cordova.define("cqm-extensibility.user", function(require, exports, module) {
/*
 * cqm.user: the CQMUser plugin of the viewer. Each action is called as
 * cqm.user.<action>(success, error, arg1, arg2, ...): the arguments after the two callbacks go
 * to the plugin in order.
 */
var exec = require('cordova/exec');

[
    'getUserInfo',
    'watchUserInfo',
    'launchSignInUX',
    'signOut',
    'refreshSignIn',
    'setAuthToken'
].forEach(function (action) {
    exports[action] = function (success, error) {
        exec(success, error, 'CQMUser', action, Array.prototype.slice.call(arguments, 2));
    };
});

});
