/*
 * Checks that DealerRole.fromValue matches the hyphenated role string case-sensitively: a
 * lower-case spelling gives null rather than an exception.
 */
package calbebex.comission.keycloakspi.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DealerRoleTest {
	@Test
	void fromValueMatchesTheExactRoleStringOnly() {
		assertEquals(DealerRole.TPO_STA_GES_LOF, DealerRole.fromValue("TPO-STA-GES-LOF"));
		assertNull(DealerRole.fromValue("tpo-sta-ges-lof"));
	}
}
