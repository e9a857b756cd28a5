/*
 * Turns any exception into a logged JAX-RS error response whose ErrorMessage body carries the HTTP
 * code and reason phrase. A CustomException keeps its own status and message, and anything else
 * becomes a 500 with a fixed message.
 */
package calbebex.comission.keycloakspi.exception;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(ExceptionHandler.class);

    public static Response handleException(Exception e) {
        if (e instanceof CustomException) {
            CustomException customException = (CustomException) e;
            log.error("CustomException occurred: Status: {}, Message: {}", customException.getStatus(), customException.getMessage());
            return Response.status(customException.getStatus())
                    .entity(ErrorMessage.builder()
                            .code(customException.getStatus().getStatusCode())
                            .status(customException.getStatus().getReasonPhrase())
                            .customMessage(customException.getMessage())
                            .build())
                    .build();
        } else {
            // Passing e as the last argument also logs the stack trace. The response body gets
            // only the generic text, not e's message.
            log.error("An unexpected error occurred: {}", e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ErrorMessage.builder()
                            .code(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())
                            .status(Response.Status.INTERNAL_SERVER_ERROR.getReasonPhrase())
                            .message("An unexpected error occurred")
                            .build())
                    .build();
        }
    }
}
