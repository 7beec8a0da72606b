/*
 * Checks that a HandlerConfig read from YAML keeps its named handlerId out of the catch-all
 * details map, and that the typed getters parse the other keys.
 */
package com.milerel.connect.core.config.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milerel.connect.core.config.ConnectConfig;

import org.junit.jupiter.api.Test;

class BaseConfigTest {

    @Test
    void unknownKeysLandInTheDetailsAndParseAsConnectConfigDoes() throws Exception {
        // The quoted "true" and "42" arrive as strings, so the getters must parse them rather than
        // rely on YAML's types.
        HandlerConfig config = ConnectConfig.INSTANCE.getYamlMapper().readValue(String.join("\n",
                "handlerId: REDIS_STREAM_WRITER",
                "stream: out",
                "flag: true",
                "flagText: \"true\"",
                "flagUpper: \"TRUE\"",
                "size: \"42\"",
                ""), HandlerConfig.class);
        assertEquals("REDIS_STREAM_WRITER", config.getHandlerId());
        assertFalse(config.getConfigurationDetails().containsKey("handlerId"));
        assertEquals("out", config.getStringValue("stream", null));
        assertTrue(config.getBooleanValue("flag", false));
        assertTrue(config.getBooleanValue("flagText", false));
        // Only an exact lowercase "true" counts, so "TRUE" gives false even against a default of
        // true.
        assertFalse(config.getBooleanValue("flagUpper", true));
        assertTrue(config.getBooleanValue("missing", true));
        assertEquals(42, config.getIntegerValue("size", 7));
        assertEquals(7, config.getIntegerValue("missing", 7));
    }
}
