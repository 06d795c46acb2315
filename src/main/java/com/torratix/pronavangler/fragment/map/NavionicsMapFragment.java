package com.torratix.pronavangler.fragment.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.navionics.android.nms.NMSEnum;
import com.navionics.android.nms.NMSMapSettingsEdit;
import com.navionics.android.nms.NMSSettings;
import com.navionics.android.nms.NavionicsMobileServices;
import com.navionics.android.nms.core.NSError;
import com.navionics.android.nms.ui.NMSMapFragment;
import com.torratix.pronavangler.z_debug.PnaDebug;

/**
 * Navionics map fragment that configures the SDK when its view is created and can report once that
 * the map is ready.
 */
public class NavionicsMapFragment extends NMSMapFragment {

    private OnMapReadyListener mListener;

    public interface OnMapReadyListener {
        void onMapReady();
    }

    public void setOnMapReadyListener(OnMapReadyListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call creates the map view that getMapView() uses below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        /*
         * Use singletons to instantiate NavionicsMobileServices,
         * configure them, and register/login Navionics user
         */

        final NMSSettings settings = NMSSettings.settings();
        settings.setLanguage(NMSEnum.NMSLanguage.NMSLanguageEnglish);
        settings.setMode(NMSEnum.NMSFrameworkMode.NMSFrameworkModeProduction);
        settings.setProjectToken("YOUR_NAVIONICS_PROJECT_TOKEN");
        settings.setPrivateKey("YOUR_NAVIONICS_PRIVATE_KEY");

        NSError error = new NSError();
        // When initialisation fails, only an error is logged and the map settings are still
        // applied.
        if (!NavionicsMobileServices.initializeWithSettings(settings, error))
        {
            PnaDebug.log_e("Navionics", "Failed to Initialize: " + error.toString());
        }
        else
        {
            PnaDebug.log_d("Navionics", "Initialize Success");

            // Ensure that user is logged in
            if (!NavionicsMobileServices.isNavionicsUserLoggedIn())
                NavionicsMobileServices.navionicsUser();
        }

        // Here is where we set the map settings
        NMSMapSettingsEdit mapSettings = new NMSMapSettingsEdit(getMapView().getSettings());
        /***************** MAP SETTINGS *****************/
        mapSettings.setDepthUnit(NMSEnum.NMSDepthUnit.NMSDepthUnitFeet);
        // Settings are edited on a copy and only take effect after setMapView settings is called
        // below.
        mapSettings.setMapMode(NMSEnum.NMSMapMode.NMSMapModeSonarCharts);
        // The density is passed as its enum ordinal because this setter takes an int.
        mapSettings.setDepthContours(NMSEnum.NMSDepthContoursDensity.NMSDepthContoursDensityVeryHigh.ordinal());
        // Apply settings
        getMapView().setSettings(mapSettings);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Delays call to mListener incase method is run before the view is ready
        if (mListener != null) {
            // A background thread waits, so the UI thread is not blocked during the delay.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        // If the fragment was removed during the sleep, getActivity() could return
                        // null.
                        if (isAdded()) { // Skip if the fragment has already been removed
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread. The listener fires at most once per
                                    // setOnMapReadyListener call, because it is cleared
                                    // afterwards; a second start within the delay finds it cleared.
                                    if (mListener != null)
                                        mListener.onMapReady();
                                    mListener = null; // One time use only
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
