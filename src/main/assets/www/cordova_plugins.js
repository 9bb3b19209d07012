cordova.define('cordova/plugin_list', function(require, exports, module) {
    module.exports = [
        {
            "id": "GarraNor.OtaAssetUpdates",
            "file": "plugins/OtaAssetUpdates.js",
            "pluginId": "GarraNor.OtaAssetUpdates",
            "clobbers": ["OtaAssetUpdates"]
        }
    ];
    module.exports.metadata = {
        "GarraNor.OtaAssetUpdates": "1.0.0"
    };
});
