/*
 * Parses an answer body once into three final fields. code is the only typed value; msg and data
 * stay text for the caller to parse further.
 */
package com.solrotra.sdk.oversea.na.framework.model.http.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Body of a server answer: {"code":int,"msg":String,"data":...}. The data is kept as text: a JSON
 * object or array as its JSON text, a number or string as its text.
 */
public class ResponseData {

    private final int code;
    private final String msg;
    private final String data;

    private ResponseData(int code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * Parses an answer body; throws a RuntimeException (JsonParseException, IllegalStateException,
     * NumberFormatException) when it isn't such an object.
     */
    public static ResponseData parse(String body) {
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        // A missing code reads as 0. A string code such as "200" still converts, while a
        // non-numeric one throws NumberFormatException.
        int code = json.has("code") ? json.get("code").getAsInt() : 0;
        return new ResponseData(code, text(json.get("msg")), text(json.get("data")));
    }

    private static String text(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // Strings come back unquoted and objects as JSON text: "data":"x" gives x, and
        // "data":{"a":1} gives {"a":1}. JSON null or an absent key gives null.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", msg);
        // data is added as a string, so object data comes back quoted and escaped instead of
        // nested; the result differs from the original body.
        json.addProperty("data", data);
        return json.toString();
    }
}
