// Stand-in for the outside web-game SDK (com.tianxi.txsdk), not the real one: the settings ship
// with the stand-in as assets/tianxi_settings.properties.
package com.tianxi.txsdk;

import com.tianxi.txsdk.utils.MyLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class InitConfig {

    private static final String SETTINGS_FILE = "tianxi_settings.properties";

    private static Properties settings;

    public static synchronized String getSetting(String key) {
        if (settings == null) {
            Properties p = new Properties();
            try (InputStream in = TianxiSDK.ins().getActivity().getAssets().open(SETTINGS_FILE)) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                MyLogger.e("cannot read " + SETTINGS_FILE + ": " + e);
            }
            settings = p;
        }
        return settings.getProperty(key, "");
    }
}
