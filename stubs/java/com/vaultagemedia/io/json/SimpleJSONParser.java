/*
 * Stand-in for the com.vaultagemedia.io.json library, which no registry serves: JSON objects
 * read with json-simple.
 */
package com.vaultagemedia.io.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads a JSON object. Objects and arrays inside it come as json-simple's JSONObject and
 * JSONArray, strings as String, numbers as Long or Double, and true/false as Boolean.
 */
public class SimpleJSONParser {

	/**
	 * Reads the UTF-8 stream to its end; the caller closes it.
	 * @param factory the maps and lists to build, or null for JSONObject and JSONArray
	 */
	public static Map parseObject(InputStream in, ContainerFactory factory) throws IOException, ParseException {
		return (Map) new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8), factory);
	}

	public static Map parseStringAsObject(String json) throws ParseException {
		return (Map) new JSONParser().parse(json);
	}
}
