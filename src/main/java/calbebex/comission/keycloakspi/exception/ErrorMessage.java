package calbebex.comission.keycloakspi.exception;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the error responses built by ExceptionHandler, written as JSON.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ErrorMessage {
    private int code;
    private String status;
    private String message;
    private String customMessage;
}
