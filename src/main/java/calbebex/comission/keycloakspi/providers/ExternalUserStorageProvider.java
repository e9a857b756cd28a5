package calbebex.comission.keycloakspi.providers;

import javax.ws.rs.WebApplicationException;

import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.UserLookupProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calbebex.comission.keycloakspi.clients.SecuritySvcClient;
import calbebex.comission.keycloakspi.dtos.AutenticarUsuarioDealerResponseDTO;
import calbebex.comission.keycloakspi.dtos.ObterUsuarioResponseDTO;
import calbebex.comission.keycloakspi.exception.CustomError;
import calbebex.comission.keycloakspi.exception.ExceptionHandler;
import calbebex.comission.keycloakspi.mappers.DealerUserMapper;
import calbebex.comission.keycloakspi.models.DealerUser;

/**
 * Local storage keeps the user copies. Username lookups and password checks go to the security
 * service.
 */
public class ExternalUserStorageProvider implements UserStorageProvider,  UserLookupProvider, CredentialInputValidator {
	private static final Logger log = LoggerFactory.getLogger(ExternalUserStorageProvider.class);
	private final KeycloakSession session;
	private final SecuritySvcClient securitySvcClient;
	private final DealerUserMapper dealerUserMapper;
	
	/**
     * <b>getUserById</b><br>
     * This method is used to get a user by its id.<br>
     * It looks up the user with the provided id in the local storage.
	 * @param id - User ID
     * @param realmModel - Realm Model
     * @return UserModel
	 */
	@Override
	public UserModel getUserById(String id, RealmModel realmModel) {
		// Any failure, even from local storage, is rethrown as a WebApplicationException carrying
		// the handler's response.
		try{
			log.info("Calling getUserById for id: {}", id);
			return session.userLocalStorage().getUserById(id, realmModel);
		}
		catch(Exception e){
			log.error("Failed to find user by id: {}", id);
			throw new WebApplicationException(ExceptionHandler.handleException(e));
		}
	}
	
	/**
     * <b>getUserByEmail</b><br>
     * This method is used to get a user by its email.<br>
     * It looks up the user with the provided email in the local storage.
	 * @param email - User Email
     * @param realmModel - Realm Model
     * @return UserModel
	 */
	@Override
	public UserModel getUserByEmail(String email, RealmModel realmModel) {
		try {
			log.info("Calling getUserByEmail for email: {}", email);
			return session.userLocalStorage().getUserByEmail(realmModel, email);
		} catch (Exception e) {
			log.error("Failed to find user by email: {}", email);
			throw new WebApplicationException(ExceptionHandler.handleException(e));
		}
	}
	
	/**
     * <b>getUserByUsername</b><br>
     * This method is used to get a user by its username.<br>
     * It first calls the security module to find the user with the provided username.<br>
     * If the security module finds the user and no local user exists yet, it creates the user in the local storage.<br>
     * After that, it updates the local user's properties with the data from the security module.
     * @param username - Username
     * @param realmModel - Realm Model
     * @return UserModel
	 */
	public UserModel getUserByUsername(String username, RealmModel realmModel) {

		try{
			log.info("Calling getUserByUsername for username: {}", username);
			// It calls the security module and gets its user.
			ObterUsuarioResponseDTO.Usuario user = securitySvcClient.obterUsuario(username);
			log.info("Usuario: {}", user);

			// It returns null in case that the user was not found on the security module
			if (user == null) {
				log.info("Username: {} not found", username);
				return null;
			}

			// If the user was found by the security module, then it maps the User from the Security Module to a DealerUser instance.
			DealerUser dealerUser = dealerUserMapper.fromObterUsuario(user, realmModel);
			log.info("DealerUser: {}", dealerUser);
			// It tries to find a local user on the system.
			UserModel localUser = session.userLocalStorage().getUserByUsername(realmModel, dealerUser.getUsername());
			log.info("Local user: {}", localUser);

			// If the user is not found, then, it'll creates a new user on the system
			if (localUser == null) {
				log.info("Local user not found, creating local user for username: {}", dealerUser.getUsername());
				// Only the username is set here; every other field is filled by
				// updateLocalUserModel.
				localUser = session.userLocalStorage().addUser(realmModel, dealerUser.getUsername());
				log.info("Local user succesfully created for username: {}", dealerUser.getUsername());
			}

			// It'll update the local user.
			session.userCache().clear();
			localUser = dealerUserMapper.updateLocalUserModel(localUser, dealerUser, realmModel);

			log.info("Local user succesfully updated for username: {}", dealerUser.getUsername());

			session.userCache().clear();
			return localUser;
		}
		catch(Exception e){
			log.error("An error occurred while getting user by username: {}", username);
			throw new WebApplicationException(ExceptionHandler.handleException(e));
		}
	}

	/**
     * <b>isConfiguredFor</b><br>
     * This method check if the credential type is supported.<br>
     * @param realmModel - Realm Model
     * @param userModel - User Model
     * @param credentialType - Credential Type
	 * @return boolean
	 */
	@Override
	public boolean isConfiguredFor(RealmModel realmModel, UserModel userModel, String credentialType) {
		// Every user counts as configured for passwords, because the check is made by the security
		// service, not against stored credentials.
		return supportsCredentialType(credentialType);
	}

	/**
     * <b>supportsCredentialType</b><br>
     * This method check if the credential type is supported.<br>
     * @param credentialType - Credential Type
	 * @return boolean
	 */
	@Override
	public boolean supportsCredentialType(String credentialType) {
		// Only "password" is supported. A null credentialType throws NullPointerException.
		return credentialType.equals("password");
	}
	
	/**
     * <b>isValid</b><br>
     * This method is used to validate the password of an user with the security module.<br>
     * After a successful response from the security module, it will update the local user's data and group membership on the system.
     * @param realmModel - Realm Model
     * @param userModel - User Model
     * @param credentialInput - Credential Input
     * @return boolean
	 */
	@Override
	public boolean isValid(RealmModel realmModel, UserModel userModel, CredentialInput credentialInput) {
		try{
			log.info("Calling isValid for username: {}", userModel.getUsername());
			// It'll call the security svc api to authenticate the user.
			AutenticarUsuarioDealerResponseDTO.Authentication authentication = securitySvcClient.autenticarUsuarioDealer(userModel.getUsername(), credentialInput.getChallengeResponse());
			log.info("Authentication: {}", authentication);

			// Failures throw instead of returning false, so the caller receives the
			// CustomException's status through the catch rather than a plain invalid result.
			if(authentication == null)
			{
				log.error("Failed to authenticate user: {}", userModel.getUsername());
				throw CustomError.FAILED_TO_AUTHENTICATE_USER.toCustomException();
			}

			// The status is compared with "AutenticacaoOk" ignoring case. A null status throws and
			// ends as a 500.
			boolean isAuthenticated = authentication.getAuthenticationStatus().equalsIgnoreCase("AutenticacaoOk");

			log.info("Is authenticated: {}", isAuthenticated);

			if(!isAuthenticated)
			{
				log.error("Authentication failed for username {}: {}", userModel.getUsername(), authentication.getAuthenticationStatusTexto());
				throw CustomError.FAILED_TO_AUTHENTICATE_USER.toCustomException(authentication.getAuthenticationStatusTexto());
			}

			log.info("Password matched for username {}", userModel.getUsername());

			// If the user was successfully authenticated, then it'll parse response to DealerUser instance.
			DealerUser dealerUser = dealerUserMapper.fromAutenticarUsuarioDealer(authentication, realmModel);

			// If the user does not have any role, it throws an exception.
			if(dealerUser.getRole() == null)
			{
				log.error("Role not found for user: {}", dealerUser.getUsername());
				throw CustomError.FAILED_TO_GET_USER_PERMISSIONS.toCustomException(); // Permissoes nao encontradas.
			}

			// It tries to find a local user with the provided username
			UserModel localUserModel = session.userLocalStorage().getUserByUsername(realmModel, userModel.getUsername());
			log.info("Local user: {}", localUserModel);
			// If the user was found, then it start the update process.
			if(localUserModel != null) {
				log.info("Local user found, starting update process...");
				dealerUserMapper.updateLocalUserModel(localUserModel, dealerUser, realmModel);
				// Cleared so later reads see the new attributes and role group.
				session.userCache().clear();
				log.info("Local user successfully updated for user: {}", dealerUser.getUsername());
			}

			// If all goes well, it returns true.
			return true;
		}
		catch(Exception e){
			// CustomExceptions are wrapped too, and ExceptionHandler keeps their status.
			log.error("An error occurred while validating credentials for user: {}", userModel.getUsername());
			throw new WebApplicationException(ExceptionHandler.handleException(e));
		}
	}
	
	@Override
	public void close() {
		// No resources are held, so there is nothing to release.
		log.info("Closing FederationDB Provider");
	}
	
	public ExternalUserStorageProvider(final KeycloakSession session, final SecuritySvcClient securitySvcClient, final DealerUserMapper dealerUserMapper) {
		this.session = session;
		this.securitySvcClient = securitySvcClient;
		this.dealerUserMapper = dealerUserMapper;
	}
}
