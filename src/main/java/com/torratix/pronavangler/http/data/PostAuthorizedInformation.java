/*
 * Sends postJson as a UTF-8 POST body with a bearer token taken from accessCode, then reads the
 * status code and the whole reply body into a LocalHttpResponse. Callers set both public fields
 * before calling pushInfo, which reads them only at send time.
 */
package com.torratix.pronavangler.http.data;

import com.torratix.pronavangler.http.LocalHttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends postJson as a POST with a bearer token to a URL and returns the status code and body as a
 * LocalHttpResponse.
 */
public class PostAuthorizedInformation {
    /**
     * Sent after "Bearer " in the Authorization header. If it is null, the header reads "Bearer
     * null".
     */
    public String accessCode;
    public String postJson;

    /**
     * Never returns null. On IOException the result keeps whatever code and text were read so far,
     * code 0 if no response.
     */
    public LocalHttpResponse pushInfo(String url) {

        // These defaults survive into the result when an IOException stops the exchange early.
        HttpURLConnection urlConnection = null;
        int code = 0;
        StringBuilder content = new StringBuilder();
        try {
            // A malformed url throws MalformedURLException, which is an IOException, so the catch
            // below takes it and the result has code 0.
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestProperty("Authorization", "Bearer " + accessCode);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            writer.write(postJson);
            // Closing the writer finishes the request body. It must happen before getResponseCode,
            // which sends the request and waits for the reply.
            writer.close();

            code = urlConnection.getResponseCode();
            BufferedInputStream inputStream;
            // Only 200 reads the normal stream. Every other code, including other 2xx codes, reads
            // the error stream.
            if (code == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                inputStream = new BufferedInputStream(urlConnection.getErrorStream());
            }
            BufferedReader textReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String line;
            // readLine strips line breaks, so a body of "a\nb" comes back as "ab".
            while ((line = textReader.readLine()) != null) {
                content.append(line);
            }
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return new LocalHttpResponse(code, content.toString());
    }
}
