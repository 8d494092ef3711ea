package it.cybenex.app.and.helper;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.cybenex.app.and.JobTest;
import it.cybenex.app.and.db.AccessesStore;
import it.cybenex.app.and.db.ControlUserStore;
import it.cybenex.app.and.model.AccessLog;
import it.cybenex.app.and.model.ControlAction;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.network.NetworkControllerTest;

import org.junit.Test;

public class AccessLoggerTest extends JobTest {

    @Test
    public void accessesAreUploadedAndKeptOnError() throws Exception {
        // Signed in to Firebase, but not yet known to the cloud, which refuses the upload.
        NetworkControllerTest.signIn("+393331112222");
        ControlUserStore.init(app);
        AccessLogger.initialize(app);
        AccessesStore.get().clear();
        AccessLogger logger = AccessLogger.getInstance();
        logger.sending.set(false); // an earlier test's upload may have ended with its looper
        logger.logAccess(new ControlAction(1, null, 42, "Main gate", 0), AccessLog.AccessState.Granted);
        send(logger);
        assertEquals(1, AccessesStore.get().getAll().size());
        assertEquals(0, hosts.cloud.state().getAsJsonArray("accesses").size());

        ControlUser user = NetworkControllerTest.register("+393331112222", "Anna");
        ControlUserStore.get().setUser(user);
        send(logger);
        assertEquals(0, AccessesStore.get().getAll().size());
        JsonArray accesses = hosts.cloud.state().getAsJsonArray("accesses");
        assertEquals(1, accesses.size());
        JsonObject access = accesses.get(0).getAsJsonObject();
        assertEquals(42, access.get("deviceSerial").getAsInt());
        assertEquals("Main gate", access.get("accessName").getAsString());
        assertEquals("Granted", access.get("state").getAsString());
        assertEquals(user.getUid(), access.get("userUid").getAsString());
    }

    private void send(AccessLogger logger) {
        logger.sendAccessesAsync();
        for (int i = 0; i < 250 && logger.sending.get(); i++) {
            settle(20);
        }
    }
}
