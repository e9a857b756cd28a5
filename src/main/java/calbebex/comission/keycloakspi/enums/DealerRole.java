/*
 * Maps the five dealer role codes to enum constants, so a permission string from outside becomes a
 * role through fromValue, and a role turns back into its code through getValue.
 */
package calbebex.comission.keycloakspi.enums;

import java.util.List;

public enum DealerRole {
    TPO_STA_GES_LOP("TPO-STA-GES-LOP"),
    TPO_STA_GES_LOF("TPO-STA-GES-LOF"),
    TPO_STA_GES_GOP("TPO-STA-GES-GOP"),
    TPO_STA_GES_GOF("TPO-STA-GES-GOF"),
    TPO_STA_GES_REL("TPO-STA-GES-REL");

    private final String value;

    public static List<String> getValues() {
        return List.of(TPO_STA_GES_LOP.value, TPO_STA_GES_LOF.value, TPO_STA_GES_GOP.value, TPO_STA_GES_GOF.value, TPO_STA_GES_REL.value);
    }

    public static DealerRole fromValue(String value) {
        for (DealerRole role : DealerRole.values()) {
            if (role.value.equals(value)) {
                return role;
            }
        }

        // Unknown strings, null, or strings that differ only in letter case give null rather than
        // an exception.
        return null;
    }

    public String getValue() {
        return this.value;
    }

    DealerRole(final String value) {
        this.value = value;
    }
}
