// Stand-in for the maker's library.
package com.lanretro.lib.parser;

import java.io.IOException;

public class JsonParseException extends IOException {
    public JsonParseException(Throwable cause) {
        super(cause);
    }
}
