/*
 * Checks lookup by name in ServiceFactory. A registered interface name yields a
 * CustomOrgTeamServiceImpl and the same instance on every call, while a class that is not
 * registered fails with a RuntimeException whose message starts with the simple class name.
 */
package kd.hr.haos.business.service;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.haos.business.domain.service.impl.orgteam.CustomOrgTeamServiceImpl;

class ServiceFactoryTest {

    @Test
    void registeredNameGivesOneSharedInstance() {
        Object service = ServiceFactory.getService("ICustomOrgTeamService");
        assertInstanceOf(CustomOrgTeamServiceImpl.class, service);
        assertSame(service, ServiceFactory.getService("ICustomOrgTeamService"));
    }

    @Test
    void unknownNameFails() {
        RuntimeException error = assertThrows(RuntimeException.class, () -> ServiceFactory.getService(String.class));
        assertTrue(error.getMessage().startsWith("String"));
    }
}
