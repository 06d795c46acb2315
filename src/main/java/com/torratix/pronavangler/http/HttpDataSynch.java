/*
 * Runs a two-way sync of routes and anchor points between the local SQLite store and the sync
 * server as an AsyncTask, shown under a modal progress dialog. doInBackground first pushes every
 * local item that still lacks a uuid to the add endpoints. It then downloads the server's route
 * and anchor lists and matches each entry to local rows by uuid and version, pushing the local
 * copy when it is newer, pulling the server copy when it is newer, and pulling any item missing
 * locally. Each step reports a line of text through publishProgress, which onProgressUpdate shows
 * in the dialog on the UI thread. At the end the dialog is dismissed and the callback receives the
 * result, and a successful run also stores a human-readable last-sync time.
 */
package com.torratix.pronavangler.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torratix.pronavangler.http.auth.User;
import com.torratix.pronavangler.http.data.GetAuthorizedInformation;
import com.torratix.pronavangler.http.data.PostAuthorizedInformation;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parameter strings passed to execute are ignored, progress values are dialog messages, and the
 * Boolean result goes to the callback.
 */
public class HttpDataSynch extends AsyncTask<String, String, Boolean> {

    /** Address of the sync server's datasynch API, ending in "/". */
    public static String serverUrl = "https://sync-backend.example/api/datasynch/";

    /**
     * Used for the progress dialog and for every SqliteDB and preference lookup, so it must stay
     * valid for the task's whole run.
     */
    private Context context;
    private ProgressDialog progressDialog;

    /**
     * Called on the UI thread from onPostExecute with the value doDataSynch returned.
     */
    public interface OnSyncFinishedCallback {
        void OnSyncFinished(Boolean success);
    }

    private OnSyncFinishedCallback callback;

    /**
     * The callback is invoked without a null check in onPostExecute, so it must not be null.
     */
    public HttpDataSynch(Context context, OnSyncFinishedCallback callback){
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute(){
        // Runs on the UI thread before doInBackground, so the dialog is already showing when the
        // first progress message arrives.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Synchronizing Data");
        progressDialog.setMessage("Starting...");
        progressDialog.setIndeterminate(true);
        // Null formats hide the numeric and percent labels, leaving only the indeterminate bar and
        // the message.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        // Neither an outside touch nor the back key closes the dialog, so it stays until
        // onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Runs on a worker thread, and all network and database work happens inside this call.
        return doDataSynch();
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Each publishProgress call passes exactly one message, so only progress[0] is read.
        PnaDebug.log_d("Updating progress", "speed_p " + progress[0]);
        progressDialog.setMessage(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean status) {
        progressDialog.dismiss();
        // Runs on the UI thread, so the callback may touch views directly.
        callback.OnSyncFinished(status);
    }

    private boolean doDataSynch(){

        // Pushing first matters: newly added items get their server uuid and version written
        // locally, so the lists downloaded next match those rows with equal versions instead of
        // pulling them again as new items.
        boolean success = pushUnsynchedDataToServer();

        if (success) {

            // Either download returns null on a non-200 response, and checkLocalvsServerVersions
            // then skips that kind while still comparing the other.
            String ServerRoutes = getRoutesFromServer();
            String ServerAnchorPoints = getAnchorPointsFromServer();

            checkLocalvsServerVersions(ServerRoutes, ServerAnchorPoints);

            // No locale is given, so day and month names follow the device's default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy 'at' hh:mma");

            // Recorded even when one or both downloads returned null, because only the push result
            // decides this branch.
            User.setLastSynchTime(context, dateFormat.format(new Date()));
        }
        else{
            return false;
        }
        return true;
    }



    /**
     * Unsynced items are picked by a null uuid. A non-200 reply leaves the uuid null, so the same
     * item is selected again on the next sync.
     */
    private boolean pushUnsynchedDataToServer(){

        SqliteDB sqliteDB = new SqliteDB(context);

        //1. Find all unsynched data on the local database
            //Routes
            List<Route> routeList = sqliteDB.getRoutes(true);
            PnaDebug.log_d("Data Sync", "Finding routes");
            // Each unsynced route is sent with the points of its current version, wrapped in a
            // PostRouteVm.
            for (Route singleroute : routeList){
                if (singleroute.uuid == null){

                    publishProgress("Pushing unsynched route \"" + singleroute.routeName + "\" to the cloud");
                    ArrayList<RoutePoint> routePointList = sqliteDB.getPoints(singleroute.id, singleroute.version);
                    //Create the route object to send
                    PostRouteVm routeVm = new PostRouteVm();
                    routeVm.CurrentRoute = singleroute;
                    routeVm.RoutePoints = routePointList;

                    Gson gson = new Gson();
                    String json = gson.toJson(routeVm);

                    PostAuthorizedInformation postInfo = new PostAuthorizedInformation();
                    // Every request carries the stored access token, and an empty string is sent
                    // when none is stored.
                    postInfo.accessCode = User.getUserAccessCode(context);
                    postInfo.postJson = json;

                    // On 200 the reply body is read as a PostRouteVm that carries the
                    // server-assigned uuid and version.
                    LocalHttpResponse localHttpResponse = postInfo.pushInfo(serverUrl + "addroute");
                    if (localHttpResponse.getStatusCode() == HttpURLConnection.HTTP_OK){
                        updateLocalRouteFromResponse(sqliteDB, singleroute, gson, localHttpResponse);
                    }
                }
            }

            //Anchor Points
            for (AnchorPoint anchorPoint : sqliteDB.getSpots(true)){
                // Anchor points are sent as bare JSON with no wrapper, unlike routes.
                if (anchorPoint.uuid == null){
                    publishProgress("Pushing unsynched anchor point \"" + anchorPoint.pointName  + "\" to the cloud");

                    Gson gson = new Gson();
                    String json = gson.toJson(anchorPoint);

                    PostAuthorizedInformation postInfo = new PostAuthorizedInformation();
                    postInfo.accessCode = User.getUserAccessCode(context);
                    postInfo.postJson = json;
                    LocalHttpResponse localHttpResponse = postInfo.pushInfo(serverUrl + "addanchorpoint");
                    if (localHttpResponse.getStatusCode() == HttpURLConnection.HTTP_OK){
                        updateLocalAnchorFromResponse(sqliteDB, anchorPoint, gson, localHttpResponse);
                    }
                }
            }

        return true;
    }

    /**
     * Returns the raw JSON array body on 200 and null for any other status, so callers never parse
     * an error body.
     */
    private String getRoutesFromServer(){

        publishProgress("Downloading routes");

        GetAuthorizedInformation getAuthorizedInformation = new GetAuthorizedInformation();
        getAuthorizedInformation.setAccessCode(User.getUserAccessCode(context));
        LocalHttpResponse getResponse = getAuthorizedInformation.getInfo(serverUrl + "routes");

        if (getResponse.getStatusCode() == HttpURLConnection.HTTP_OK){
            PnaDebug.log_d("Data Sync", "Got 200 response");
            return getResponse.getContent();
        }
        PnaDebug.log_d("Data Sync", "Failed to get routes");
        return null;
    }

    /**
     * Same contract as getRoutesFromServer, but for the anchor-point list.
     */
    private String getAnchorPointsFromServer(){

        publishProgress("Downloading anchor points");

        GetAuthorizedInformation getAuthorizedInformation = new GetAuthorizedInformation();
        getAuthorizedInformation.setAccessCode(User.getUserAccessCode(context));
        LocalHttpResponse getResponse = getAuthorizedInformation.getInfo(serverUrl + "anchorpoints");

        if (getResponse.getStatusCode() == HttpURLConnection.HTTP_OK){
            return getResponse.getContent();
        }

        return null;
    }

    /**
     * For example, a server version of 4 against a local 6 pushes the local copy, a server 7
     * against a local 6 pulls the server copy, and equal versions do nothing. A server uuid with
     * no local match is fetched and added.
     */
    private void checkLocalvsServerVersions(String serverRoutes, String serverPoints){
        Gson gson = new Gson();
        SqliteDB sqliteDB = new SqliteDB(context);

        if (serverRoutes != null) {

            publishProgress("Checking route version changes");
            //Get the Routes
            Type ROUTE_TYPE = new TypeToken<ArrayList<Route>>() {
            }.getType();
            ArrayList<Route> serverRouteList = gson.fromJson(serverRoutes, ROUTE_TYPE);

            for (Route serverSingleRoute : serverRouteList) {
                boolean uuidExistsLocally = false;
                // The local list is queried again for every server route, so rows that earlier
                // iterations added or updated are already seen. Server entries must carry a uuid
                // because equals is called on it, while local rows without one never match.
                for (Route localSingleRoute : sqliteDB.getRoutes(true)) {
                    if (serverSingleRoute.uuid.equals(localSingleRoute.uuid)) {
                        uuidExistsLocally = true;
                        if (serverSingleRoute.version < localSingleRoute.version) {
                            //Update server
                            publishProgress("Pushing route update \"" + serverSingleRoute.routeName + "\" to the cloud");
                            // The local route's own id and version select which points are sent.
                            ArrayList<RoutePoint> routePointList = sqliteDB.getPoints(localSingleRoute.id, localSingleRoute.version);
                            sendRouteUpdateToServer(localSingleRoute, routePointList);
                        } else if (serverSingleRoute.version > localSingleRoute.version) {
                            //update local
                            publishProgress("Pulling route changes \"" + serverSingleRoute.routeName + "\" from the cloud");
                            updateLocalRoute(serverSingleRoute);
                        } else {
                            //version numbers are the same; do nothing.
                        }
                    }
                }
                if (!uuidExistsLocally) {
                    //route does not exist locally
                    updateLocalRoute(serverSingleRoute);
                }
            }
        }

        if (serverPoints != null) {


            publishProgress("Checking anchor version changes");
            Type POINT_TYPE = new TypeToken<ArrayList<AnchorPoint>>() {
            }.getType();
            ArrayList<AnchorPoint> serverPointList = gson.fromJson(serverPoints, POINT_TYPE);
            for (AnchorPoint point : serverPointList) {
                boolean pointExistsLocally = false;
                // Applies the same matching and version rules as for routes.
                for (AnchorPoint localPoint : sqliteDB.getSpots(true)) {
                    if (point.uuid.equals(localPoint.uuid)) {
                        pointExistsLocally = true;
                        if (point.version < localPoint.version) {
                            publishProgress("Pushing anchor point update \"" + point.pointName + "\" to the cloud");
                            sendAnchorPointUpdateToServer(localPoint);
                        } else if (point.version > localPoint.version) {
                            publishProgress("Pulling anchor point update \"" + point.pointName + "\" from the cloud");
                            updateLocalAnchor(point);
                        } else {
                            //version numbers are the same; do nothing.
                        }
                    }
                }
                if (!pointExistsLocally) {
                    //point does not exist locally
                    updateLocalAnchor(point);
                }
            }
        }
    }

    /**
     * Posts the full local route and its points to the update endpoint. On 200 the local row takes
     * the uuid, version and points the server returns.
     */
    private void sendRouteUpdateToServer(Route singleRoute, ArrayList<RoutePoint> routePointList){

        //create a new route VM
        SqliteDB sqliteDB = new SqliteDB(context);
        PostRouteVm routeVm = new PostRouteVm();
        routeVm.CurrentRoute = singleRoute;
        routeVm.RoutePoints = routePointList;

        Gson gson = new Gson();
        String json = gson.toJson(routeVm);

        PostAuthorizedInformation postInfo = new PostAuthorizedInformation();
        postInfo.postJson = json;
        postInfo.accessCode = User.getUserAccessCode(context);
        LocalHttpResponse localHttpResponse = postInfo.pushInfo(serverUrl + "updateroute");

        if (localHttpResponse.getStatusCode() == HttpURLConnection.HTTP_OK){
            updateLocalRouteFromResponse(sqliteDB, singleRoute, gson, localHttpResponse);
        }
    }

    /**
     * On 200 only the uuid and version are copied back from the reply.
     */
    private void sendAnchorPointUpdateToServer(AnchorPoint point){

        SqliteDB sqliteDB = new SqliteDB(context);
        Gson gson = new Gson();
        String json = gson.toJson(point);

        PostAuthorizedInformation postInfo = new PostAuthorizedInformation();
        postInfo.postJson = json;
        postInfo.accessCode = User.getUserAccessCode(context);
        LocalHttpResponse localHttpResponse = postInfo.pushInfo(serverUrl + "updateanchorpoint");

        if (localHttpResponse.getStatusCode() == HttpURLConnection.HTTP_OK){
            updateLocalAnchorFromResponse(sqliteDB, point, gson, localHttpResponse);

        }
    }

    /**
     * Only the uuid of the passed route is used, and the full route and its points are fetched
     * fresh from the server by that uuid. A non-200 reply leaves the local database unchanged.
     */
    private void updateLocalRoute(Route singleRoute) {

        SqliteDB sqliteDB = new SqliteDB(context);
        Gson gson = new Gson();

        GetAuthorizedInformation getAuthorizedInformation = new GetAuthorizedInformation();
        getAuthorizedInformation.setAccessCode(User.getUserAccessCode(context));
        LocalHttpResponse localHttpResponse = getAuthorizedInformation.getInfo(serverUrl + "route?uuid=" + singleRoute.uuid);
        if (localHttpResponse.getStatusCode() == HttpURLConnection.HTTP_OK){
            PostRouteVm routeVm = gson.fromJson(localHttpResponse.getContent(), PostRouteVm.class);
            boolean uuidExistsLocally = false;
            for (Route localSingleRoute : sqliteDB.getRoutes(true)){
                // Local routes that were never pushed have no uuid yet
                if (localSingleRoute.uuid != null && localSingleRoute.uuid.equals(routeVm.CurrentRoute.uuid)){
                    uuidExistsLocally = true;
                    // Copying the local id makes updateRoute target the existing row. If several
                    // local rows share the uuid, each of them is updated.
                    routeVm.CurrentRoute.id = localSingleRoute.id;
                    //Already exists. Update it locally.

                    sqliteDB.updateRoute(routeVm.CurrentRoute, routeVm.RoutePoints, false);
                }
            }
            // With no uuid match, the downloaded route and its points are inserted as a new local
            // route.
            if (!uuidExistsLocally){
                //Does not exist on local databse. Load it.
                sqliteDB.addRoute(routeVm.CurrentRoute, routeVm.RoutePoints);
            }

        }
    }

    /**
     * Follows the same fetch-then-update-or-add flow as updateLocalRoute, for one anchor point
     * fetched by uuid.
     */
    private void updateLocalAnchor(AnchorPoint anchorPoint){

        SqliteDB sqliteDB = new SqliteDB(context);
        Gson gson = new Gson();

        GetAuthorizedInformation getAuthorizedInformation = new GetAuthorizedInformation();
        getAuthorizedInformation.setAccessCode(User.getUserAccessCode(context));
        LocalHttpResponse localHttpResponse = getAuthorizedInformation.getInfo(serverUrl + "anchorpoint?uuid=" + anchorPoint.uuid);
        if (localHttpResponse.getStatusCode() == HttpURLConnection.HTTP_OK){
            AnchorPoint newAnchorPoint = gson.fromJson(localHttpResponse.getContent(), AnchorPoint.class);
            boolean uuidExistsLocally = false;
            for (AnchorPoint localPoint : sqliteDB.getSpots(true)){
                // Local points that were never pushed have no uuid yet
                if (localPoint.uuid != null && localPoint.uuid.equals(newAnchorPoint.uuid)){
                    uuidExistsLocally = true;
                    // Keeping the local row id makes the update replace the existing point.
                    newAnchorPoint.id = localPoint.id;
                    //Already Exists. Update it locally.

                    sqliteDB.updateAnchorPoint(newAnchorPoint, false);
                }
            }
            if (!uuidExistsLocally){
                //Does not exist in local database. Add it.
                PnaDebug.log_d("Data Sync", "Anchor Point Not Exists " + newAnchorPoint.uuid);
                sqliteDB.addAnchorPoint(newAnchorPoint);
            }

        }
    }

    /**
     * Only the version and uuid come from the server reply, and every other field of the local
     * point is saved as it was.
     */
    private void updateLocalAnchorFromResponse(SqliteDB sqliteDB, AnchorPoint point, Gson gson, LocalHttpResponse localHttpResponse){
        AnchorPoint tmpAnchorPoint = gson.fromJson(localHttpResponse.getContent(), AnchorPoint.class);
        point.version = tmpAnchorPoint.version;
        point.uuid = tmpAnchorPoint.uuid;
        sqliteDB.updateAnchorPoint(point, false);
    }

    /**
     * The route keeps its local fields apart from uuid and version, but it is saved with the
     * points from the server reply rather than the ones that were sent.
     */
    private void updateLocalRouteFromResponse(SqliteDB sqliteDB, Route singleRoute,Gson gson, LocalHttpResponse localHttpResponse){

        PostRouteVm tmpPostRouteVm = gson.fromJson(localHttpResponse.getContent(), PostRouteVm.class);
        singleRoute.uuid = tmpPostRouteVm.CurrentRoute.uuid;
        singleRoute.version = tmpPostRouteVm.CurrentRoute.version;
        sqliteDB.updateRoute(singleRoute, tmpPostRouteVm.RoutePoints, false);
    }

}
