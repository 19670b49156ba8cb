cordova.define('cordova/plugin_list', function(require, exports, module) {
module.exports = [
  {
    "file": "plugins/cqm-extensibility/www/application.js",
    "id": "cqm-extensibility.application",
    "pluginId": "cqm-extensibility",
    "clobbers": [
      "cqm.application"
    ]
  },
  {
    "file": "plugins/cqm-extensibility/www/device.js",
    "id": "cqm-extensibility.device",
    "pluginId": "cqm-extensibility",
    "clobbers": [
      "cqm.device"
    ]
  },
  {
    "file": "plugins/cqm-extensibility/www/user.js",
    "id": "cqm-extensibility.user",
    "pluginId": "cqm-extensibility",
    "clobbers": [
      "cqm.user"
    ]
  },
  {
    "file": "plugins/cqm-extensibility/www/entitlement.js",
    "id": "cqm-extensibility.entitlement",
    "pluginId": "cqm-extensibility",
    "clobbers": [
      "cqm.entitlement"
    ]
  },
  {
    "file": "plugins/cqm-extensibility/www/context.js",
    "id": "cqm-extensibility.context",
    "pluginId": "cqm-extensibility",
    "clobbers": [
      "cqm.context"
    ]
  }
];
module.exports.metadata = {
  "cqm-extensibility": "1.0.0"
};
});
