/*
 * Runs two XMPP clients against a server on the local machine. Each client reports to a gateway
 * made by printer, which prints whatever it is told. Once both connect, the program prints both
 * rosters, has alice message bob and bob answer, changes bob's status and disconnects both. The
 * half-second sleeps leave time for the other side's gateway to print what arrives before the next
 * step.
 */
import com.bravirel.jbuddy.IBuddy;
import com.bravirel.jbuddy.IClient;
import com.bravirel.jbuddy.IGateway;
import com.bravirel.jbuddy.IMessage;
import com.bravirel.jbuddy.ITextMessage;
import com.bravirel.jbuddy.xmpp.XmppBuddyClient;

/** alice and bob meet on the project's Prosody: rosters, a message each way, a status, goodbye. */
public class Example {
    /**
     * Each callback puts who at the start of its line, so the output of the two clients can be
     * told apart on one console.
     */
    static IGateway printer(String who) {
        return new IGateway() {
            public void adminMessage(IClient c, IMessage m) {
                System.out.println(who + " hears notice " + m.getType() + " from " + m.getFrom());
            }
            public void incomingBuddy(IClient c, IBuddy b) {
                System.out.println(who + " hears buddy " + b);
            }
            public void incomingMessage(IClient c, IMessage m) {
                // The cast assumes every incoming message is an ITextMessage; any other kind
                // throws ClassCastException here.
                System.out.println(who + " hears message from " + m.getFrom() + ": " + ((ITextMessage) m).getText());
            }
        };
    }

    public static void main(String[] args) throws Exception {
        XmppBuddyClient alice = new XmppBuddyClient(printer("alice"), "alice@localhost/example", "secret");
        XmppBuddyClient bob = new XmppBuddyClient(printer("bob"), "bob@localhost/example", "secret");
        alice.connect("127.0.0.1", 5222);
        bob.connect("127.0.0.1", 5222);
        for (IBuddy b : alice.getBuddyList().getBuddies()) System.out.println("alice's roster: " + b.getName());
        for (IBuddy b : bob.getBuddyList().getBuddies()) System.out.println("bob's roster: " + b.getName());
        alice.sendIM("bob@localhost", "Hello Bob");
        Thread.sleep(500);
        bob.sendIM("alice@localhost", "Hi Alice");
        Thread.sleep(500);
        bob.setStatus(2, "out for lunch");
        Thread.sleep(500);
        bob.disconnect();
        alice.disconnect();
        // The last sleep keeps main alive a moment longer, so callbacks caused by the disconnects
        // may still print.
        Thread.sleep(500);
    }
}
