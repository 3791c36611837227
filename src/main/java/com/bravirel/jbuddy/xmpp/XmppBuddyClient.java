/*
 * Runs one XMPP account on top of Smack and adapts it to the gateway's buddy, permit and deny
 * model. openSocket opens a plain or TLS connection, registers packet listeners, logs in, waits
 * briefly for the roster, then pulls server privacy lists with loadPrivacyLists and copies roster
 * groups into the local buddy list. Incoming messages and presences arrive through the static
 * dispatch bridges and become coded gateway messages or buddy updates. Permit and deny edits only
 * raise pending flags, which sendConfigToServer later turns into privacy-list IQs, and only once
 * privacyListsLoaded is true. File offers are kept in a static registry shared by all instances,
 * plus a per-connection map of weak references keyed first by packet id.
 */
package com.bravirel.jbuddy.xmpp;

import com.bravirel.core.AccountManager;
import com.bravirel.core.ConnectionManager;
import com.bravirel.core.Counters;
import com.bravirel.jbuddy.AbstractConnection;
import com.bravirel.jbuddy.Buddy;
import com.bravirel.jbuddy.BuddyList;
import com.bravirel.jbuddy.IBuddy;
import com.bravirel.jbuddy.IGateway;
import com.bravirel.jbuddy.IJabberClient;
import com.bravirel.jbuddy.filetransfer.IFileSession;
import com.bravirel.jbuddy.filetransfer.IFileSessionInvitationListener;
import com.bravirel.logging.JidUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SSLXMPPConnection;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Inherits the buddy lists, permit mode and settings from AbstractConnection and fills in the
 * protocol-specific can... hooks that the superclass's add, remove and mode methods call.
 */
public class XmppBuddyClient extends AbstractConnection implements SessionHandler, IJabberClient {

    /**
     * Static, so every client shares one file-session server, one port range and one session-id
     * namespace.
     */
    private static FileSessionRegistry fileSessions = new FileSessionRegistry();
    /**
     * useSsl and requireSecure are set by setSecure and read only by openSocket, so a change takes
     * effect at the next connect.
     */
    private boolean useSsl;
    private boolean requireSecure;
    /**
     * Chooses between SSLXMPPConnection (false) and a plain connection upgraded by STARTTLS (true)
     * when useSsl is set; loadSettings overwrites it from the stored setting.
     */
    private boolean useXmpp;

    private XMPPConnection connection;
    private String domain;
    private int port;
    private String serverHost;
    private String resourceName;
    /**
     * Set only when the server answered the privacy-list query; requirePrivacyLists and
     * sendConfigToServer refuse to act while it is false.
     */
    private boolean privacyListsLoaded;
    /**
     * The four pending flags mark what sendConfigToServer must still send, and all four are
     * cleared after one pass of it.
     */
    private boolean denyListPending;
    private boolean permitListPending;
    private boolean permitBuddyPending;
    private boolean permitModePending;
    /**
     * Maps a packet id or session id to a WeakReference to a FileSession, so an entry can hold
     * null once nothing else keeps the session. Iteration must synchronize on the map itself, as
     * listOpenFiles does.
     */
    private Map openFiles = Collections.synchronizedMap(new HashMap());
    /**
     * Suffix for file-offer packet ids, starting at 1 and incremented once per offer.
     */
    private long nextTransferId = 1;
    /**
     * Written by Smack's packet-writer listener thread and read by keepAlive, hence volatile.
     */
    volatile long lastSendTime;

    public static int flowFlag;

    protected static FileSessionRegistry getFileRegistry() {
        return fileSessions;
    }

    /**
     * Maps an XMPP error code to an entry of the message table s; an unlisted code gets entry 8
     * with the number appended, so 999 yields entry 8 followed by "999".
     */
    protected static String errorText(int code) {
        switch(code) {
            case 400: return s[6];
            case 401: return s[5];
            case 402: return s[14];
            case 403: return s[1];
            case 404: return s[13];
            case 405: return s[9];
            case 406: return s[10];
            case 407: return s[16];
            case 408: return s[15];
            case 500: return s[4];
            case 501: return s[7];
            case 502: return s[3];
            case 503: return s[12];
            case 504: return s[2];
            case 510: return s[11];
            case 409: return s[0];
            default: return s[8] + code;
        }
    }

    /**
     * Converts a Smack presence mode to the gateway's status code; any mode not named here,
     * including AVAILABLE, gives 1. The mode must be non-null, because equals is called on it.
     */
    protected static int modeToCode(Mode mode) {
        if (mode.equals(Mode.AWAY)) {
            return 2;
        } else if (mode.equals(Mode.CHAT)) {
            return 18;
        } else if (mode.equals(Mode.DO_NOT_DISTURB)) {
            return 14;
        } else if (mode.equals(Mode.EXTENDED_AWAY)) {
            return 16;
        } else {
            return 1; // Available
        }
    }

    /**
     * Inverse of modeToCode for the five codes 1, 2, 14, 16 and 18; any other code returns null,
     * which setStatus takes as a signal to hand the request to the superclass.
     */
    protected static Mode codeToMode(int code) {
        switch (code) {
            case 1:
                return Mode.AVAILABLE;
            case 2:
                return Mode.AWAY;
            case 14:
                return Mode.DO_NOT_DISTURB;
            case 16:
                return Mode.EXTENDED_AWAY;
            case 18:
                return Mode.CHAT;
            default:
                return null;
        }
    }

    /**
     * Cuts at the first slash, so "user@host/res" becomes "user@host"; a JID without a slash comes
     * back unchanged.
     */
    protected static String stripResource(String jid) {
        int i = jid.indexOf('/');
        if (i == -1) {
            return jid;
        } else {
            return jid.substring(0, i);
        }
    }

    /**
     * Returns the text after the first slash, so "user@host/a/b" gives "a/b"; with no slash the
     * result is empty, which callers test by length.
     */
    protected static String getResourcePart(String jid) {
        int i = jid.indexOf('/');
        if (i == -1) {
            return "";
        } else {
            return jid.substring(i + 1);
        }
    }

    // Split a JID into username, domain, and resource
    protected static String[] splitJid(String jid) {
        // Splits off the resource first, then the domain, so "user@host/res" gives {"user",
        // "host", "res"}. Without '@' the whole bare part lands in the first slot and the domain
        // stays empty, which openSocket rejects.
        String username = "";
        String domain = "";
        String resource = "";
        String part = jid;
        int i = part.indexOf('/');
        if (i != -1) {
            resource = part.substring(i + 1);
            part = part.substring(0, i);
        }
        i = part.indexOf('@');
        if (i != -1) {
            domain = part.substring(i + 1);
            part = part.substring(0, i);
        }
        return new String[] {part, domain, resource};
    }

    /**
     * Always throws. When the exception carries an XMPPError, the message comes from errorText;
     * otherwise it is the exception's own message, and a null message becomes an empty string.
     */
    protected static void throwAsIOException(XMPPException xe) throws IOException {
        XMPPError err = xe.getXMPPError();
        String t = null;
        if (err == null) {
            t = xe.getMessage();
        } else {
            t = errorText(err.getCode());
        }
        if (t == null) {
            t = "";
        }
        throw new IOException(t);
    }

    /**
     * True only for a list with exactly one item that has no type, uses the action in entry 22 and
     * filters no stanza kind, which is the shape sendConfigToServer writes for the permit-all
     * list.
     */
    boolean isAllowAllList(PrivacyList list) {
        List items = list.getItems();
        if (items.size() != 1) {
            return false;
        }
        PrivacyItem item = (PrivacyItem)items.get(0);
        if (item.getType() != null) {
            return false;
        }
        if (!s[22].equals(item.getAction())) {
            return false;
        }
        if (item.isFilterIq() || item.isFilterMessage() || item.isFilterPresenceIn() || item.isFilterPresenceOut()) {
            return false;
        }
        return true;
    }

    /**
     * Checks a server list against the shape sendConfigToServer builds from denyList: JID-typed
     * items with the entry-22 action, then one untyped entry-21 item that must be the last item.
     * Only at that final item is every local deny buddy looked up in the collected JIDs; server
     * JIDs missing locally do not cause a mismatch. A list made only of JID items leaves the loop
     * without that lookup and returns true.
     */
    boolean matchesDenyList(PrivacyList list) {
        List items = list.getItems();
        Iterator i = items.iterator();
        if (!i.hasNext()) {
            return false;
        }
        Set buddyJids = new HashSet();
        for (;;) {
            PrivacyItem item = (PrivacyItem)i.next();
            if (item.isFilterIq() || item.isFilterMessage() || item.isFilterPresenceIn() || item.isFilterPresenceOut()) {
                return false;
            }
            if (s[17].equals(item.getType())) {
                if (!s[22].equals(item.getAction())) {
                    return false;
                }
                // Normalized so the set matches the names loadPrivacyLists gives the buddies it
                // imports from the same list.
                String jid = JidUtils.normalize(item.getValue());
                buddyJids.add(jid);
            } else if (null != item.getType()) {
                return false;
            } else {
            	if( i.hasNext() )
            		return false;
                if (!s[21].equals(item.getAction()))
                    return false;
                IBuddy[] people = denyList.getBuddies();
                for (int j = 0; j < people.length; j++) {
                    if (!(buddyJids.contains(people[j].getName()))) {
                        return false;
                    } 
               } 
               break; 
            }
            if (!i.hasNext()) {
                break;
            }
        }
        return true;
    }
    
    /**
     * Mirror of matchesDenyList with the two actions swapped and permitList as the local side,
     * matching the list sendConfigToServer writes under denyListName when permitBuddyPending is
     * set.
     */
    boolean matchesPermitList(PrivacyList list) 
    { 
    	List items = list.getItems();
        Iterator i = items.iterator();
        if (!i.hasNext()) {
            return false;
        }
        Set buddyJids = new HashSet(); 
        for (;;) {
            PrivacyItem item = (PrivacyItem)i.next();
            if (item.isFilterIq() || item.isFilterMessage() || item.isFilterPresenceIn() || item.isFilterPresenceOut()) {
                return false;
            }
            if (s[17].equals(item.getType())) {
                if (!s[21].equals(item.getAction())) {
                    return false;
                }
                String jid = JidUtils.normalize(item.getValue());
                buddyJids.add(jid);
            } else if (null != item.getType()) {
                return false;
            } else {
            	if( i.hasNext() )
            		return false;
                if (!s[22].equals(item.getAction()))
                    return false;
                IBuddy[] people = permitList.getBuddies();
                for (int j = 0; j < people.length; j++) {
                    if (!(buddyJids.contains(people[j].getName()))) {
                        return false;
                    } 
               } 
               break; 
            }
            if (!i.hasNext()) {
                break;
            }
        }
        return true;
    }

    /**
     * Both account-manager constructors read the user name and password through the superclass
     * before init splits off the resource.
     */
    public XmppBuddyClient(IGateway gateway, AccountManager accounts, ConnectionManager cm) {
        this(gateway, accounts, cm, 0);
    }

    public XmppBuddyClient(IGateway gateway, AccountManager accounts, ConnectionManager cm, int options) {
        super(gateway, accounts, cm, options);
        this.userName = readUserName();
        this.password = readPassword();
        init();
    }

    public XmppBuddyClient(IGateway gateway, String userName, String password) {
        this(gateway, userName, password, 0);
    }

    public XmppBuddyClient(IGateway gateway, String userName, String password, int options) {
        super(gateway, options);
        this.userName = userName;
        this.password = password;
        init();
    }

    /**
     * Order matters: the resource is read from userName before stripResource removes it, so a
     * configured "user@host/res" gives resource "res" and user "user@host".
     */
    protected void init() {
        setLimit(50);
        loadSettings();
        setResourceName(getResourcePart(userName));
        userName = stripResource(userName);
    }

    public String getResourceName() {
        return resourceName;
    }

    /**
     * Returns false and changes nothing while connected, because the resource is only sent at
     * login; null or empty selects defaultResource.
     */
    public boolean setResourceName(String rn) {
        if (isConnected()) {
            return false;
        } else {
            if (rn == null || rn.length() == 0) {
                rn = defaultResource;
            }
            resourceName = rn;
            return true;
        }
    }

    public void setSecure(boolean useSsl, boolean requireSecure) {
        this.useSsl = useSsl;
        this.requireSecure = requireSecure;
    }

    /**
     * True only while a live connection reports itself secure, whether through SSL or STARTTLS.
     */
    public boolean isSecure() {
        return (connection != null && connection.isConnected() && connection.isSecureConnection());
    }

    /**
     * Returns the previous value; the next loadSettings replaces it with the stored setting.
     */
    public boolean setUseXMPP(boolean useXmpp) {
        boolean old = this.useXmpp;
        this.useXmpp = useXmpp;
        return old;
    }

    public boolean isUseXMPP() {
        return useXmpp;
    }

    /**
     * Sends a ping only when nothing has been written for a full interval. For example, with
     * keepAliveInterval 60 and a last send 30 seconds ago, lastSendTime is later than minTime and
     * nothing is sent. lastSendTime is kept current by the writer listener installed in
     * openSocket.
     */
    public void keepAlive() {
        // Make sure at least one keepAliveInterval elapsed since the last packet was sent
        long minTime = System.currentTimeMillis() - (keepAliveInterval * 1000L);
        if (connection != null) {
            if (lastSendTime <= minTime) {
                // an XMPP ping (XEP-0199), which the server answers
                connection.sendPacket(new IQ() {
                    public String getChildElementXML() {
                        return "<ping xmlns=\"urn:xmpp:ping\"/>";
                    }
                });
            }
        }
    }

    /**
     * Sends the pending lists before the active and default names so the named list already exists
     * on the server. Packets are sent without waiting for replies, and the flags are cleared no
     * matter how the server answers.
     */
    public void sendConfigToServer() throws IOException {
        if (!privacyListsLoaded) {
            return;
        }

        // The permit-all list: a single untyped item with the entry-22 action, the shape
        // isAllowAllList recognizes.
        if (permitListPending) {
            PrivacyIq iq = new PrivacyIq();
            iq.setType(IQ.Type.SET);
            PrivacyList list = new PrivacyList(permitListName);
            iq.addList(list);
            PrivacyItem item = new PrivacyItem();
            item.setAction(s[22]);
            item.setOrder(1);
            list.addItem(item);
            connection.sendPacket(iq);
        }
        
        // One entry-22 item per deny-list buddy in list order, ending with an untyped entry-21
        // item; for two buddies the orders are 1, 2 and then 3.
        if (denyListPending) {
            PrivacyIq iq = new PrivacyIq(); 
            iq.setType(IQ.Type.SET); 
            PrivacyList list = new PrivacyList(blockListName); 
            iq.addList(list); 
            int order = 1; 
            IBuddy[] buddies = denyList.getBuddies(); 
            for( int i = 0; i < buddies.length; i++ ) { 
            	IBuddy buddy = buddies[i];
            	PrivacyItem item = new PrivacyItem(); 
                item.setAction(s[22]); 
                item.setOrder(order++); //1,2,3,.... 
                item.setType(s[17]); 
                item.setValue(buddy.getName()); 
                list.addItem(item); 
            } 
            PrivacyItem item = new PrivacyItem(); 
            item.setAction(s[21]);  
            item.setOrder(order++); 
            list.addItem(item); 
            connection.sendPacket(iq); 
       }
        
         // Permit buddies go into the list named denyListName with the actions reversed: an
         // entry-21 item per buddy, then an untyped entry-22 item.
         if (permitBuddyPending) {
             PrivacyIq iq = new PrivacyIq(); 
             iq.setType(IQ.Type.SET); 
             PrivacyList list = new PrivacyList(denyListName); 
             iq.addList(list); 
             int order = 1; 
             IBuddy[] buddies = permitList.getBuddies();
             for( int i = 0; i < buddies.length; i++ ) { 
            	 IBuddy buddy = buddies[i];
                PrivacyItem item = new PrivacyItem(); 
                item.setAction(s[21]); 
                item.setOrder(order++); //1,2,3,.... 
                item.setType(s[17]); 
                item.setValue(buddy.getName()); 
                list.addItem(item); 
            } 
            PrivacyItem item = new PrivacyItem(); 
            item.setAction(s[22]); 
            item.setOrder(order++); 
            list.addItem(item); 
            connection.sendPacket(iq); 
        }
                

        // Permit mode 0, 2 and 3 select a named list, while 1 sends an empty name; any other mode
        // leaves listName null and nothing is sent. The same name is set as both active and
        // default, in two separate IQs.
        if (permitModePending) {
            String listName = null;
            switch (getPermitMode()) {
                case 0:
                    listName = permitListName;
                    break;
                case 1:
                    listName = "";
                    break;
                case 2:
                    listName = denyListName;
                    break;
                case 3:
                    listName = blockListName;
                    break;
            }
            if (listName != null) {
                PrivacyIq iq = new PrivacyIq();
                iq.setType(IQ.Type.SET);
                iq.setActiveName(listName);
                connection.sendPacket(iq);
                iq = new PrivacyIq(); 
                iq.setType(IQ.Type.SET); 
                iq.setDefaultName(listName); 
                connection.sendPacket(iq); 
            }
        }

        permitListPending = false;
        denyListPending = false;
        permitModePending = false;
        permitBuddyPending = false;
    }

    /**
     * A JID without a resource falls back to the resource last stored on the known buddy; if
     * neither supplies one, an IOException is thrown, because the offer is built from a full JID.
     */
    public IFileSession createFileSession(String jid, File file) throws IOException {
        String bareJid = stripResource(jid);
        String resource = getResourcePart(jid);
        if (resource.length() == 0) {
            Buddy buddy = findBuddy(bareJid);
            if (buddy != null) {
                resource = buddy.getResource();
            }
        }
        if (resource.length() == 0) {
            throw new IOException(s[35]);
        }
        String sessionId = bareJid + "" + resource;
        return new FileSession(this, sessionId, file);
    }

    /**
     * The getters return the static setting keys and constants; getDomainKey returns the same key
     * that loadSettings uses for the port.
     */
    public String getServiceHost() {
        return servicePrefKey;
    }

    public int getProtocol() {
        return 50;
    }

    public int getDefaultPort() {
        return DEFAULT_PORT;
    }

    public String getHostKey() {
        return hostPrefKey;
    }

    public String getDomainKey() {
        return portPrefKey;
    }

    /**
     * Returns null both for an unknown id and for a session whose weak reference has already been
     * cleared.
     */
    protected FileSession getOpenFile(String rid) {
        Reference r = (Reference)openFiles.get(rid);
        if (r == null) {
            return null;
        } else {
            return (FileSession)r.get();
        }
    }

    /**
     * The lock on openFiles is required because iterating a synchronized map is not itself
     * synchronized; cleared references are skipped.
     */
    protected List listOpenFiles() {
        List list = new LinkedList();
        synchronized (openFiles) {
            for (Iterator i = openFiles.values().iterator(); i.hasNext(); ) {
                Reference r = (Reference)i.next();
                FileSession f = (FileSession)r.get();
                if (f != null) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * Also removes the session from the shared registry by its session id, but only while the
     * reference has not been cleared.
     */
    protected FileSession removeOpenFile(String rid) {
        Reference r = (Reference)openFiles.remove(rid);
        FileSession f = (r == null) ? null : (FileSession)r.get();
        if (f != null) {
            fileSessions.remove(f.getSessionId());
        }
        return f;
    }

    /**
     * Only chat and normal messages that have a body are passed on, as code 0 from the bare JID;
     * other message types and body-less messages are dropped.
     */
    private void handleMessage(Message message) {
        Message.Type type = message.getType();
        if (type.equals(Message.Type.CHAT) || type.equals(Message.Type.NORMAL)) {
            String text = message.getBody();
            if (text != null) {
                dispatchCodedMessage(0, text, stripResource(message.getFrom()));
            }
        }
    }

    /**
     * Available and unavailable presences update every local buddy with that bare JID, since one
     * JID can appear in several groups. Subscribe, subscribed and unsubscribed become codes 7, 5
     * and 6, the same codes sendMessage turns back into presences. Other presence types are
     * ignored.
     */
    private void handlePresence(Presence presence) {
        Presence.Type type = presence.getType();
        String jid = stripResource(presence.getFrom());
        if (type.equals(Presence.Type.AVAILABLE) || type.equals(Presence.Type.UNAVAILABLE)) {
            synchronized (this) {
                List buddies = findAllBuddies(jid);
                for (Iterator i = buddies.iterator(); i.hasNext(); ) {
                    Buddy buddy = (Buddy)i.next();
                    updateBuddyPresence(buddy, presence);
                }
            }
        } else if (type.equals(Presence.Type.SUBSCRIBE)) {
            String status = presence.getStatus();
            if (status == null) {
                status = "";
            }
            dispatchCodedMessage(7, status, jid);
        } else if (type.equals(Presence.Type.SUBSCRIBED)) {
            String status = presence.getStatus();
            if (status == null) {
                status = "";
            }
            dispatchCodedMessage(5, status, jid);
        } else if (type.equals(Presence.Type.UNSUBSCRIBED)) {
            String status = presence.getStatus();
            if (status == null) {
                status = "";
            }
            dispatchCodedMessage(6, status, jid);
        }
    }

    /**
     * resourceCount is taken before any change, so the method can tell whether the parent has just
     * gone from one resource to several.
     */
    private void updateBuddyPresence(Buddy buddy, Presence presence) {

        String status = "";
        String userId = "";
        int mode = 0;
        int resourceCount = buddy.getResourceCount();

        if (presence != null) {
            // Anything but an available presence leaves mode at 0, which means offline and removes
            // the resource below.
            if (presence.getType().equals(Presence.Type.AVAILABLE)) {
                mode = modeToCode(presence.getMode());
                status = presence.getStatus();
            }

            // Get buddy for resource
            String resource = getResourcePart(presence.getFrom());
            Buddy rBuddy = buddy.getResourceBuddy(resource);
            if (rBuddy == null) {
                rBuddy = createBuddy('b', buddy.getName(), buddy.getGroup());
                rBuddy.setResource(resource);
                rBuddy.setNickName(buddy.getNickName());
                buddy.addResourceBuddy(rBuddy);
            }
            // Computed after a new resource is added and before an offline one is removed, so the
            // resource that changed is reported whenever the buddy has at least two resources at
            // that moment.
            boolean dispatchResource = (buddy.getResourceCount() > 1);

            synchronized (rBuddy) {
                rBuddy.setStatus(mode);
                rBuddy.setCustomAwayMessage(status);
            }
            if (mode == 0) {
                buddy.removeResource(resource);
            }
            if (dispatchResource) {
                dispatchIncomingBuddy(rBuddy);
            }
        }

        // Sums up the resources into the parent. With one resource (for example "home") the parent
        // copies it. With several, the parent shows plain available and is dispatched only when it
        // was at one or none before this update: a second resource "work" joining triggers
        // dispatch, a third does not. When "work" later goes offline, one resource remains and the
        // parent takes on the status of "home".
        List resources = buddy.getResources();
        boolean dispatchParent = true;
        if (resources.size() == 0) {
            mode = 0;
            status = "";
            userId = "";
        } else if (resources.size() == 1) {
            Buddy rBuddy = (Buddy)resources.get(0);
            mode = rBuddy.getStatus();
            status = rBuddy.getCustomAwayMessage();
            userId = rBuddy.getResource();
        } else {
            mode = 1;
            status = "";
            userId = "";
           	dispatchParent = (resourceCount > 1) ? false : true;
        }
        synchronized (buddy) {
            buddy.setResource(userId);
            buddy.setStatus(mode);
            buddy.setCustomAwayMessage(status);
        }
        if (dispatchParent) {
            dispatchIncomingBuddy(buddy);
        }
    }

    /**
     * Takes the roster name as the nickname before applying presence, so the nickname is already
     * set when updateBuddyPresence dispatches the buddy.
     */
    private void updateBuddyFromRoster(Buddy buddy, RosterEntry re, Presence presence) {
        synchronized (buddy) {
            buddy.setNickName(re.getName());
            updateBuddyPresence(buddy, presence);
        }
    }

    /**
     * Walks roster groups only, so roster entries that belong to no group are not loaded here.
     */
    private void loadRoster() {
        for (Iterator i = connection.getRoster().getGroups(); i.hasNext(); ) {
            RosterGroup rg = (RosterGroup)i.next();
            loadGroup(rg);
        }
    }

    private void loadGroup(RosterGroup rg) {
        Roster roster = connection.getRoster();
        String groupName = rg.getName();
        buddyList.addGroup(groupName); // create group, even if empty
        for (Iterator j = rg.getEntries(); j.hasNext(); ) {
            RosterEntry re = (RosterEntry)j.next();
            String jid = re.getUser();
            // Skips entries already in that local group, so a reload adds only new ones.
            IBuddy buddy = buddyList.getBuddyInGroup(groupName, jid);
            if (buddy == null) {
                Buddy b = createBuddy('b', jid, groupName);
                Presence presence = roster.getPresence(jid);
                buddyList.addToGroup(groupName, b);
                updateBuddyFromRoster(b, re, presence);
            }
        }
    }

    private void requirePrivacyLists() throws IOException {
        if (!privacyListsLoaded) {
            throw new IOException(s[32]);
        }
    }

    // Buddy and group management methods
    public boolean renameGroup(BuddyList list, final String oldGroupName, final String newGroupName) throws IOException {
        if (list.getListType() == 1) {
            Roster roster = connection.getRoster();
            RosterGroup rg = roster.getGroup(oldGroupName);
            rg.setName(newGroupName);
            return true;
        } else {
            return true;
        }

    }
    /**
     * Public add and remove methods strip the resource, because roster and privacy entries are
     * kept per bare JID.
     */
    public boolean addDeny(String jid, String nickName, String groupName) throws IOException {
        if (jid != null) {
            jid = stripResource(jid);
        }
        return super.addDeny(jid, nickName, groupName);
    }

    /**
     * Deny edits need server privacy lists and set denyListPending; permit edits set
     * permitBuddyPending. The server sees them only when sendConfigToServer next runs.
     */
    protected boolean canAddDeny(String jid, String nickName, String groupName) throws IOException {
        requirePrivacyLists();
        denyListPending = true;
        return true;
    }

    public boolean addPermit(String jid, String nickName, String groupName) throws IOException {
        if (jid != null) {
            jid = stripResource(jid);
        }
        return super.addPermit(jid, nickName, groupName);
    }

    protected boolean canAddPermit(String jid, String nickName, String groupName) throws IOException {
        requirePrivacyLists();
        permitBuddyPending = true;
        return true;
    }

    public boolean removeDeny(String jid, String groupName) throws IOException {
        if (jid != null) {
            jid = stripResource(jid);
        }
        return super.removeDeny(jid, groupName);
    }

    protected boolean canRemoveDeny(String jid, String groupName) throws IOException {
        requirePrivacyLists();
        denyListPending = true;
        return true;
    }

    public boolean removePermit(String jid, String groupName) throws IOException {
        if (jid != null) {
            jid = stripResource(jid);
        }
        return super.removePermit(jid, groupName);
    }

    protected boolean canRemovePermit(String jid, String groupName) throws IOException {
        requirePrivacyLists();
        permitBuddyPending = true;
        return true;
    }

    public boolean addBuddy(String jid, String nickName, String groupName) throws IOException {
        if (jid != null) {
            jid = stripResource(jid);
        }
        return super.addBuddy(jid, nickName, groupName);
    }

    /**
     * Creates the roster entry in one group on the server; a Smack failure is rethrown as an
     * IOException through throwAsIOException.
     */
    protected boolean canAddBuddy(String jid, String nickName, String groupName) throws IOException {
        try {
            connection.getRoster().createEntry(jid, nickName, new String[] {groupName});
        } catch (XMPPException xe) {
            throwAsIOException(xe);
        }
        return true;
    }

    protected void openSocket(String host, int port) throws IOException {
        // The account name must contain both a user and a domain; this check runs before the try
        // block, so no connection exists yet to close.
        String[] jparts = splitJid(getName());
        String jid = jparts[0];
        domain = jparts[1];
        if (jid.length() == 0 || domain.length() == 0) {
            throw new IOException(s[30]);
        }

        try {
            if (useSsl && !useXmpp) {
                connection = new SSLXMPPConnection(host, port, domain);
            } else {
                connection = new XMPPConnection(host, port, domain);
                if (useSsl && useXmpp) {
                    // Smack negotiates STARTTLS itself while connecting
                    if (requireSecure && !connection.isUsingTLS()) {
                        throw new IOException(s[26]);
                    }
                }
            }

            // Listeners are added before login so the roster and presences that follow login are
            // not missed; each filter class is cached in a static field the first time it is
            // needed.
            connection.addPacketListener(new MessageListener(this), new PacketTypeFilter(messageClass == null? (messageClass = Message.class) : messageClass));
            
            connection.addPacketListener(new PresenceListener(this), new PacketTypeFilter(presenceClass == null? (presenceClass = Presence.class) : presenceClass));

            connection.addPacketListener(new IqListener(this), new PacketTypeFilter(iqClass == null? (iqClass = IQ.class) : iqClass));
            
            connection.addPacketListener(new RosterListener(this), new PacketTypeFilter(rosterClass == null? (rosterClass = RosterPacket.class) : rosterClass));
            
            connection.addConnectionListener(new ConnectionListener(this));

            // Installed with a null filter so every outgoing packet updates lastSendTime for
            // keepAlive.
            connection.addPacketWriterListener(new PacketListener() {
                public void processPacket(Packet packet) {
                    lastSendTime = System.currentTimeMillis();
                }
            }, null);

            connection.login(jid, getPassword(), resourceName);

            // Wait up to five seconds for a packet of this type
            PacketCollector pc = connection.createPacketCollector(
                new PacketTypeFilter(rosterResultClass == null? (rosterResultClass = RosterPacket.class) : rosterResultClass));
            // Gives the initial roster push time to arrive before loadRoster reads the roster; a
            // timeout is not treated as an error.
            pc.nextResult(5000);
            pc.cancel();
            privacyListsLoaded = false;

            // Check draft compliance: the server offered SASL, as XMPP 1.0 servers do
            if (connection.getSASLAuthentication().hasNonAnonymousAuthentication()) {
                loadPrivacyLists();
            }
            // Without server lists, permit mode is forced to 1 and any requested mode is dropped,
            // since only mode 1 works without lists (see canSetPermitMode).
            if (!privacyListsLoaded) {
                permitMode = 1;
                pendingPermitMode = false;
            }

            connection.getRoster().setSubscriptionMode(2);
            loadRoster();
            setOnline(true);
            signalResult(true);
        } catch (XMPPException xe) {
            onDisconnect();
            throwAsIOException(xe);
        } catch (IOException ie) {
            connection.close();
            throw ie;
        }
    }

    protected void loadPrivacyLists() throws IOException {
        PrivacyList allowList = null;
        PrivacyList denyAllList = null;
        PrivacyList blockList = null;
        PrivacyList list = null;
        // The collector is created before the request is sent, so a fast reply cannot slip past;
        // every later request in this method reuses it.
        PacketCollector pc = connection.createPacketCollector(new PacketTypeFilter(privacyIqClass == null? (privacyIqClass = PrivacyIq.class) : privacyIqClass));
        PrivacyIq iq = new PrivacyIq();
        iq.setType(IQ.Type.GET);
        connection.sendPacket(iq);
        iq = (PrivacyIq)pc.nextResult(5000);
        // No reply within five seconds, or an error reply, leaves privacyListsLoaded false and
        // returns quietly; openSocket then falls back to permit mode 1.
        if (iq == null || iq.getError() != null) {
            pc.cancel();
            return;
        }

        privacyListsLoaded = true; // flag we actually now have privacy lists

        // Apply a pending permit mode
        if (pendingPermitMode) {
            pendingPermitMode = false;
            canSetPermitMode(getPermitMode());
        } else {
            permitMode = 1;

            // Otherwise take the permit mode from the active or default list
            String active = iq.getActiveName();
            if (active == null) {
                active = iq.getDefaultName();
            }
            if (active != null) {
                if (permitListName.equals(active)) {
                    permitMode = 0;
                } else if (blockListName.equals(active)) {
                    permitMode = 3;
                } else if (denyListName.equals(active)) {
                    permitMode = 2;
                }
            }
        }

        for (Iterator i = iq.getLists().iterator(); i.hasNext(); ) {
            PrivacyList iqList = (PrivacyList)i.next();
            // Only lists whose name starts with entry 18 are fetched one by one; a failed fetch
            // here disconnects and fails the whole connect.
            if (!iqList.getName().startsWith(s[18])) {
                continue;
            }
            PrivacyList query = new PrivacyList(iqList.getName());
            iq = new PrivacyIq();
            iq.setType(IQ.Type.GET);
            iq.addList(query);
            connection.sendPacket(iq);
            iq = (PrivacyIq)pc.nextResult(5000);
            if (iq == null || iq.getError() != null) {
                disconnect();
                throw new IOException(s[19]);
            }
            list = iq.getList(query.getName());
            if (list == null) {
                continue;
            } else if (list.getName().equals(permitListName)) {
                allowList = list;
            } else if (list.getName().equals(blockListName)) {
                blockList = list;
            } else if (list.getName().equals(denyListName)) {
                denyAllList = list;
            }
        }

        // Add the list's JIDs that are missing locally
        if (blockList != null) {
            for (Iterator i = blockList.getItems().iterator(); i.hasNext(); ) {
                PrivacyItem item = (PrivacyItem)i.next();
                if (s[17].equals(item.getType())) {
                    String buddyJid = JidUtils.normalize(item.getValue());
                    if (denyList.getBuddyInGroup(denyGroupName, buddyJid) == null) {
                        Buddy b = createBuddy('d', buddyJid, denyGroupName);
                        denyList.addToGroup(denyGroupName, b);
                    }
                }
            }
        }

        // Add the list's JIDs that are missing locally
        if (denyAllList != null) {
            for (Iterator i = denyAllList.getItems().iterator(); i.hasNext(); ) {
                PrivacyItem item = (PrivacyItem)i.next();
                if (s[17].equals(item.getType())) {
                    String buddyJid = JidUtils.normalize(item.getValue());
                    if (permitList.getBuddyInGroup(permitGroupName, buddyJid) == null) {
                        Buddy b = createBuddy('p', buddyJid, permitGroupName);
                        permitList.addToGroup(permitGroupName, b);
                    }
                }
            }
        }

        // Check these lists to see if the server needs configuration
        permitListPending = (allowList == null || !isAllowAllList(allowList)) ? true : false;
        denyListPending = (blockList == null || !matchesDenyList(blockList)) ? true : false;
        permitBuddyPending = (denyAllList == null || !matchesPermitList(denyAllList)) ? true : false;
        if (permitMode != 1) {
            sendConfigToServer();
        }
        pc.cancel();
    }

    protected void onDisconnect() {
        if (connection != null) {
            connection.close();
        }
    }

    public boolean removeBuddy(String jid, String groupName) throws IOException {
        if (jid != null) {
            jid = stripResource(jid);
        }
        return super.removeBuddy(jid, groupName);
    }

    /**
     * Returns false when the group is absent. After the entry is removed from the group, and only
     * when it is left in no group while our subscription covers their presence (BOTH or TO), an
     * unsubscribe is sent so that presence stops.
     */
    protected boolean canRemoveBuddy(String jid, String groupName) throws IOException {
        Roster roster = connection.getRoster();
        RosterEntry re = null;
        RosterGroup rg = roster.getGroup(groupName);
        if (rg == null) {
            return false;
        }
        for (Iterator i = rg.getEntries(); i.hasNext(); ) {
        	RosterEntry entry = (RosterEntry)i.next();
            if (jid.equals(entry.getUser())) {
                re = entry;
                try {
                    rg.removeEntry(re);
                } catch (XMPPException xe) {
                    throwAsIOException(xe);
                }
                break;
            }
        }
        if (re != null) {
            if (!re.getGroups().hasNext()) {
                RosterPacket.ItemType type = re.getType();
                if (type.equals(RosterPacket.ItemType.BOTH) || type.equals(RosterPacket.ItemType.TO)) {
                    Presence p = new Presence(Presence.Type.UNSUBSCRIBE);
                    p.setTo(jid);
                    connection.sendPacket(p);
                }
            }
        }
        return true;
    }

    protected boolean canSendIM(String jid, String text) throws IOException {
        Message message = new Message();
        message.setBody(text);
        message.setTo(jid);
        message.setType(Message.Type.CHAT);
        connection.sendPacket(message);
        return true;
    }

    /**
     * Mode 1 is always accepted, modes 0, 2 and 3 need server privacy lists, and any other value
     * is refused; an accepted mode is only marked pending here.
     */
    protected boolean canSetPermitMode(int permitMode) throws IOException {

        switch (permitMode) {
            case 0:
                requirePrivacyLists();
                break;
            case 1:
                break;
            case 2:
                requirePrivacyLists();
                break;
            case 3:
                requirePrivacyLists();
                break;
            default:
                return false;
        }
        permitModePending = true;
        return true;
    }

    /**
     * Status codes that codeToMode does not know are handled by the superclass; known ones are
     * sent as an available presence with the mode, then recorded locally through updateStatus.
     */
    public synchronized boolean setStatus(int status, String text) throws IOException {

        Mode mode = codeToMode(status);
        if (mode == null) {
            return super.setStatus(status, text);
        }
        if (text == null) {
            text = "";
        }

        Presence presence = new Presence(Presence.Type.AVAILABLE);
        presence.setMode(mode);
        presence.setStatus(text);
        connection.sendPacket(presence);
        updateStatus(status, text);
       	return true;
    }

    protected void sendFileOffer(FileSession fs) throws IOException {
        String filename = fs.getFileName();
        String toJid = fs.getRecipient();

        // Build a session id that is not registered yet
        String rid = null;
        // Repeats until the registry has no session under the id; the id contains the current
        // millisecond time, so a later pass gives a new candidate.
        for (;;) {
            rid = "" 
                + System.currentTimeMillis() 
                + "" 
                + JidUtils.encode(toJid)
                + "" 
                + JidUtils.encode(filename);
            FileSession f = fileSessions.get(rid);
            if (f == null) {
                break;
            }
        }

        // Start the file session registry if needed
        if (!fileSessions.isStarted()) {
            fileSessions.start();
        }

        // Associate the rid to the session
        fs.setSessionId(rid);
        fileSessions.add(fs);

        // Temporarily associate the fs with the packetId
        String packetId = s[33] + nextTransferId;
        fs.setPacketId(packetId);
        Reference r = new WeakReference(fs);
        openFiles.put(packetId, r); // temporary key for error replies
        nextTransferId++;

        FileOfferIq iq = new FileOfferIq();
        iq.setDescription(fs.getDescription());
        iq.setPacketID(packetId);
        iq.setFileSize(fs.getFileSize());
        iq.setTo(toJid);
        iq.setType(IQ.Type.SET);
        // The offered URL joins entry 34, this host's local address, the registry's port and the
        // session id, so the receiver fetches from the registry that was started above.
        iq.setUrl(s[34] + InetAddress.getLocalHost().getHostAddress() + "" + fileSessions.getPort() + rid);
        connection.sendPacket(iq);
        if (flowFlag != 0) {
            Counters.db++;
        }
    }

    /**
     * 404 and 406 are the XMPP error codes for an item that is not found and a request that is not
     * acceptable.
     */
    protected void replyNotFound(FileOfferIq requestIq) {
        sendErrorReply(requestIq, 404);
    }

    protected void replyNotAcceptable(FileOfferIq requestIq) {
        sendErrorReply(requestIq, 406);
    }

    /**
     * The result must reuse the request's packet id and go back to its sender so the peer can
     * match it to its offer.
     */
    protected void acknowledgeFile(FileOfferIq requestIq) {
        // Confirm that the file was accepted
        IQ iq = new ReplyIq(this);
        iq.setPacketID(requestIq.getPacketID());
        iq.setTo(requestIq.getFrom());
        iq.setType(IQ.Type.RESULT);
        connection.sendPacket(iq);
    }

    private void sendErrorReply(FileOfferIq requestIq, int code) {
        IQ iq = new ErrorIq(this, requestIq);
        iq.setError(new XMPPError(code));
        iq.setPacketID(requestIq.getPacketID());
        iq.setTo(requestIq.getFrom());
        iq.setType(IQ.Type.ERROR);
        connection.sendPacket(iq);
    }

    /**
     * The superclass settings load first because transferPortMin and transferPortMax come from
     * them. useXmpp is true only when the stored text equals "true", ignoring case.
     */
    public synchronized void loadSettings() {
        // Load from parent
        super.loadSettings();

        // Add our Settings
        serverHost = getSetting(hostPrefKey, servicePrefKey);
        port = getIntSetting(portPrefKey, DEFAULT_PORT);
        String value = getSetting(s[24], s[23]);
        useXmpp = (Boolean.valueOf(value)).booleanValue();

        // A configured range is applied to the static registry, so the client that loads settings
        // last decides the range for all of them.
        if (transferPortMin > 0) {
            fileSessions.configure(transferPortMin, transferPortMax);
        }
    }

    /**
     * Codes 0 and 2 send an instant message; codes 5, 6 and 7 send subscribed, unsubscribed and
     * subscribe presences with the text as status; any other code returns false.
     */
    protected boolean sendMessage(int type, String jid, String text) throws IOException {
        switch (type) {
            case 0:
            case 2:
                return sendIM(jid, text);
            case 5:
                {
                    Presence presence = new Presence(Presence.Type.SUBSCRIBED);
                    presence.setStatus(text);
                    presence.setTo(jid);
                    connection.sendPacket(presence);
                    return true;
                }
            case 6:
                {
                    Presence presence = new Presence(Presence.Type.UNSUBSCRIBED);
                    presence.setStatus(text);
                    presence.setTo(jid);
                    connection.sendPacket(presence);
                    return true;
                }
            case 7:
                {
                    Presence presence = new Presence(Presence.Type.SUBSCRIBE);
                    presence.setStatus(text);
                    presence.setTo(jid);
                    connection.sendPacket(presence);
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * These static bridges let other classes in the package reach this client's private and
     * protected members.
     */
    static void flushPending(XmppBuddyClient c) {
        c.announceStatus();
    }

    static Map getOpenFilesMap(XmppBuddyClient c) {
        return c.openFiles;
    }

    static void dispatchMessage(XmppBuddyClient c, Message message) {
        c.handleMessage(message);
    }

    static void dispatchPresence(XmppBuddyClient c, Presence presence) {
        c.handlePresence(presence);
    }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError, so callers need not handle
     * ClassNotFoundException.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ce) {
            throw new NoClassDefFoundError(ce.getMessage());
        }
    }

    /**
     * 5222 is the standard XMPP client port.
     */
    private static final int DEFAULT_PORT = 5222;

    private static final String servicePrefKey;
    private static final String hostPrefKey;
    private static final String portPrefKey;
    private static final String defaultResource;

    private static final String permitListName;
    private static final String denyListName;
    private static final String blockListName;
    private static final String denyGroupName;
    private static final String permitGroupName;

    /**
     * Message and protocol-token table filled by the static initializer and read everywhere by
     * index.
     */
    private static String[] s;

    static {
        // The constants are filled before the providers are registered, so any instance finds them
        // ready.
        String[] strings = new String[36];
        portPrefKey = decodeChars(xorToChars(""));
        defaultResource = decodeChars(xorToChars(""));
        denyGroupName = decodeChars(xorToChars(""));
        denyListName = decodeChars(xorToChars(""));
        blockListName = decodeChars(xorToChars(""));
        permitListName = decodeChars(xorToChars(""));
        servicePrefKey = decodeChars(xorToChars(""));
        permitGroupName = decodeChars(xorToChars(""));
        hostPrefKey = decodeChars(xorToChars(""));

        strings[ 0] = decodeChars(xorToChars(""));
        strings[ 1] = decodeChars(xorToChars(""));
        strings[ 2] = decodeChars(xorToChars(""));
        strings[ 3] = decodeChars(xorToChars(""));
        strings[ 4] = decodeChars(xorToChars(""));
        strings[ 5] = decodeChars(xorToChars(""));
        strings[ 6] = decodeChars(xorToChars(""));
        strings[ 7] = decodeChars(xorToChars(""));
        strings[ 8] = decodeChars(xorToChars(""));
        strings[ 9] = decodeChars(xorToChars(""));
        strings[10] = decodeChars(xorToChars(""));
        strings[11] = decodeChars(xorToChars(""));
        strings[12] = decodeChars(xorToChars(""));
        strings[13] = decodeChars(xorToChars(""));
        strings[14] = decodeChars(xorToChars(""));
        strings[15] = decodeChars(xorToChars(""));
        strings[16] = decodeChars(xorToChars(""));
        strings[17] = decodeChars(xorToChars(""));
        strings[18] = decodeChars(xorToChars(""));
        strings[19] = decodeChars(xorToChars(""));
        strings[20] = decodeChars(xorToChars(""));
        strings[21] = decodeChars(xorToChars(""));
        strings[22] = decodeChars(xorToChars(""));
        strings[23] = decodeChars(xorToChars(""));
        strings[24] = decodeChars(xorToChars(""));
        strings[25] = decodeChars(xorToChars(""));
        strings[26] = decodeChars(xorToChars(""));
        strings[27] = decodeChars(xorToChars(""));
        strings[28] = decodeChars(xorToChars(""));
        strings[29] = decodeChars(xorToChars(""));
        strings[30] = decodeChars(xorToChars(""));
        strings[31] = decodeChars(xorToChars(""));
        strings[32] = decodeChars(xorToChars(""));
        strings[33] = decodeChars(xorToChars(""));
        strings[34] = decodeChars(xorToChars(""));
        strings[35] = decodeChars(xorToChars(""));
        s = strings;

        // Ensure all IQ packet providers are loaded
        ProviderManager.addIQProvider(
            decodeChars(xorToChars("")),
            decodeChars(xorToChars("")),
            new PrivacyProvider());

        ProviderManager.addIQProvider(
            decodeChars(xorToChars("")),
            decodeChars(xorToChars("")),
            new FileOfferProvider());

        // Keep-alives are sent from keepAlive() instead of by Smack
        SmackConfiguration.setKeepAliveInterval(0);
    }

    /**
     * Filter classes cached on first use by openSocket and loadPrivacyLists; rosterClass and
     * rosterResultClass both end up holding RosterPacket.class.
     */
    static Class messageClass;
    static Class presenceClass;
    static Class iqClass;
    static Class rosterClass;
    static Class rosterResultClass;
    static Class privacyIqClass;
    
	static IFileSessionInvitationListener getInvitationListener(XmppBuddyClient c) {
		return c.invitationListener;
	}

    // A single character gets an extra mask
    private static char[] xorToChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            // A one-character input is therefore masked twice at index 0, first with 5 here and
            // then with 17 in decodeChars.
            chars[0] ^= 5;
        }
        return chars;
    }

    // Unmasks each character with a five-value rotating key
    private static String decodeChars(char[] chars) {
        // The array is changed in place; the key depends on the index modulo 5, so index 7 uses
        // key 75.
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning lets equal constants share one instance, although the rest of the class still
        // compares them with equals.
        return new String(chars).intern();
    }

}
