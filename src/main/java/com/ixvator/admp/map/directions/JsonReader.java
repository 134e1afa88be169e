/*
 * Helpers for a GET that answers in JSON: encodeParams builds a query string from a map, and read
 * fetches a URL, joins its lines and parses them as a single JSONObject.
 */
package com.ixvator.admp.map.directions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads a JSON object from a URL.
 */
public class JsonReader {

    /**
     * Builds "k=v&k=v", each value URL-encoded as UTF-8.
     */
    public static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Keys are appended unencoded and only values are encoded, so {q: "a b"} gives
            // "q=a+b". The pairs follow the map's iteration order.
            sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * GETs the URL and parses the body, read as UTF-8.
     */
    public static JSONObject read(String url) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line ends, so a newline is added back; the parser skips it
                // between tokens.
                sb.append(line).append('\n');
            }
        } finally {
            br.close();
        }
        // A body that is not a JSON object, such as an array or empty text, makes the constructor
        // throw.
        return new JSONObject(sb.toString());
    }
}
