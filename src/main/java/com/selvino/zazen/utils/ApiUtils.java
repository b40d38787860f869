/*
 * Sends the server's outgoing HTTP calls and builds the reply envelope its routes return. Each
 * call opens a default Apache client in try-with-resources and closes it before returning, so no
 * connection outlives a call. post and postJson share jsonPost to build the JSON body. success and
 * error produce the same three keys, status, data and error, so a reader can always check status
 * first.
 */
package com.selvino.zazen.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Request helpers of the server's client calls and the reply envelope of its routes.
 */
public final class ApiUtils {
    private ApiUtils() {
    }

    /**
     * True when the server accepted the body: it answers 201 on success.
     */
    public static boolean post(String url, JsonObject body) throws IOException {
        HttpPost post = jsonPost(url, body);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(post);
            // Consuming the entity releases the connection; only 201 counts, so a 200 reply
            // returns false.
            EntityUtils.consume(response.getEntity());
            return response.getStatusLine().getStatusCode() == 201;
        }
    }

    /**
     * Runs the request on a client that is closed before this returns; the reply's body is read
     * into memory first, so it can still be read.
     */
    public static HttpResponse execute(HttpUriRequest request) throws IOException {
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpResponse response = client.execute(request);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }

    public static JsonObject postJson(String url, JsonObject body) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The reply must be a JSON object: a body that is not JSON, or a top-level array,
            // makes Gson throw instead of returning.
            return JsonParser.parseString(EntityUtils.toString(client.execute(jsonPost(url, body)).getEntity())).getAsJsonObject();
        }
    }

    public static JsonObject sendAPIGetRequest(String url, JsonObject query) throws IOException, URISyntaxException {
        URIBuilder builder = new URIBuilder(url);
        for (Map.Entry<String, JsonElement> entry : query.entrySet()) {
            // Each property becomes one query parameter through getAsString, so {"a":1} gives
            // ?a=1; an object value throws.
            builder.addParameter(entry.getKey(), entry.getValue().getAsString());
        }
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            return JsonParser.parseString(EntityUtils.toString(client.execute(new HttpGet(builder.build())).getEntity())).getAsJsonObject();
        }
    }

    public static JsonObject success(JsonObject data) {
        JsonObject response = new JsonObject();
        response.addProperty("status", true);
        response.add("data", data);
        // The error key is present on success too, as an empty string, so clients need not test
        // for the key.
        response.addProperty("error", "");
        return response;
    }

    public static JsonObject error(String msg) {
        JsonObject response = new JsonObject();
        response.addProperty("status", false);
        // An empty object rather than null keeps data readable as an object on failure.
        response.add("data", new JsonObject());
        response.addProperty("error", msg);
        return response;
    }

    private static HttpPost jsonPost(String url, JsonObject body) {
        HttpPost post = new HttpPost(url);
        // APPLICATION_JSON sends the serialized body with the application/json type and the UTF-8
        // charset.
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return post;
    }
}
