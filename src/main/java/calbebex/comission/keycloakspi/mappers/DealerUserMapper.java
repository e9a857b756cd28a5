/*
 * Builds DealerUser objects from two security-service responses, a user lookup and a dealer
 * authentication, and copies a DealerUser onto a local Keycloak user. The mapper holds the session
 * and the federation component and hands both to each DealerUser it creates, and
 * updateLocalUserModel uses the component id as the federation link. Both builders set the last
 * name to empty, mark the email as verified and the user as enabled, and stamp the creation time.
 */
package calbebex.comission.keycloakspi.mappers;

import java.util.Collections;
import java.util.Optional;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calbebex.comission.keycloakspi.dtos.AutenticarUsuarioDealerResponseDTO;
import calbebex.comission.keycloakspi.dtos.ObterUsuarioResponseDTO;
import calbebex.comission.keycloakspi.enums.DealerRole;
import calbebex.comission.keycloakspi.models.DealerUser;

public class DealerUserMapper {
    private static final Logger log = LoggerFactory.getLogger(DealerUserMapper.class);
    private final KeycloakSession session;
    private final ComponentModel componentModel;

    public DealerUserMapper(KeycloakSession session, ComponentModel componentModel) {
        this.session = session;
        this.componentModel = componentModel;
    }

    /**
     * Reads dealer and branch data only from the first regional and its first dealership. An empty
     * regional or dealership collection makes iterator().next() throw NoSuchElementException, and
     * no role is set here.
     */
    public DealerUser fromObterUsuario(ObterUsuarioResponseDTO.Usuario user, RealmModel realmModel){
        DealerUser dealerUser = new DealerUser(session, realmModel, componentModel);
        dealerUser.setUsername(user.getCpfCnpj());
        dealerUser.setEmail(user.getEmail());
        dealerUser.setFirstName(user.getNomeCompleto());
        dealerUser.setLastName("");
        dealerUser.setCodDealer(user.getRegionais().iterator().next().getRegional().getConcessionarias().iterator().next().getConcessionaria().getId());
        dealerUser.setFilial(user.getRegionais().iterator().next().getRegional().getId());
        dealerUser.setNomeFilial(user.getRegionais().iterator().next().getRegional().getNome());
        dealerUser.setMontadora(user.getRegionais().iterator().next().getRegional().getConcessionarias().iterator().next().getConcessionaria().getNome());
        dealerUser.setCodMontadora(user.getRegionais().iterator().next().getRegional().getConcessionarias().iterator().next().getConcessionaria().getCodigoMontadora());
        dealerUser.setEmailVerified(true);
        dealerUser.setEnabled(true);
        dealerUser.setCreatedTimestamp(System.currentTimeMillis());

        return dealerUser;
    }

    /**
     * Unlike fromObterUsuario, this takes the dealer fields straight from the authentication
     * record and also picks a role from its permission list.
     */
    public DealerUser fromAutenticarUsuarioDealer(AutenticarUsuarioDealerResponseDTO.Authentication authentication, RealmModel realmModel){
        DealerUser dealerUser = new DealerUser(session, realmModel, componentModel);
        dealerUser.setUsername(authentication.getCpfCnpj());
        dealerUser.setEmail(authentication.getEmail());
        dealerUser.setFirstName(authentication.getNomeCompleto());
        dealerUser.setLastName("");
        log.info("Permissoes: {}", authentication.getPermissoes());

        // The first permission that matches a known dealer role becomes the user's role. A missing
        // Permissoes element or list gives no permissions, so the role stays null.
        for(String role : Optional.ofNullable(authentication.getPermissoes())
            .map(AutenticarUsuarioDealerResponseDTO.Permissoes::getListaPermissoes)
            .orElse(Collections.emptyList())) {
            // For example, the list ["ADMIN", "TPO-STA-GES-GOF", "TPO-STA-GES-REL"] gives
            // TPO_STA_GES_GOF. The first entry has no match, and the second matches and ends the
            // loop.
            DealerRole dealerRole = DealerRole.fromValue(role);

            if(dealerRole != null) {
                log.info("Setting role: {}", dealerRole);
                dealerUser.setRole(dealerRole);
                break;
            }
        }

        // montadora receives the dealer name and codMontadora the montadora code, the same pairing
        // fromObterUsuario uses with the dealership's name and code.
        dealerUser.setCodDealer(authentication.getDealer());
        dealerUser.setCargo(authentication.getCargo());
        dealerUser.setFilial(authentication.getFilial());
        dealerUser.setNomeFilial(authentication.getNomeFilial());
        dealerUser.setMontadora(authentication.getNomeDealer());
        dealerUser.setCodMontadora(authentication.getMontadora());
        dealerUser.setEmailVerified(true);
        dealerUser.setEnabled(true);
        dealerUser.setCreatedTimestamp(System.currentTimeMillis());

        return dealerUser;
    }

    /**
     * Overwrites the local user with the external data and links it to this federation component.
     * The created timestamp is set only when the local user has none.
     */
    public UserModel updateLocalUserModel(UserModel localUser, DealerUser dealerUser, RealmModel realmModel){
        log.info("Updating local user model for username: {}", dealerUser.getUsername());
        localUser.setFederationLink(componentModel.getId());
        localUser.setUsername(dealerUser.getUsername());
        localUser.setEmail(dealerUser.getEmail());
        localUser.setFirstName(dealerUser.getFirstName());
        localUser.setLastName(dealerUser.getLastName());
        // Each dealer field is stored as a single-valued user attribute and replaces any earlier
        // value under the same key.
        localUser.setSingleAttribute("codDealer", dealerUser.getCodDealer());
        localUser.setSingleAttribute("cargo", dealerUser.getCargo());
        localUser.setSingleAttribute("filial", dealerUser.getFilial());
        localUser.setSingleAttribute("nomeFilial", dealerUser.getNomeFilial());
        localUser.setSingleAttribute("montadora", dealerUser.getMontadora());
        localUser.setSingleAttribute("codMontadora", dealerUser.getCodMontadora());
        localUser.setEmailVerified(true);
        localUser.setEnabled(true);
        if (localUser.getCreatedTimestamp() == null) {
            localUser.setCreatedTimestamp(System.currentTimeMillis());
        }

        // A null role leaves group membership untouched, and fromObterUsuario sets no role.
        String newUserGroupName = Optional.ofNullable(dealerUser.getRole())
            .map(DealerRole::getValue)
            .orElse(null);

        // The user's group follows its role: leave the current group and join the one named after the role.
        if (newUserGroupName != null) {

            // Only the first group the stream yields is left, so a user in several groups keeps
            // the rest. The stream is opened twice, once to test for a group and once to read it.
            if(localUser.getGroupsStream().iterator().hasNext()) {
                GroupModel oldUserGroup = localUser.getGroupsStream().iterator().next();

                if (oldUserGroup != null) {
                    log.info("Leaving old user group: {}", oldUserGroup.getName());
                    localUser.leaveGroup(oldUserGroup);
                }
            }

            // The role code is used as a group path, so role TPO_STA_GES_LOP looks up the group at
            // path TPO-STA-GES-LOP. If no such group exists, the old group has already been left
            // and the user joins no new group.
            GroupModel newUserGroup = KeycloakModelUtils.findGroupByPath(realmModel, newUserGroupName);

            if (newUserGroup != null) {
                log.info("Joining new user group: {}", newUserGroup.getName());
                localUser.joinGroup(newUserGroup);
            }
        }

        // Returns the same instance it was given, now modified.
        return localUser;
    }
}
