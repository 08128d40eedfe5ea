/*
 * Checks how SessionHelper's id filters respond to a scoped switch, a global switch and test-only
 * overrides. The session is read from a user ticket put straight into SystemContext on the test
 * thread, with no request involved.
 */
package com.calvatro.project.support.session;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.user.client.model.dto.UserInfo;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Switching the session's data filters off and on, on a thread signed in as ut-alice (OSS platform,
 * merchants 11 and 12, store 111).
 */
class SessionHelperTest {

    /**
     * This runs after every test, even a failing one, so overrides and flags set in one test start
     * out unset in the next.
     */
    @AfterEach
    void clean() {
        SessionHelper.clearSessionCopy();
    }

    @Test
    void scopesSettersAndResets() throws Exception {
        SystemContext.put(SystemContext.USER_TICKET, "ut-alice");
        assertThat(SessionHelper.getMerchantIds()).containsExactly(11L, 12L);

        // Closing the scope is expected to bring merchant ids back to 11 and 12, and the store
        // filter stays on throughout.
        try (AutoEnabledFilter scope = SessionHelper.filterAuto().disableFilterMerchantIds()) {
            assertThat(SessionHelper.getMerchantIds()).isNull();
            assertThat(SessionHelper.getStoreIds()).containsExactly(111L);
        }
        assertThat(SessionHelper.getMerchantIds()).containsExactly(11L, 12L);

        // Unlike the scope above, disableFilters stays in force until enableFilters is called, so
        // the two calls must come in pairs.
        SessionHelper.disableFilters();
        assertThat(SessionHelper.getStoreIds()).isNull();
        SessionHelper.enableFilters();
        assertThat(SessionHelper.getStoreIds()).containsExactly(111L);

        UserInfo tester = new UserInfo();
        tester.username = "tester";
        // The TestSessionHelper overrides take the place of alice's name and merchants until
        // reset, which is expected to restore both from the ticket.
        TestSessionHelper.setUserInfo(tester);
        TestSessionHelper.setFilterMerchantIds(Arrays.asList(7L));
        assertThat(SessionHelper.getUsername()).isEqualTo("tester");
        assertThat(SessionHelper.getMerchantIds()).containsExactly(7L);
        TestSessionHelper.reset();
        assertThat(SessionHelper.getUsername()).isEqualTo("alice");
        assertThat(SessionHelper.getMerchantIds()).containsExactly(11L, 12L);
    }

    @Test
    void nullValueFlagsEndWithTheSession() {
        SessionHelper.setFilterMerchantWithNullValue(true);
        SessionHelper.setFilterStoreWithNullValue(true);
        // After the clear, both flags are expected to read back as null, not false.
        SessionHelper.clearSessionCopy();
        assertThat(SessionHelper.getFilterStoreWithNullValue()).isNull();
        assertThat(SessionHelper.getFilterMerchantWithNullValue()).isNull();
    }
}
