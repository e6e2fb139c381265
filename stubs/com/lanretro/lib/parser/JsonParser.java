// Stand-in for the maker's library, handing on to Jackson.
package com.lanretro.lib.parser;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class JsonParser {
    private static final ObjectMapper mapper = new ObjectMapper();

    // An object comes back as a Map, an array as a List.
    public static Object to(byte[] data, int offset, int length) throws JsonParseException {
        try {
            return mapper.readValue(data, offset, length, Object.class);
        } catch(IOException e) {
            throw new JsonParseException(e);
        }
    }
}
