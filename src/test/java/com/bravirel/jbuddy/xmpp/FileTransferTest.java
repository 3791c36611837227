/*
 * Tests out-of-band file offers between two XmppBuddyClient sessions on the local server that the
 * class setup starts. Each test logs alice and bob in with transfer ports limited to 47100–47109
 * and writes a nine-byte temporary file, and teardown logs both out and deletes the file.
 * Sender-side tests go through createFileSession and send. Receiver-side tests build the offer IQ
 * by hand in offer() and pass it to bob's IqListener. Both kinds then poll alice's session with
 * awaitState. The file registry and open-files map are reached through static getters on
 * XmppBuddyClient rather than through a client instance.
 */
package com.bravirel.jbuddy.xmpp;

import static org.junit.Assert.*;

import com.bravirel.core.AccountManager;
import com.bravirel.core.ConnectionManager;
import com.bravirel.jbuddy.filetransfer.IFileSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.jivesoftware.smack.packet.IQ;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** Out-of-band file offers of XmppBuddyClient against the project's Prosody. */
public class FileTransferTest {
    private XmppBuddyClient alice;
    private XmppBuddyClient bob;
    private File file;

    @BeforeClass
    public static void server() throws Exception {
        Recorder.startServer();
    }

    static XmppBuddyClient online(String jid) throws Exception {
        Properties settings = new Properties();
        // The registry's listening port must fall in this range, which the sent-offer test
        // asserts.
        settings.setProperty("transferPortMin", "47100");
        settings.setProperty("transferPortMax", "47109");
        XmppBuddyClient c = new XmppBuddyClient(new Recorder(), new AccountManager(jid, "secret"), new ConnectionManager(settings));
        c.connect("127.0.0.1", 5222);
        return c;
    }

    @Before
    public void connect() throws Exception {
        alice = online("alice@localhost/ft");
        bob = online("bob@localhost/ft");
        file = File.createTempFile("offer", ".txt");
        Files.writeString(file.toPath(), "file body");
        // Gives the server time to pass each login's presence to the other client;
        // createFileSession needs bob's resource to resolve a bare JID.
        Thread.sleep(300);
    }

    @After
    public void disconnect() {
        alice.disconnect();
        bob.disconnect();
        file.delete();
    }

    static void awaitState(IFileSession s, int state) throws InterruptedException {
        // Polls every 50 ms at most 100 times, about five seconds, then asserts, so a timeout
        // reports the state last seen rather than hanging.
        for (int i = 0; i < 100 && s.getState() != state; i++) Thread.sleep(50);
        assertEquals(state, s.getState());
    }

    @Test
    public void sessionsFindTheResource() throws Exception {
        FileSession full = (FileSession) alice.createFileSession("bob@localhost/ft", file);
        FileSession bare = (FileSession) alice.createFileSession("bob@localhost", file);
        // A bare JID must resolve to the same full recipient as the explicit bob@localhost/ft.
        assertEquals(full.getRecipient(), bare.getRecipient());
        try {
            // Carol never logged in, so no resource is known and the call must throw IOException.
            alice.createFileSession("carol@localhost", file);
            fail("no known resource");
        } catch (IOException expected) {
        }
    }

    @Test
    public void sentOfferIsServedUntilTheServerRefusesIt() throws Exception {
        FileSession s = (FileSession) alice.createFileSession("bob@localhost", file);
        s.send();
        FileSessionRegistry registry = XmppBuddyClient.getFileRegistry();
        assertTrue(registry.getPort() >= 47100 && registry.getPort() <= 47109);
        // the recipient's JID lacks its hidden separator, so the server answers with an error
        awaitState(s, IFileSession.FAILED);
        // Once failed, the session must be gone from the registry.
        assertNull(registry.get(s.getSessionId()));
        try {
            // The registry's HTTP server still runs but must refuse the removed id;
            // HttpURLConnection reports a 404 as FileNotFoundException.
            new URL("http://127.0.0.1:" + registry.getPort() + "/" + s.getSessionId()).openStream();
            fail("a removed session is not served");
        } catch (FileNotFoundException expected) {
        }
    }

    /** Registers a session of alice's as sendFileOffer does, and gives bob the offer for it as FileOfferProvider parses it. */
    private FileSession offer(String url) throws Exception {
        FileSession s = new FileSession(alice, "session1", file);
        XmppBuddyClient.getFileRegistry().add(s);
        // Keyed by "offer1", the packet ID set on the IQ below, so bob's reply can be matched back
        // to this session.
        XmppBuddyClient.getOpenFilesMap(alice).put("offer1", new WeakReference(s));
        XmlPullParser parser = new MXParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // The size 9 is the length of "file body", the content written in setup.
        parser.setInput(new StringReader("<query xmlns='jabber:iq:oob'><url>" + url + "</url><desc>notes</desc><size>9</size></query>"));
        // Moves the parser onto the query start tag, where parseIQ expects to begin.
        parser.next();
        IQ iq = new FileOfferProvider().parseIQ(parser);
        iq.setPacketID("offer1");
        iq.setFrom("alice@localhost/ft");
        iq.setType(IQ.Type.SET);
        new IqListener(bob).processPacket(iq);
        return s;
    }

    @Test
    public void acceptedOfferIsFetchedAndAcknowledged() throws Exception {
        File received = File.createTempFile("received", ".txt");
        // The offer is built by hand rather than through send(), so the registry's server is
        // started here before bob fetches from it.
        XmppBuddyClient.getFileRegistry().start();
        // The listener runs while bob's IqListener handles the offer; the lambda cannot throw the
        // checked IOException, so it is wrapped.
        bob.setInvitationListener(session -> {
            try {
                session.accept(received);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        FileSession s = offer("http://127.0.0.1:" + XmppBuddyClient.getFileRegistry().getPort() + "/session1");
        // Read straight after offer() returns, so the test relies on the fetch having finished
        // inside processPacket.
        assertEquals("file body", Files.readString(received.toPath()));
        awaitState(s, IFileSession.DONE);
        // A completed transfer must drop its entry from alice's open-files map.
        assertFalse(XmppBuddyClient.getOpenFilesMap(alice).containsKey("offer1"));
        received.delete();
    }

    @Test
    public void refusedOrUnreachableOfferFails() throws Exception {
        // Port 1 is unreachable, and no invitation listener is set yet, so this first round must
        // fail on alice's side without a fetch.
        FileSession s = offer("http://127.0.0.1:1/none");
        awaitState(s, IFileSession.FAILED);
        bob.setInvitationListener(session -> {
            try {
                session.accept(new File("unused"));
                fail("the URL can't be fetched");
            } catch (IOException expected) {
            }
        });
        // The second round reuses "session1" and "offer1", replacing the first entries; this time
        // accept must throw because the URL cannot be fetched, and alice's session must still end
        // FAILED.
        s = offer("http://127.0.0.1:1/none");
        awaitState(s, IFileSession.FAILED);
    }
}
