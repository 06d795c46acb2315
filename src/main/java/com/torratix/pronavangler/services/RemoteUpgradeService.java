package com.torratix.pronavangler.services;

import android.app.Activity;

import com.torratix.pronavangler.bootload.BootloadRouter;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service that BootloadRouter starts to upgrade a remote or hub over BLE.
 */
public class RemoteUpgradeService extends DfuBaseService {

    /**
     * The DFU notification opens the upgrade menu.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // The returned class must be an Activity declared in the manifest for the notification to
        // open it.
        return BootloadRouter.class;
    }
}
