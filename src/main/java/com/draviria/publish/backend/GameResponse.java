package com.draviria.publish.backend;

import java.util.Map;

/**
 * A game server answer, read with json-io: the item id and its named parameters.
 */
public class GameResponse {
    public String itemId;
    private Map<String, Object> parameters;

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
