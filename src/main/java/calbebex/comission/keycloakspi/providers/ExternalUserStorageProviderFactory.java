package calbebex.comission.keycloakspi.providers;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.storage.UserStorageProviderFactory;

import calbebex.comission.keycloakspi.clients.SecuritySvcClient;
import calbebex.comission.keycloakspi.mappers.DealerUserMapper;

/**
 * Keycloak creates the provider through this factory. The security service's address comes from
 * the server's SECURITY_SVC_URL environment variable.
 */
public class ExternalUserStorageProviderFactory implements UserStorageProviderFactory<ExternalUserStorageProvider> {
	@Override
	public ExternalUserStorageProvider create(KeycloakSession session, ComponentModel model) {
		return new ExternalUserStorageProvider(session, new SecuritySvcClient(System.getenv("SECURITY_SVC_URL")), new DealerUserMapper(session, model));
	}

	@Override
	public String getId() {
		return "external-user-storage";
	}
}
