// Stand-in for the Navionics SDK's NMSSettings (the SDK isn't available on this host): the one
// settings object handed to NavionicsMobileServices.initializeWithSettings; values are only kept.
package com.navionics.android.nms;

public class NMSSettings {

    private static final NMSSettings SETTINGS = new NMSSettings();

    private NMSEnum.NMSLanguage language;
    private NMSEnum.NMSFrameworkMode mode;
    private String projectToken;
    private String privateKey;

    private NMSSettings() {
    }

    public static NMSSettings settings() {
        return SETTINGS;
    }

    public void setLanguage(NMSEnum.NMSLanguage language) {
        this.language = language;
    }

    public void setMode(NMSEnum.NMSFrameworkMode mode) {
        this.mode = mode;
    }

    public void setProjectToken(String projectToken) {
        this.projectToken = projectToken;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
