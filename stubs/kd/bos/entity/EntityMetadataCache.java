/*
 * Stand-in of the host platform: entity metadata, read from the project's
 * metadata.properties (display names, and the classes that run on an operation).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class EntityMetadataCache {

    private static final Properties METADATA = new Properties();

    static {
        try (Reader reader = new InputStreamReader(
                EntityMetadataCache.class.getResourceAsStream("/metadata.properties"), StandardCharsets.UTF_8)) {
            METADATA.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name, METADATA.getProperty(name + ".name", name));
    }

    public static String getMetadata(String key) {
        return METADATA.getProperty(key, "");
    }
}
