/*
 * Holds a user's data as plain mutable fields on top of Keycloak's AbstractUserAdapter, with
 * Lombok generating a getter and setter for each field. Where the base class declares a method of
 * the same name, the generated one overrides it, so reads come from these fields.
 */
package calbebex.comission.keycloakspi.models;

import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.storage.adapter.AbstractUserAdapter;

import calbebex.comission.keycloakspi.enums.DealerRole;
import lombok.Getter;
import lombok.Setter;

/**
 * A user as the security service describes it, before it is copied onto the local user.
 */
@Getter
@Setter
public class DealerUser extends AbstractUserAdapter {
    private String username;
    private String email;
    private String firstName;
    private String lastName;
    private boolean emailVerified;
    private boolean enabled;
    private Long createdTimestamp;
    private DealerRole role;
    private String codDealer;
    private String cargo;
    private String filial;
    private String nomeFilial;
    private String montadora;
    private String codMontadora;

    /**
     * The constructor only passes its arguments through. Every field keeps its default until set,
     * so enabled and emailVerified start false and the rest start null.
     */
    public DealerUser(KeycloakSession session, RealmModel realm, ComponentModel storageProviderModel) {
        super(session, realm, storageProviderModel);
    }
}
