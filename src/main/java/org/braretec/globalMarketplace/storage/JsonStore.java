package org.braretec.globalMarketplace.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * JSON files for the file storage backend. UUID map keys are written as strings, BigDecimal as
 * numbers, enums by constant name and Instant as ISO-8601 text such as "2024-05-01T12:00:00Z".
 */
public final class JsonStore {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Instant.class, new InstantAdapter().nullSafe())
            .setPrettyPrinting()
            .create();

    private JsonStore() {
    }

    /**
     * Returns def when the file is missing or blank. A file that is not valid JSON for the type
     * throws instead of being replaced by def.
     */
    public static <T> T read(Path file, Class<T> type, T def) throws IOException {
        if (!Files.exists(file)) return def;
        String json = Files.readString(file, StandardCharsets.UTF_8);
        if (json.isBlank()) return def;
        T value = GSON.fromJson(json, type);
        return value != null ? value : def;
    }

    /**
     * Writes a temporary file in the same folder and moves it over the target, so readers see
     * either the old or the new content, never a half-written file.
     */
    public static void writeAtomic(Path file, Object value) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path tmp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
        try {
            Files.writeString(tmp, GSON.toJson(value), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    // Nulls are handled by nullSafe() where it is registered.
    private static final class InstantAdapter extends TypeAdapter<Instant> {
        @Override
        public void write(JsonWriter out, Instant value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public Instant read(JsonReader in) throws IOException {
            return Instant.parse(in.nextString());
        }
    }
}
