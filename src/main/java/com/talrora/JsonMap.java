/*
 * A HashMap that fills itself from a JSON object string and writes its entries back out as JSON,
 * both through the Jackson ObjectMapper each instance holds.
 */
package com.talrora;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

class JsonMap extends HashMap<Object, Object> {

	private static final long serialVersionUID = -4895330496105688666L;

	ObjectMapper mMapper = new ObjectMapper();

	public JsonMap() {
		super();
	}

	public JsonMap(String json) throws IOException {
		super();
		@SuppressWarnings("rawtypes")
		Map readValue = mMapper.readValue(json, Map.class);
		// Entries from the parsed map are copied in only after parsing succeeds, so malformed JSON
		// throws IOException before any entry is added.
		putAll(readValue);
	}

	public JsonMap(Map<?, ?> map) {
		super(map);
	}

	String toJson() throws IOException {
		return mMapper.writeValueAsString(this);
	}

}
