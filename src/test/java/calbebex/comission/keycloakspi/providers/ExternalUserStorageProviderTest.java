/*
 * Tests the provider built by the real factory against an in-process HTTP server that replays
 * canned SOAP bodies, with Keycloak's session, local storage, realm and user mocked by Mockito.
 * Each test stores the reply body per operation in replies and the HTTP status in status before
 * calling the provider. setUp resets the status but not the replies, so each test writes the
 * replies it relies on. The tests cover importing on first lookup, group sync after login, error
 * responses, local id and email lookups, and credential types.
 */
package calbebex.comission.keycloakspi.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.models.cache.UserCache;

import com.sun.net.httpserver.HttpServer;

import calbebex.comission.keycloakspi.exception.ErrorMessage;

/**
 * The provider as Keycloak gets it from the factory; the host is mocked and the security service
 * answers on SECURITY_SVC_URL (set by the build) from this test.
 */
class ExternalUserStorageProviderTest {
	/**
	 * Keys are operation names. A missing key concatenates as the text null inside the Body.
	 */
	private static final Map<String, String> replies = new HashMap<>();
	/**
	 * This is static because the server's handler is static and shared by all tests; a test sets
	 * it to 500 to make the service fail.
	 */
	private static int status;
	private static HttpServer server;

	/**
	 * JUnit builds a new instance per test method, so every test gets fresh mocks and no verify
	 * counts leak between tests.
	 */
	private final KeycloakSession session = mock(KeycloakSession.class);
	private final UserProvider localStorage = mock(UserProvider.class);
	private final RealmModel realm = mock(RealmModel.class);
	private final UserModel user = mock(UserModel.class);
	private ExternalUserStorageProvider provider;

	@BeforeAll
	static void startSecurityService() throws Exception {
		// Only the port is taken from the URL and the server binds to loopback, so the URL's host
		// must reach 127.0.0.1. Backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(System.getenv("SECURITY_SVC_URL")).getPort()), 0);
		server.createContext("/", exchange -> {
			// This strips the quotes the client puts around the action, so "ObterUsuario" becomes
			// the key ObterUsuario.
			String operation = exchange.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
			byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + replies.get(operation)
				+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			// The body length is sent as a fixed length, so a 500 reply still carries the
			// envelope.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	static void stopSecurityService() {
		server.stop(0);
	}

	@BeforeEach
	void setUp() {
		// The status is reset here because refusedLoginsBecomeErrorResponses leaves it at 500.
		status = 200;
		ComponentModel model = new ComponentModel();
		// The first test expects this id in setFederationLink.
		model.setId("federation-1");
		// These answers are in place before create, since the factory hands this session to the
		// provider and the mapper.
		when(session.userLocalStorage()).thenReturn(localStorage);
		when(session.userCache()).thenReturn(mock(UserCache.class));
		// The mocked user's login is the CpfCnpj that every canned reply uses.
		when(user.getUsername()).thenReturn("12345678901");
		provider = new ExternalUserStorageProviderFactory().create(session, model);
	}

	@Test
	void firstLookupImportsTheUserThatTheServiceKnows() {
		// The verifications below expect these mappings: Regional ID to filial, Regional Nome to
		// nomeFilial, Concessionaria ID to codDealer, Concessionaria Nome to montadora, and
		// CodigoMontadora to codMontadora.
		replies.put("ObterUsuario", "<ObterUsuarioResponse><ObterUsuarioResult><Usuario><CpfCnpj>12345678901</CpfCnpj>"
			+ "<NomeCompleto>Maria</NomeCompleto><Email>maria@example.com</Email><Regionais><Regional><ID>F10</ID><Nome>Sul</Nome>"
			+ "<Concessionarias><Concessionaria><ID>D001</ID><Nome>Centro</Nome><CodigoMontadora>M01</CodigoMontadora>"
			+ "</Concessionaria></Concessionarias></Regional></Regionais></Usuario></ObterUsuarioResult></ObterUsuarioResponse>");
		// addUser is stubbed only for this login, so the import returns the mock user.
		when(localStorage.addUser(realm, "12345678901")).thenReturn(user);

		assertSame(user, provider.getUserByUsername(realm, "12345678901"));
		verify(user).setFederationLink("federation-1");
		verify(user).setEmail("maria@example.com");
		verify(user).setFirstName("Maria");
		verify(user).setSingleAttribute("codDealer", "D001");
		verify(user).setSingleAttribute("filial", "F10");
		verify(user).setSingleAttribute("nomeFilial", "Sul");
		verify(user).setSingleAttribute("montadora", "Centro");
		verify(user).setSingleAttribute("codMontadora", "M01");

		// An empty result means the service has no such user, and nothing may be added locally.
		replies.put("ObterUsuario", "<ObterUsuarioResponse><ObterUsuarioResult/></ObterUsuarioResponse>");
		assertNull(provider.getUserByUsername(realm, "00000000000"));
		verify(localStorage, never()).addUser(realm, "00000000000");
	}

	@Test
	void rightPasswordUpdatesTheUserAndMovesItToTheFirstRolesGroup() {
		// The permissions come in the order PORTAL-ACESSO, GOP, LOP. The realm lists LOP before
		// GOP, yet GOP is joined, so the service's order picks the group.
		authentication("AutenticacaoOk", "", "PORTAL-ACESSO", "TPO-STA-GES-GOP", "TPO-STA-GES-LOP");
		GroupModel old = group("TPO-STA-GES-REL"), gop = group("TPO-STA-GES-GOP"), lop = group("TPO-STA-GES-LOP");
		// thenAnswer builds a new Stream per call because a Stream can be consumed only once.
		when(realm.getTopLevelGroupsStream()).thenAnswer(invocation -> Stream.of(old, lop, gop));
		when(user.getGroupsStream()).thenAnswer(invocation -> Stream.of(old));
		when(localStorage.getUserByUsername(realm, "12345678901")).thenReturn(user);

		assertTrue(provider.isValid(realm, user, UserCredentialModel.password("senha123")));
		// Cargo comes from the reply that authentication builds, which is always Gerente.
		verify(user).setSingleAttribute("cargo", "Gerente");
		verify(user).leaveGroup(old);
		verify(user).joinGroup(gop);
		verify(user, never()).joinGroup(lop);
	}

	@Test
	void refusedLoginsBecomeErrorResponses() {
		// A refused password gives 401 with the service's text as customMessage and no message.
		authentication("SenhaInvalida", "Senha invalida");
		assertRefused(Response.Status.UNAUTHORIZED, "Senha invalida", null);

		// PORTAL-ACESSO alone, like an empty list, gives no role group, so the error is 403 with
		// the permissions error's default text.
		authentication("AutenticacaoOk", "", "PORTAL-ACESSO");
		assertRefused(Response.Status.FORBIDDEN, "Permissoes nao encontradas", null);
		authentication("AutenticacaoOk", "");
		assertRefused(Response.Status.FORBIDDEN, "Permissoes nao encontradas", null);

		// A non-200 reply makes the client throw IOException, which becomes a generic 500 with no
		// customMessage.
		status = 500;
		assertRefused(Response.Status.INTERNAL_SERVER_ERROR, null, "An unexpected error occurred");
		// This verify covers all four refused logins above, since the mocks live for the whole
		// test.
		verify(localStorage, never()).getUserByUsername(any(RealmModel.class), any(String.class));
	}

	@Test
	void idAndEmailLookupsAnswerFromLocalStorage() {
		// UserProvider takes the id before the realm but the realm before the email.
		when(localStorage.getUserById("id-1", realm)).thenReturn(user);
		when(localStorage.getUserByEmail(realm, "maria@example.com")).thenReturn(user);
		assertSame(user, provider.getUserById(realm, "id-1"));
		assertSame(user, provider.getUserByEmail(realm, "maria@example.com"));

		// A storage failure must surface as a WebApplicationException with status 500, not as the
		// raw exception.
		when(localStorage.getUserById("id-2", realm)).thenThrow(new IllegalStateException("database down"));
		WebApplicationException e = assertThrows(WebApplicationException.class, () -> provider.getUserById(realm, "id-2"));
		assertEquals(500, e.getResponse().getStatus());
	}

	@Test
	void onlyPasswordsAreSupportedAndConfigured() {
		assertTrue(provider.supportsCredentialType("password"));
		assertTrue(provider.isConfiguredFor(realm, user, "password"));
		assertFalse(provider.supportsCredentialType("otp"));
		assertFalse(provider.isConfiguredFor(realm, user, "otp"));
	}

	/**
	 * The reply always carries CpfCnpj 12345678901 and Cargo Gerente; each permission becomes an
	 * a:string element in the serialization arrays namespace.
	 */
	private static void authentication(String authenticationStatus, String texto, String... permissoes) {
		StringBuilder reply = new StringBuilder("<AutenticarUsuarioDealerResponse><AutenticarUsuarioDealerResult><Authentication>"
			+ "<AuthenticationStatus>" + authenticationStatus + "</AuthenticationStatus><AuthenticationStatusTexto>" + texto
			+ "</AuthenticationStatusTexto><CpfCnpj>12345678901</CpfCnpj><Cargo>Gerente</Cargo>"
			+ "<Permissoes xmlns:a=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
		for (String permissao : permissoes) {
			reply.append("<a:string>").append(permissao).append("</a:string>");
		}
		replies.put("AutenticarUsuarioDealer", reply + "</Permissoes></Authentication></AutenticarUsuarioDealerResult></AutenticarUsuarioDealerResponse>");
	}

	/**
	 * Only the name is stubbed, and verify matches these mocks by identity.
	 */
	private static GroupModel group(String name) {
		GroupModel group = mock(GroupModel.class);
		when(group.getName()).thenReturn(name);
		return group;
	}

	/**
	 * The error body must agree with the response. For example, 401 needs code 401 and status
	 * Unauthorized, besides both messages.
	 */
	private void assertRefused(Response.Status expected, String customMessage, String message) {
		WebApplicationException e = assertThrows(WebApplicationException.class,
			() -> provider.isValid(realm, user, UserCredentialModel.password("senha")));
		ErrorMessage body = (ErrorMessage) e.getResponse().getEntity();
		assertEquals(expected.getStatusCode(), e.getResponse().getStatus());
		assertEquals(expected.getStatusCode(), body.getCode());
		assertEquals(expected.getReasonPhrase(), body.getStatus());
		assertEquals(customMessage, body.getCustomMessage());
		assertEquals(message, body.getMessage());
	}
}
