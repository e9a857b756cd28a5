/*
 * Runs two operations of a remote SOAP service and maps each reply onto a DTO. Each public method
 * escapes its arguments and passes the operation name and parameter XML to call. call wraps them
 * in an envelope, POSTs it, rejects any status but 200 and deserializes the body into the
 * requested type. The method then walks that DTO down to one object with Optional, yielding null
 * where any level is absent. One HttpClient serves all instances, while each instance has its own
 * Persister and URL.
 */
package calbebex.comission.keycloakspi.clients;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Optional;

import org.simpleframework.xml.core.Persister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calbebex.comission.keycloakspi.dtos.AutenticarUsuarioDealerResponseDTO;
import calbebex.comission.keycloakspi.dtos.ObterUsuarioResponseDTO;

/**
 * SOAP 1.1 client of the security service.
 */
public class SecuritySvcClient {
    private static final Logger log = LoggerFactory.getLogger(SecuritySvcClient.class);
    // Shared: Keycloak creates a provider, and so a client, for every session.
    private static final HttpClient httpClient = HttpClient.newHttpClient();
    private final Persister persister = new Persister();
    private final String url;

    /**
     * The URL is only parsed by URI.create inside call, so a missing or malformed address fails at
     * the first request, not here.
     */
    public SecuritySvcClient(final String url) {
        this.url = url;
    }

    /**
     * Returns the user with the given login, or null when the service has none.
     */
    public ObterUsuarioResponseDTO.Usuario obterUsuario(String username) throws Exception {
        // A null username makes escape throw NullPointerException before any request is sent.
        ObterUsuarioResponseDTO response = call("ObterUsuario", "<login>" + escape(username) + "</login>", ObterUsuarioResponseDTO.class);
        // Each map step yields empty on null. For example, an empty <ObterUsuarioResult/> leaves
        // getUsuario null, so the method returns null.
        return Optional.ofNullable(response.getBody())
            .map(ObterUsuarioResponseDTO.Body::getObterUsuarioResponse)
            .map(ObterUsuarioResponseDTO.ObterUsuarioResponse::getObterUsuarioResult)
            .map(ObterUsuarioResponseDTO.ObterUsuarioResult::getUsuario)
            .orElse(null);
    }

    /**
     * Returns the service's answer to the password check, or null when it holds none.
     */
    public AutenticarUsuarioDealerResponseDTO.Authentication autenticarUsuarioDealer(String username, String password) throws Exception {
        AutenticarUsuarioDealerResponseDTO response = call("AutenticarUsuarioDealer",
            "<login>" + escape(username) + "</login><senha>" + escape(password) + "</senha>", AutenticarUsuarioDealerResponseDTO.class);
        // Null comes only from an absent level of this path; a refused password still arrives as
        // an Authentication, and the outcome is inside it.
        return Optional.ofNullable(response.getBody())
            .map(AutenticarUsuarioDealerResponseDTO.Body::getAutenticarUsuarioDealerResponse)
            .map(AutenticarUsuarioDealerResponseDTO.AutenticarUsuarioDealerResponse::getAutenticarUsuarioDealerResult)
            .map(AutenticarUsuarioDealerResponseDTO.AutenticarUsuarioDealerResult::getAuthentication)
            .orElse(null);
    }

    private <T> T call(String operation, String parameters, Class<T> responseType) throws Exception {
        // parameters is inserted unescaped, so callers must escape values first; the operation
        // becomes the Body's root element, with no namespace.
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><"
            + operation + ">" + parameters + "</" + operation + "></soapenv:Body></soapenv:Envelope>";
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "text/xml; charset=utf-8")
            .header("SOAPAction", "\"" + operation + "\"")
            .POST(HttpRequest.BodyPublishers.ofString(envelope))
            .build();
        // Only the operation name is logged, never the parameters, which can hold a password.
        log.info("Calling security service operation: {}", operation);
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Anything but 200 (a SOAP fault comes as 500) is a failure of the service.
        if (response.statusCode() != 200) {
            throw new IOException("Security service answered HTTP " + response.statusCode() + " to " + operation);
        }

        // strict=false makes the Persister skip elements the DTO does not map instead of failing
        // on them.
        return persister.read(responseType, response.body(), false);
    }

    private static String escape(String value) {
        // & must be replaced first, or the & of an inserted &lt; would become &amp;lt;. Example:
        // a&b<c becomes a&amp;b&lt;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
