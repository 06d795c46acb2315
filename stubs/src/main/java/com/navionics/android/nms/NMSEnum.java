// Stand-in for the Navionics SDK's NMSEnum (the SDK isn't available on this host): only the enum
// values the app names.
package com.navionics.android.nms;

public class NMSEnum {

    public enum NMSLanguage {
        NMSLanguageEnglish
    }

    public enum NMSFrameworkMode {
        NMSFrameworkModeProduction
    }

    public enum NMSDepthUnit {
        NMSDepthUnitFeet
    }

    public enum NMSMapMode {
        NMSMapModeSonarCharts
    }

    public enum NMSDepthContoursDensity {
        NMSDepthContoursDensityVeryHigh
    }
}
