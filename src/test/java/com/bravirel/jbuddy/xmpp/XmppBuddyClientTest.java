/*
 * Runs XmppBuddyClient against the local server started once for the class, with alice, bob and
 * carol accounts that share one password. Each test logs in through Recorder.online or an
 * AccountManager and ConnectionManager pair. It then acts and waits on its Recorder for the
 * matching presence or message event, because delivery happens on the client's own threads.
 * Clients left in the alice and bob fields are logged out after every test. Roster changes are
 * checked by logging another resource in after a pause and reading the roster it receives.
 */
package com.bravirel.jbuddy.xmpp;

import static org.junit.Assert.*;

import com.bravirel.core.AccountManager;
import com.bravirel.core.ConnectionManager;
import com.bravirel.jbuddy.Buddy;
import com.bravirel.jbuddy.BuddyUtils;
import com.bravirel.jbuddy.IBuddy;
import com.bravirel.jbuddy.ITextMessage;
import com.bravirel.jbuddy.Message;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** XmppBuddyClient against the project's Prosody (prosody/prosody.sh). */
public class XmppBuddyClientTest {
    /**
     * Separate recorders per account keep one side's events from satisfying the other side's
     * awaits.
     */
    private final Recorder a = new Recorder();
    private final Recorder b = new Recorder();
    private XmppBuddyClient alice;
    private XmppBuddyClient bob;

    @BeforeClass
    public static void server() throws Exception {
        Recorder.startServer();
    }

    @After
    public void offline() {
        // Null checks are needed because several tests never set bob, and one never connects
        // alice.
        if (alice != null) alice.disconnect();
        if (bob != null) bob.disconnect();
    }

    @Test
    public void connectLoadsRosterAndPresence() throws Exception {
        Properties settings = new Properties();
        alice = new XmppBuddyClient(a, new AccountManager("alice@localhost/home", "secret"), new ConnectionManager(settings));
        assertTrue(alice.connect("127.0.0.1", 5222));
        assertTrue(alice.isOnline());
        assertEquals("Bob", alice.getBuddyList().getBuddyInGroup("Buddies", "bob@localhost").getNickName());
        // Bob is offline at first, so his entry has an empty resource and status 0; after he logs
        // in as home it must turn to status 1.
        assertNotNull(a.awaitBuddy("bob@localhost", "", 0));
        bob = Recorder.online(b, "bob@localhost/home");
        assertNotNull(a.awaitBuddy("bob@localhost", "home", 1));
        alice.disconnect();
        assertFalse(alice.isOnline());
        // Alice's logout must reach bob as status 0 with an empty resource.
        assertNotNull(b.awaitBuddy("alice@localhost", "", 0));
    }

    @Test
    public void connectErrors() throws Exception {
        try {
            // A JID without a domain must fail with IOException rather than connect.
            Recorder.online(a, "alice");
            fail("a JID without a domain");
        } catch (IOException expected) {
        }
        XmppBuddyClient wrong = new XmppBuddyClient(a, "alice@localhost/home", "wrong");
        try {
            wrong.connect("127.0.0.1", 5222);
            fail("a wrong password");
        } catch (IOException expected) {
        }
        // The private connection field is read by reflection to check that the failed login did
        // not leave its stream open.
        Field connection = XmppBuddyClient.class.getDeclaredField("connection");
        connection.setAccessible(true);
        assertFalse("the refused login's stream is closed", ((XMPPConnection) connection.get(wrong)).isConnected());
        alice = Recorder.online(a, "alice@localhost/home");
        try {
            alice.sendIM("bob@localhost", "late");
            // Logging in again with the same resource makes the server close alice's first stream;
            // the finally waits up to five seconds for that even if this login throws.
            XmppBuddyClient again = Recorder.online(new Recorder(), "alice@localhost/home");
            again.disconnect();
        } finally {
            // the server closed the first stream when the same resource logged in again
            for (int i = 0; i < 50 && alice.isOnline(); i++) Thread.sleep(100);
        }
        assertFalse(alice.isOnline());
        try {
            // Once offline, sendIM must throw rather than return false.
            alice.sendIM("bob@localhost", "offline");
            fail("sendIM while offline");
        } catch (IOException expected) {
        }
    }

    @Test
    public void messagesBothWays() throws Exception {
        alice = Recorder.online(a, "alice@localhost/home");
        bob = Recorder.online(b, "bob@localhost/home");
        assertTrue(alice.sendIM("bob@localhost", "hello"));
        // Type 0 is the type the test expects for plain text, and the sender is matched by bare
        // JID.
        assertEquals("hello", ((ITextMessage) b.awaitMessage(0, "alice@localhost")).getText());
        assertTrue(bob.sendIM("alice@localhost", "hi alice"));
        assertEquals("hi alice", ((ITextMessage) a.awaitMessage(0, "bob@localhost")).getText());
    }

    @Test
    public void presenceAndResources() throws Exception {
        alice = Recorder.online(a, "alice@localhost/home");
        bob = Recorder.online(b, "bob@localhost/home");
        assertTrue(bob.setStatus(2, "lunch"));
        assertEquals("lunch", a.awaitBuddy("bob@localhost", "home", 2).getCustomAwayMessage());
        // Code 3 must be refused with false.
        assertFalse("a code without a presence mode goes to the base", bob.setStatus(3, "x"));
        XmppBuddyClient work = Recorder.online(new Recorder(), "bob@localhost/work");
        try {
            assertNotNull(a.awaitBuddy("bob@localhost", "work", 1));
            // While both resources are online, alice must see work at status 1 and also an entry
            // with an empty resource at status 1.
            assertNotNull(a.awaitBuddy("bob@localhost", "", 1));
        } finally {
            work.disconnect();
        }
        // After work logs out, the home resource must be reported again with the away status 2 set
        // earlier.
        assertNotNull(a.awaitBuddy("bob@localhost", "home", 2));
        bob.disconnect();
        assertNotNull(a.awaitBuddy("bob@localhost", "", 0));
    }

    @Test
    public void subscriptionMessages() throws Exception {
        Recorder c = new Recorder();
        alice = Recorder.online(a, "alice@localhost/home");
        // The bob field holds carol's client so that teardown logs it out.
        bob = Recorder.online(c, "carol@localhost/home");
        // Types 7, 5 and 6 must each arrive at the other side with the same type and the sender's
        // bare JID.
        assertTrue(alice.sendMessage(new Message(7, "alice@localhost", "carol@localhost", "")));
        assertNotNull(c.awaitMessage(7, "alice@localhost"));
        assertTrue(bob.sendMessage(new Message(5, "carol@localhost", "alice@localhost", "")));
        assertNotNull(a.awaitMessage(5, "carol@localhost"));
        assertTrue(bob.sendMessage(new Message(6, "carol@localhost", "alice@localhost", "")));
        assertNotNull(a.awaitMessage(6, "carol@localhost"));
    }

    @Test
    public void rosterChangesReachTheServer() throws Exception {
        alice = Recorder.online(a, "alice@localhost/home");
        assertTrue(alice.addBuddy("carol@localhost/home", "Carol", "Friends"));
        // The same bare JID without a resource counts as a duplicate, so the second add must
        // return false.
        assertFalse(alice.addBuddy("carol@localhost", "Carol", "Friends"));
        assertNotNull(alice.getBuddyList().getBuddyInGroup("Friends", "carol@localhost"));
        // The pause lets the server store the roster change before another resource logs in;
        // reading it there shows the change reached the server and was not only local.
        Thread.sleep(500);
        XmppBuddyClient second = Recorder.online(new Recorder(), "alice@localhost/second");
        assertNotNull(second.getBuddyList().getBuddyInGroup("Friends", "carol@localhost"));
        assertTrue(second.renameGroup(second.getBuddyList(), "Friends", "Pals"));
        second.disconnect();
        Thread.sleep(500);
        second = Recorder.online(new Recorder(), "alice@localhost/second");
        IBuddy carol = second.getBuddyList().getBuddyInGroup("Pals", "carol@localhost");
        assertNotNull(carol);
        assertTrue(second.removeBuddy("carol@localhost", "Pals"));
        second.disconnect();
        Thread.sleep(500);
        second = Recorder.online(new Recorder(), "alice@localhost/second");
        assertFalse(BuddyUtils.getBuddyNames(second.getBuddyList()).contains("carol@localhost"));
        // Carol's object was read before removal, so re-adding it must restore the group Pals
        // recorded on it.
        assertTrue(second.addBuddyToList(carol, second.getBuddyList()));
        assertNotNull(second.getBuddyList().getBuddyInGroup("Pals", "carol@localhost"));
        Thread.sleep(500);
        assertTrue(second.removeBuddyFromList(carol, second.getBuddyList()));
        assertNull(second.getBuddyList().getBuddyInGroup("Pals", "carol@localhost"));
        second.disconnect();
    }

    @Test
    public void permitModesWithoutPrivacyLists() throws Exception {
        alice = new XmppBuddyClient(a, "alice@localhost/home", "secret");
        // Before connecting, mode 1 must be accepted and 3 refused, and mode 1 must survive the
        // login.
        assertTrue(alice.setPermitMode(1));
        assertFalse(alice.setPermitMode(3));
        assertEquals(1, alice.getPermitMode());
        alice.connect("127.0.0.1", 5222);
        assertEquals(1, alice.getPermitMode());
        // Once online, modes 0 and 2 must be refused, and the deny and permit list calls must
        // throw IOException, since this server offers no privacy lists.
        assertFalse(alice.setPermitMode(0));
        assertFalse(alice.setPermitMode(2));
        try {
            alice.addDeny("bob@localhost", "Bob", "Blocked");
            fail("deny needs privacy lists");
        } catch (IOException expected) {
        }
        try {
            alice.addBuddyToList(new Buddy("bob@localhost", "Ok"), alice.getPermitList());
            fail("permit needs privacy lists");
        } catch (IOException expected) {
        }
    }

    @Test
    public void nickResourceSecurityAndKeepAlive() throws Exception {
        Properties settings = new Properties();
        alice = new XmppBuddyClient(a, new AccountManager("alice@localhost/home", "secret"), new ConnectionManager(settings));
        // The resource must be taken from the JID given to the AccountManager.
        assertEquals("home", alice.getResourceName());
        assertTrue(alice.setNickName("Al"));
        alice.setSecure(true, false);
        // Port 5223 is used for the TLS connection that setSecure(true, false) asks for.
        alice.connect("127.0.0.1", 5223);
        assertTrue(alice.isSecure());
        // Changing the resource must be refused while online and allowed once disconnected.
        assertFalse(alice.setResourceName("other"));
        long sent = alice.lastSendTime;
        alice.keepAlive();
        // A keepAlive call straight after connecting must send nothing, so lastSendTime must not
        // change.
        assertEquals("sent within the interval", sent, alice.lastSendTime);
        // The settings object is shared with the ConnectionManager, so setting an interval of 0
        // and reloading makes the next keepAlive send; the 5 ms sleep ensures the new lastSendTime
        // is strictly greater.
        settings.setProperty("keepAliveInterval", "0");
        alice.loadSettings();
        Thread.sleep(5);
        alice.keepAlive();
        assertTrue(alice.lastSendTime > sent);
        alice.disconnect();
        assertTrue(alice.setResourceName("other"));

        bob = new XmppBuddyClient(b, "bob@localhost/home", "secret");
        bob.setSecure(true, true);
        bob.setUseXMPP(true);
        try {
            // With these flags, plain port 5222 must make connect throw IOException.
            bob.connect("127.0.0.1", 5222);
            fail("no STARTTLS on 5222");
        } catch (IOException expected) {
        }
    }

    @Test
    public void buddyUtilsWithALiveClient() throws Exception {
        alice = Recorder.online(a, "alice@localhost/home");
        // BuddyUtils must work with a connected client, resolving bob's nickname "Bob" from the
        // roster loaded at login.
        BuddyUtils.sendClientConfig(alice);
        assertEquals("Bob", BuddyUtils.resolveNickName(alice, "bob@localhost"));
        assertTrue(BuddyUtils.getBuddyNames(alice.getBuddyList()).contains("bob@localhost"));
    }
}
