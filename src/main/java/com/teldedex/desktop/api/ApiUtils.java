/*
 * Sends the desktop's HTTP requests and parses each reply as a JSON object, with GET and POST both
 * going through one private execute. success and error delegate to the server's helpers, so both
 * sides build the identical envelope.
 */
package com.teldedex.desktop.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP helpers of the desktop's API services: GET sends the request object's properties as
 * query parameters, POST sends it as a JSON body; both return the server's JSON reply as is.
 */
public final class ApiUtils {
    private ApiUtils() {
    }

    public static JsonObject httpGet(String url, JsonObject query) throws IOException, URISyntaxException {
        URIBuilder builder = new URIBuilder(url);
        for (Map.Entry<String, JsonElement> entry : query.entrySet()) {
            // Every property is added through getAsString, so numbers and booleans become their
            // text; nested objects throw.
            builder.addParameter(entry.getKey(), entry.getValue().getAsString());
        }
        return execute(new HttpGet(builder.build()));
    }

    public static JsonObject httpPost(String url, JsonObject body) throws IOException {
        HttpPost post = new HttpPost(url);
        // The body is the object's compact serialization, sent as application/json in UTF-8.
        post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return execute(post);
    }

    public static JsonObject success(JsonObject data) {
        return com.selvino.zazen.utils.ApiUtils.success(data);
    }

    public static JsonObject error(String msg) {
        return com.selvino.zazen.utils.ApiUtils.error(msg);
    }

    private static JsonObject execute(HttpRequestBase request) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The response handler reads the body as UTF-8 and lets the client release the
            // connection before the client itself closes; a reply that is not a JSON object makes
            // the parse throw.
            String body = client.execute(request, response -> EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }
}
