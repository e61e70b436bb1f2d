package io.lorlato.rules.io;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads package, trust and channel documents, which may come from anyone. A document over the size or depth
 * limits, with a duplicate key, or with content after its value is refused rather than half-read, so two readers
 * can never see different values in the same bytes.
 */
public final class SafeDocumentLoader {

    public enum Format { JSON }

    /** Rule documents and envelope records are larger than manifests but still far from this. */
    private static final DocumentLimits DEFAULT = new DocumentLimits(8L * 1024 * 1024, 64);

    private final DocumentLimits limits;
    private final ObjectMapper json;

    public SafeDocumentLoader() {
        this(DEFAULT);
    }

    public SafeDocumentLoader(DocumentLimits limits) {
        this.limits = limits;
        JsonFactory factory = JsonFactory.builder()
                .streamReadConstraints(StreamReadConstraints.builder().maxNestingDepth(limits.maxDepth()).build())
                .build();
        this.json = JsonMapper.builder(factory)
                .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
                .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                .build();
    }

    public JsonNode load(Path file) {
        String name = String.valueOf(file.getFileName());
        try {
            // The size is checked before reading, so an oversized file is never loaded into memory.
            if (Files.size(file) > limits.maxBytes()) throw tooLarge(name);
            return parse(Files.readAllBytes(file), Format.JSON, name);
        } catch (IOException e) {
            throw new DocumentException(name + ": cannot be read (" + e.getMessage() + ")", e);
        }
    }

    public JsonNode parse(byte[] data, Format format, String name) {
        if (data.length > limits.maxBytes()) throw tooLarge(name);
        try {
            JsonNode node = json.readTree(data);
            // An empty document reads as a missing node, which is no document at all.
            if (node == null || node.isMissingNode()) throw new IOException("empty document");
            return node;
        } catch (IOException e) {
            throw new DocumentException(name + ": invalid " + format + " (" + e.getMessage() + ")", e);
        }
    }

    public JsonNode parseJson(String text, String name) {
        return parse(text.getBytes(StandardCharsets.UTF_8), Format.JSON, name);
    }

    private DocumentException tooLarge(String name) {
        return new DocumentException(name + ": larger than " + limits.maxBytes() + " bytes", null);
    }
}
