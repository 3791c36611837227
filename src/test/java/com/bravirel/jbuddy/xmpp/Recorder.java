/*
 * Acts as the gateway for test clients: every admin message, incoming message and buddy update is
 * appended to a list under the object's monitor, and each append wakes waiting threads. Test
 * threads call await, or its buddy and message forms, to block up to ten seconds until a matching
 * event arrives, then remove it. Each match is taken once, so a later await needs a later event.
 * startServer runs the server's start script once per test class, and online builds and connects a
 * client with the shared test password.
 */
package com.bravirel.jbuddy.xmpp;

import com.bravirel.jbuddy.Buddy;
import com.bravirel.jbuddy.IBuddy;
import com.bravirel.jbuddy.IClient;
import com.bravirel.jbuddy.IGateway;
import com.bravirel.jbuddy.IMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A gateway that keeps what it hears, and the project's Prosody for the tests that need it. */
class Recorder implements IGateway {
    /**
     * Guarded by this Recorder's monitor: the gateway callbacks append and await scans and
     * removes, all inside synchronized methods.
     */
    final List events = new ArrayList();

    static void startServer() throws Exception {
        // Blocks until the start script exits, and a non-zero exit code aborts the test class.
        Process p = new ProcessBuilder("bash", "prosody/prosody.sh", "start").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("prosody did not start");
    }

    static XmppBuddyClient online(Recorder g, String jid) throws Exception {
        XmppBuddyClient c = new XmppBuddyClient(g, jid, "secret");
        c.connect("127.0.0.1", 5222);
        return c;
    }

    public synchronized void adminMessage(IClient c, IMessage m) { events.add(m); notifyAll(); }
    public synchronized void incomingBuddy(IClient c, IBuddy b) {
        // Copies the buddy's fields at the moment of the event, so later changes to the passed
        // object do not alter what was recorded; the casts assume the client passes a Buddy.
        Buddy copy = new Buddy(b.getName(), b.getGroup());
        copy.setResource(((Buddy) b).getResource());
        copy.setStatus(((Buddy) b).getStatus());
        copy.setCustomAwayMessage(((Buddy) b).getCustomAwayMessage());
        events.add(copy);
        notifyAll();
    }
    public synchronized void incomingMessage(IClient c, IMessage m) { events.add(m); notifyAll(); }

    /** Waits up to ten seconds for an event that matches, and takes it. */
    synchronized Object await(Predicate match) throws InterruptedException {
        // A fixed deadline means a wakeup that brings no match only waits out the remaining time,
        // not another full ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Scans in arrival order and removes the first match, so of two equal events the older
            // is taken.
            for (int i = 0; i < events.size(); i++) {
                if (match.test(events.get(i))) return events.remove(i);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            // wait releases the monitor so gateway callbacks can append, and the loop rescans
            // after every wakeup, including spurious ones.
            wait(left);
        }
    }

    Buddy awaitBuddy(String name, String resource, int status) throws InterruptedException {
        // All three must match, so an entry for another resource or status is left in the list for
        // a later await.
        return (Buddy) await(o -> o instanceof Buddy && ((Buddy) o).getName().equals(name)
            && ((Buddy) o).getResource().equals(resource) && ((Buddy) o).getStatus() == status);
    }

    IMessage awaitMessage(int type, String from) throws InterruptedException {
        return (IMessage) await(o -> o instanceof IMessage && ((IMessage) o).getType() == type
            && from.equals(((IMessage) o).getFrom()));
    }
}
