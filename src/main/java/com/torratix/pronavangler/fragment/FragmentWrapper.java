/*
 * Abstract base for the fragments the activity hosts, giving them one set of heartbeat and track
 * callbacks plus shared action-bar handling. Subclasses store the menu they receive in
 * actionBarMenu. setActionBarOptions then hides every item, shows again only those that suit the
 * layer's mode, and recolors and retitles the support action bar. Hosting activities implement
 * OnFragmentInteractionListener, so fragments can report which one is showing and ask for a switch
 * to another fragment.
 */
package com.torratix.pronavangler.fragment;

import android.graphics.drawable.ColorDrawable;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.obj.heartbeat.ActualHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.CommandedHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.PhoneHeartbeat;
import com.torratix.pronavangler.obj.map.layers.AnchorLayer;
import com.torratix.pronavangler.obj.map.layers.Layer;
import com.torratix.pronavangler.obj.map.layers.RouteLayer;
import com.torratix.pronavangler.obj.point.TrackPoint;

public abstract class FragmentWrapper extends Fragment {

    /*
     * Note: This wrapper exists so that fragment methods can be called without knowing
     * what specific fragment which may be attached.
     */

    protected Menu actionBarMenu;
    /**
     * Implemented by the hosting activity. onFragmentInteraction receives a fragment type
     * constant, and transitionToFragment receives the fragment instance to show.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int fragmentType);
        void transitionToFragment(FragmentWrapper fragmentWrapper);
    }

    // Called every time a Phone heartbeat is received.
    public abstract void phoneHeartbeatReceived(PhoneHeartbeat heartbeat);
    // Called every time an Actual heartbeat is received.
    public abstract void actualHeartbeatReceived(ActualHeartbeat heartbeat);
    // Called every time a Commanded heartbeat is received.
    public abstract void commandedHeartbeatReceived(CommandedHeartbeat heartbeat);
    // Called every time a Disconnect heartbeat is received.
    public abstract void disconnectHeartbeatReceived();
    // Called every time a Route heartbeat is received.
    public abstract void routeHeartbeatReceived();
    // Called every time a Track point is added.
    public abstract void trackAdded(TrackPoint trackPoint);

    /**
     * Does nothing until a subclass has stored the options menu. Otherwise all items are hidden
     * first, so items from an earlier mode never stay visible. CREATE or EDIT show clear, and for
     * route or anchor layers also save, with rename shown only in EDIT; these use the accent
     * color. VIEW shows left and right with the primary color, and any other mode shows no items
     * with the primary color.
     */
    public void setActionBarOptions(Layer layer, String title) {
        if (actionBarMenu != null) {
            hideAllItems();
            if (layer.getMode() == Layer.LayerMode.CREATE || layer.getMode() == Layer.LayerMode.EDIT) { // needs saving
                actionBarMenu.findItem(R.id.action_clear).setVisible(true);
                if (layer instanceof RouteLayer || layer instanceof AnchorLayer) {
                    actionBarMenu.findItem(R.id.action_save).setVisible(true);
                    if (layer.getMode() == Layer.LayerMode.EDIT) {
                        actionBarMenu.findItem(R.id.action_rename).setVisible(true);
                    }
                }
                setActionBarColorAndTitle(R.color.colorAccent, title);
            } else if (layer.getMode() == Layer.LayerMode.VIEW) {
                actionBarMenu.findItem(R.id.action_left).setVisible(true);
                actionBarMenu.findItem(R.id.action_right).setVisible(true);
                setActionBarColorAndTitle(R.color.colorPrimary, title);
            } else {
                setActionBarColorAndTitle(R.color.colorPrimary, title);
            }
        }
    }

    /**
     * Unlike setActionBarOptions, this runs even when no menu is stored, because hideAllItems
     * checks for null itself; it restores the primary color and the app name as title.
     */
    public void setActionBarToDefault() {
        hideAllItems();
        setActionBarColorAndTitle(R.color.colorPrimary, getString(R.string.app_name));
    }

    /**
     * Changes only the title and leaves the color and menu items as they are. The host is cast to
     * AppCompatActivity, so it must be one.
     */
    public void setActionBarTitle(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    private void hideAllItems() {
        if (actionBarMenu == null) return;
        for (int i = 0; i < actionBarMenu.size(); i++) {
            actionBarMenu.getItem(i).setVisible(false);
        }
    }
    /**
     * Resolves the color resource against the activity before wrapping it in a drawable. If the
     * activity has no support action bar, nothing changes.
     */
    private void setActionBarColorAndTitle(int colorResource, String title) {
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), colorResource)));
            actionBar.setTitle(title);
        }
    }
}
