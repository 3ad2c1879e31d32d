/*
 * Checks which permission aliases PermissionPolicy asks for, given two API levels and a flag for
 * background location. The cases show that the lower of the two levels picks the rule. From S on,
 * only "bluetooth" is asked. From Q, "location" is asked, plus "backgroundLocation" when the flag
 * is set. Below Q, "coarseLocation" is asked.
 */
package io.github.belbelio.bluetoothclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class PermissionPolicyTest {
    private static final PermissionPolicy POLICY = PermissionPolicy.INSTANCE;
    /**
     * Android API levels for P, Q, R and S: 28, 29, 30 and 31.
     */
    private static final int P = 28;
    private static final int Q = 29;
    private static final int R = 30;
    private static final int S = 31;

    @Test
    public void fromSOnBluetoothAloneIsAsked() {
        assertEquals(List.of("bluetooth"), POLICY.requiredAliases(S, S, true));
        // 35 and 34 are both at or above S, so no location alias applies.
        assertNull(POLICY.locationAlias(35, 34));
        assertTrue(POLICY.bluetoothIsRuntime(S, S));
    }

    @Test
    public void fromQFineLocationIsAskedWithBackgroundOnRequest() {
        assertEquals(List.of("location"), POLICY.requiredAliases(Q, R, false));
        // With the flag set and both levels below S, background location is added to fine
        // location.
        assertEquals(List.of("location", "backgroundLocation"), POLICY.requiredAliases(R, Q, true));
        assertEquals("location", POLICY.locationAlias(Q, Q));
        assertFalse(POLICY.bluetoothIsRuntime(R, R));
    }

    @Test
    public void belowQCoarseLocationIsAsked() {
        // Below Q the flag adds nothing; only coarse location is asked.
        assertEquals(List.of("coarseLocation"), POLICY.requiredAliases(P, P, true));
        assertEquals("coarseLocation", POLICY.locationAlias(P, S));
    }

    @Test
    public void anOlderTargetOnANewerDeviceTakesTheOlderRule() {
        assertEquals(List.of("location"), POLICY.requiredAliases(S, R, false));
        assertEquals("location", POLICY.locationAlias(35, Q));
        // R is below S, so Bluetooth is not a runtime permission even on level 35.
        assertFalse(POLICY.bluetoothIsRuntime(35, R));
        assertEquals(List.of("coarseLocation"), POLICY.requiredAliases(S, P, false));
    }
}
