/*
 * Sends a registration request as a JSON POST on a background thread and turns the reply into a
 * string map. The form fields must be set with setParams before execute. doInBackground serializes
 * them through createJsonObject, posts them to the first execute argument and reads the reply
 * body. A 200 gives fixed StatusCode and Message entries, and any other status gives the code plus
 * one ErrorMessage entry per key under the reply's ModelState. An I/O or JSON failure before the
 * reply is read gives null.
 */
package com.torratix.pronavangler.http.auth;

import android.os.AsyncTask;

import com.torratix.pronavangler.http.LocalHttpResponse;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRegisterUser extends AsyncTask<String, Void, HashMap<String, String>> {


    /**
     * Stays null until setParams is called, and doInBackground reads it without a null check.
     */
    private HashMap<String, String> params = null;

    @Override
    protected HashMap<String, String> doInBackground(String... uri) {

        HashMap<String, String> response = new HashMap<>();

        LocalHttpResponse localHttpResponse = null;
        try {

            URL url = new URL(uri[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");
            // A read times out after 10 seconds and a connect after 15. Either raises an
            // IOException, which makes the result null.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            JSONObject postData = createJsonObject(params);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postData.toString());
            writer.flush();
            writer.close();
            os.close();

            int HttpResult = conn.getResponseCode();

            StringBuilder sb = new StringBuilder();

            BufferedInputStream bufferedInputStream;


            // Bodies for other statuses come from the error stream, because getInputStream throws
            // for error status codes.
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                bufferedInputStream = new BufferedInputStream(conn.getInputStream());
            } else {
                //User Error
                bufferedInputStream = new BufferedInputStream(conn.getErrorStream());
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(bufferedInputStream, "UTF-8"));

            String inputLine;
            // readLine drops line breaks, so a multi-line body is joined into one line, which JSON
            // parsing tolerates.
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }

            bufferedInputStream.close();

            localHttpResponse = new LocalHttpResponse(HttpResult, sb.toString());

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        if (localHttpResponse == null){
            return null;
        }

        if (localHttpResponse.getStatusCode() == HttpURLConnection.HTTP_OK){
            response.put("StatusCode", "200");
            response.put("Message", "Successfully Registered");
        }
        else{

            try {

                String ret = localHttpResponse.getContent();
                PnaDebug.log_d("Result:", ret);
                PnaDebug.log_d("Status:", Integer.toString(localHttpResponse.getStatusCode()));

                JSONObject jsonRootObject = null;

                jsonRootObject = new JSONObject(ret);
                // Example: a 400 body whose ModelState has two keys gives StatusCode "400",
                // ErrorMessage0 and ErrorMessage1. If the body is not JSON or has no ModelState,
                // the exception is caught before StatusCode is put and an empty map is returned.
                Iterator<?> errorIt = jsonRootObject.getJSONObject("ModelState").keys();

                int i = 0;

                response.put("StatusCode", Integer.toString(localHttpResponse.getStatusCode()));

                while (errorIt.hasNext()) {
                    response.put("ErrorMessage" + i++, jsonRootObject.getJSONObject("ModelState").getString(errorIt.next().toString()));
                }

            }
            catch (JSONException e) {
                e.printStackTrace();
            }


        }





        return response;



    }

    /**
     * Must be called before execute.
     */
    public void setParams(HashMap<String, String> registerParams) {
        params = registerParams;
    }


    /**
     * Each map entry becomes one string property of the JSON body.
     */
    private JSONObject createJsonObject(HashMap<String, String> registerParams) throws JSONException {

        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, String> kv : registerParams.entrySet()) {
            jsonObject.put(kv.getKey(), kv.getValue());
        }

        return jsonObject;
    }


}
