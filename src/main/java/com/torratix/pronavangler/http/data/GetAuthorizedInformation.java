/*
 * Sends a GET request with a bearer token and returns the status code and body as a
 * LocalHttpResponse. setAccessCode must be called before getInfo for the Authorization header to
 * carry a token. The body is read from the normal stream on 200 and from the error stream
 * otherwise.
 */
package com.torratix.pronavangler.http.data;

import com.torratix.pronavangler.http.LocalHttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetAuthorizedInformation {
    private String accessCode;

    public LocalHttpResponse getInfo(String... params) {

        // Only the first argument is used, as the full request URL; an empty argument array throws
        // here.
        String url = params[0];

        HttpURLConnection urlConnection = null;
        int code = 0;
        StringBuilder content = new StringBuilder();
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestProperty("Authorization", "Bearer " + accessCode);
            urlConnection.setDoInput(true);
            // The request is sent here; if it fails before a code arrives, code stays 0.
            code = urlConnection.getResponseCode();
            BufferedInputStream inputStream;
            if (code == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                inputStream = new BufferedInputStream(urlConnection.getErrorStream());
            }
            BufferedReader textReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String line;
            // Lines are joined with no separators, so line breaks in the body are dropped.
            while ((line = textReader.readLine()) != null) {
                content.append(line);
            }
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // After an IOException, the response keeps whatever code and partial body were reached.
        return new LocalHttpResponse(code, content.toString());
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }
}
