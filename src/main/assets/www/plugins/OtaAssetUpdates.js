cordova.define('GarraNor.OtaAssetUpdates', function(require, exports, module) {
    var exec = require('cordova/exec');

    exports.getIndexUrl = function(success, error) {
        exec(success, error, 'OtaAssetUpdates', 'getIndexUrl', []);
    };

    exports.downloadNewZip = function(url, success, error) {
        exec(success, error, 'OtaAssetUpdates', 'downloadNewZip', [url]);
    };
});
