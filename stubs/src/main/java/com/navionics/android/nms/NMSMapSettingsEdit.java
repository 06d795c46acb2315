// Stand-in for the Navionics SDK's NMSMapSettingsEdit (the SDK isn't available on this host): an
// editable copy of a map view's chart settings; the values are only kept, the plain map doesn't
// draw charts.
package com.navionics.android.nms;

public class NMSMapSettingsEdit {

    private NMSEnum.NMSDepthUnit depthUnit;
    private NMSEnum.NMSMapMode mapMode;
    private int depthContours;

    public NMSMapSettingsEdit(NMSMapSettingsEdit settings) {
        if (settings != null) {
            depthUnit = settings.depthUnit;
            mapMode = settings.mapMode;
            depthContours = settings.depthContours;
        }
    }

    public void setDepthUnit(NMSEnum.NMSDepthUnit depthUnit) {
        this.depthUnit = depthUnit;
    }

    public void setMapMode(NMSEnum.NMSMapMode mapMode) {
        this.mapMode = mapMode;
    }

    public void setDepthContours(int depthContours) {
        this.depthContours = depthContours;
    }
}
