/*
 * Runs each HTTP session on a new daemon thread named with a running count.
 */
package app.activation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RequestRunner {
    public long requestCount;
    public final List<SocketSessionRunnable> activeSessions = Collections.synchronizedList(new ArrayList<>());

    public final void execute(SocketSessionRunnable session) {
        requestCount++;
        Thread thread = new Thread(session);
        thread.setDaemon(true);
        thread.setName("NanoHttpd Request Processor (#" + requestCount + ")");
        // Registered before start, so the session's own removal in its finally block cannot happen
        // first.
        activeSessions.add(session);
        thread.start();
    }
}
