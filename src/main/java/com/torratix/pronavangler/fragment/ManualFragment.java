/*
 * Shows the manual control screen: a touch-driven control image plus anchor, vector, route and
 * heading-lock buttons. Short taps on anchor, vector and heading lock send toggle commands to the
 * device. Route taps and long presses ask the host activity to switch to a map fragment opened
 * with one of the mode integers below. Button colors and the control image come from the shared
 * Mode.values state and are refreshed when the view is created and on actual or disconnect
 * heartbeats. The host must implement OnFragmentInteractionListener, which onAttach checks.
 */
package com.torratix.pronavangler.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.communication.Command;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.click.ColorControlTouchListener;
import com.torratix.pronavangler.obj.heartbeat.ActualHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.CommandedHeartbeat;
import com.torratix.pronavangler.obj.heartbeat.PhoneHeartbeat;
import com.torratix.pronavangler.obj.point.TrackPoint;
import com.torratix.pronavangler.z_debug.PnaDebug;

public class ManualFragment extends FragmentWrapper implements View.OnClickListener, View.OnLongClickListener {

    // Modes passed to MapFragment.newInstance
    public int VECTOR_CREATE = 1;
    public int ANCHOR_CREATE = 2;
    public int ROUTE_OPTIONS = 3;
    public int ANCHOR_OPTIONS = 4;

    /**
     * Host activity, set in onAttach and cleared in onDetach. The click handlers and onResume call
     * it without a null check, so they run only while the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    private ImageView manualControlImage;
    private ImageButton anchor;
    private ImageButton vector;
    private ImageButton route;
    private ImageButton headingLock;

    public static ManualFragment newInstance() {
        return new ManualFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the menu so the base class can show or hide its items. setActionBarToDefault then
        // hides every item and shows the app name.
        actionBarMenu = menu;
        setActionBarToDefault();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves the item to other handlers; this fragment consumes no menu
        // actions.
        return false;
    }

    public ManualFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manual, container, false);

        ImageView controlOverlay = rootView.findViewById(R.id.controlOverlay);
        manualControlImage = rootView.findViewById(R.id.control);
        // The touch listener is given the overlay image and the activity, while the control image
        // itself is the touch target.
        manualControlImage.setOnTouchListener(new ColorControlTouchListener(controlOverlay, getActivity()));

        anchor = rootView.findViewById(R.id.anchor);
        vector = rootView.findViewById(R.id.vector);
        route = rootView.findViewById(R.id.route);
        headingLock = rootView.findViewById(R.id.heading_lock);

        anchor.setOnClickListener(this);
        vector.setOnClickListener(this);
        anchor.setOnLongClickListener(this);
        vector.setOnLongClickListener(this);
        route.setOnClickListener(this);
        headingLock.setOnClickListener(this);

        // Requesting an options menu leads to onCreateOptionsMenu, which resets the action bar to
        // its default look.
        setHasOptionsMenu(true);
        // Colors the buttons at once, so they match the current mode before any heartbeat arrives.
        renderImageStates();
        return rootView;
    }

    @Override
    public void actualHeartbeatReceived(ActualHeartbeat heartbeat) {
        // Skips rendering when there is no view, because the image and button fields are first
        // assigned in onCreateView.
        if (getView() != null) {
            renderImageStates();
        }
    }

    @Override
    public void commandedHeartbeatReceived(CommandedHeartbeat heartbeat) { }

    @Override
    public void disconnectHeartbeatReceived() {
        // We don't want to constantly be updating these values if we're not even on the screen
        if (getView() != null) {
            renderImageStates();
        }
    }

    @Override
    public void phoneHeartbeatReceived(PhoneHeartbeat heartbeat) { }

    @Override
    public void routeHeartbeatReceived() { }

    @Override
    public void trackAdded(TrackPoint trackPoint) { }

    @Override
    public void onResume() {
        super.onResume();
        PnaDebug.logHeap();
        // Tells the host which fragment is now showing, each time this one resumes.
        mListener.onFragmentInteraction(MainActivity.MANUAL_FRAGMENT);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive interaction callbacks, since clicks and
        // onResume depend on mListener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Anchor, vector and heading lock only send a toggle command. Their button colors change
        // later, when a heartbeat reports the new mode and renderImageStates runs. Route opens the
        // map fragment with the route options mode.
        switch (v.getId()) {
            case R.id.anchor:
                Command.sendCommandToDevice(Command.CMD_ANCHOR_TOGGLE);
                break;
            case R.id.vector:
                Command.sendCommandToDevice(Command.CMD_VECTOR_TOGGLE);
                break;
            case R.id.route:
                mListener.transitionToFragment(MapFragment.newInstance(ROUTE_OPTIONS));
                break;
            case R.id.heading_lock:
                Command.sendCommandToDevice(Command.CMD_HEADING_LOCK_TOGGLE);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long presses open the map in a create mode for anchor or vector. Returning true marks
        // the press as consumed, so no click follows it.
        switch (v.getId()) {
            case R.id.anchor:
                mListener.transitionToFragment(MapFragment.newInstance(ANCHOR_CREATE));
                break;
            case R.id.vector:
                mListener.transitionToFragment(MapFragment.newInstance(VECTOR_CREATE));
                break;
            case R.id.route:
                mListener.transitionToFragment(MapFragment.newInstance(ROUTE_OPTIONS));
                break;
            case R.id.mark:
                mListener.transitionToFragment(MapFragment.newInstance(ANCHOR_OPTIONS));
                break;
        }
        return true;
    }
    /**
     * Reads Mode.values for each control. The wheel image switches between the on and off
     * drawables, and each button gets one background color when its mode is active and another
     * otherwise. Anchor and route also count as active while paused; for example, a paused route
     * keeps the route button in the active color.
     */
    public void renderImageStates() {
        if (Mode.values.propIsOn()) {
            manualControlImage.setImageResource(R.drawable.wheel_on);
        } else {
            manualControlImage.setImageResource(R.drawable.wheel_off);
        }
        if (Mode.values.isAnchorMode() || Mode.values.anchorPaused()) {
            anchor.setBackgroundColor(
                    Color.argb(255, 172, 204, 81));
        } else {
            anchor.setBackgroundColor(
                    Color.argb(255, 212, 212, 212));
        }
        if (Mode.values.isVectorMode()) {
            vector.setBackgroundColor(
                    Color.argb(255, 172, 204, 81));
        } else {
            vector.setBackgroundColor(
                    Color.argb(255, 212, 212, 212));
        }
        if (Mode.values.isHeadingLockMode()) {
            headingLock.setBackgroundColor(
                    Color.argb(255, 172, 204, 81));
        } else {
            headingLock.setBackgroundColor(
                    Color.argb(255, 212, 212, 212));
        }
        if (Mode.values.isRouteMode() || Mode.values.routePaused()) {
            route.setBackgroundColor(
                    Color.argb(255, 172, 204, 81));

        } else {
            route.setBackgroundColor(
                    Color.argb(255, 212, 212, 212));
        }
    }
}
