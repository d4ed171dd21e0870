/*
 * Asks the LiuLi service over HTTP whether a newer version exists, building the request from the
 * base URL injected from property liuli.url and returning the parsed JSON reply.
 */
package com.af.v4.system.common.liuli.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 琉璃服务工具
 */
@Component
public class LiuLiUtil {

    private final String url;

    public LiuLiUtil(@Value("${liuli.url}") String url) {
        this.url = url;
    }

    /**
     * 向琉璃服务查询是否有新版本，返回 {"hasUpdate": ..., "msg": ...}
     */
    public JSONObject checkV4Version(String version) {
        // String.valueOf turns a null version into the text "null" rather than failing, and the
        // value is URL-encoded in UTF-8, so "4.0.0" is sent unchanged.
        URI uri = URI.create(url + "/checkV4Version?version=" + URLEncoder.encode(String.valueOf(version), StandardCharsets.UTF_8));
        try {
            // A new HttpClient sends a blocking GET on each call, and the body is parsed whatever
            // the status code; a body that is not a JSON object makes the JSONObject constructor
            // throw.
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
            return new JSONObject(response.body());
        } catch (IOException | InterruptedException e) {
            // Both I/O failure and interruption come out as one unchecked exception whose message
            // carries the full URI.
            throw new RuntimeException("琉璃服务请求失败：" + uri, e);
        }
    }
}
