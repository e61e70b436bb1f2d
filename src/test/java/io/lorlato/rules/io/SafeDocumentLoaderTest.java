/*
 * Checks that the JSON loader rejects duplicate keys, trailing content, nesting past the depth
 * limit and text past the size limit, and that canonical digests ignore object key order.
 */
package io.lorlato.rules.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SafeDocumentLoaderTest {
    @Test
    void refusesAmbiguousOrOversizedDocumentsAndDigestsIgnoreKeyOrder() {
        // The four-deep array and the 66-character string are the inputs that exceed these two
        // limits.
        SafeDocumentLoader loader = new SafeDocumentLoader(new DocumentLimits(64, 3));
        assertThrows(DocumentException.class, () -> loader.parseJson("{\"a\": 1, \"a\": 2}", "dup.json"));
        assertThrows(DocumentException.class, () -> loader.parseJson("{\"a\": 1} {\"a\": 2}", "trailing.json"));
        assertThrows(DocumentException.class, () -> loader.parseJson("[[[[1]]]]", "deep.json"));
        assertThrows(DocumentException.class, () -> loader.parseJson("\"" + "x".repeat(64) + "\"", "big.json"));
        // Keys are reordered at both levels, while the array keeps its single element, so only key
        // order differs.
        assertEquals(CanonicalJson.digest(loader.parseJson("{\"b\": [1], \"a\": {\"d\": 1, \"c\": 2}}", "x")),
                CanonicalJson.digest(loader.parseJson("{\"a\": {\"c\": 2, \"d\": 1}, \"b\": [1]}", "y")));
    }
}
