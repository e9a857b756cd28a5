/*
 * Pairs each expected failure with an HTTP status and a default message, and turns it into a
 * CustomException that carries that status with either message.
 */
package calbebex.comission.keycloakspi.exception;

import javax.ws.rs.core.Response;

public enum CustomError {
    FAILED_TO_AUTHENTICATE_USER(Response.Status.UNAUTHORIZED, "Falha ao autenticar usuario"),
    FAILED_TO_GET_USER_PERMISSIONS(Response.Status.FORBIDDEN, "Permissoes nao encontradas");

    private final Response.Status status;
    private final String message;

    /**
     * Uses the error's default message.
     */
    public CustomException toCustomException() {
        return toCustomException(this.message);
    }

    /**
     * The given message replaces the default one, and the status stays the constant's.
     */
    public CustomException toCustomException(String message) {
        return new CustomException(this.status, message);
    }

    CustomError(final Response.Status status, final String message) {
        this.status = status;
        this.message = message;
    }
}
