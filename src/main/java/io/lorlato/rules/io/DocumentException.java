package io.lorlato.rules.io;

/**
 * A document that cannot be read or is refused by {@link SafeDocumentLoader}. Unchecked, because callers such as
 * Envelope.checkApproval load documents without declaring any exception; the message names the document.
 */
public class DocumentException extends RuntimeException {

    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
