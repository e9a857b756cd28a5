package calbebex.comission.keycloakspi.exception;

import javax.ws.rs.core.Response;

import lombok.Getter;

/**
 * An expected failure: ExceptionHandler answers it with its own status and message.
 */
@Getter
public class CustomException extends RuntimeException {
    private final Response.Status status;

    public CustomException(final Response.Status status, final String message) {
        super(message);
        this.status = status;
    }
}
