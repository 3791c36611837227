/*
 * Holds the part of a client that does not depend on the protocol: account, gateway, buddy, permit
 * and deny lists, status, nickname and settings. It implements the IClient calls as local
 * bookkeeping that a protocol subclass builds on. A subclass calls connect here first, which
 * throws if the client is already online and marks it as connecting, and later calls
 * setOnline(true) once logged in. Outgoing text goes through encodeText, incoming text goes
 * through the decoder in createIncomingMessage, and acceptMessage drops senders on the deny list.
 * keepAliveInterval and the transfer port fields stay zero until loadSettings runs.
 */
package com.bravirel.base;

import com.bravirel.core.AccountManager;
import com.bravirel.core.ConnectionManager;
import com.bravirel.jbuddy.Buddy;
import com.bravirel.jbuddy.BuddyList;
import com.bravirel.jbuddy.IBuddy;
import com.bravirel.jbuddy.IBuddyList;
import com.bravirel.jbuddy.IClient;
import com.bravirel.jbuddy.IGateway;
import com.bravirel.jbuddy.IMessage;
import com.bravirel.jbuddy.ITextMessage;
import com.bravirel.jbuddy.Message;
import com.bravirel.jbuddy.filetransfer.IFileSessionInvitationListener;
import com.bravirel.logging.Logger;

import java.io.IOException;
import java.util.Properties;

/**
 * The base of every client: its account, its buddy, permit and deny lists, its status and
 * settings, and the network-independent part of each call that a client makes.
 */
public abstract class Counters implements IClient {
    protected IGateway gateway;
    /**
     * True from connect until the next setOnline call; volatile, so a thread that reads it without
     * a lock still sees the latest value.
     */
    protected volatile boolean connecting;
    /**
     * The list types 1, 2 and 3 are what addBuddyToList maps back to 'b', 'p' and 'd' through
     * getListType() - 1.
     */
    protected BuddyList buddyList = new BuddyList(1);
    protected BuddyList permitList = new BuddyList(2);
    protected BuddyList denyList = new BuddyList(3);
    protected String userName;
    protected String password;
    protected int permitMode;
    /**
     * Set by loadSettings; if no maximum is configured it equals the minimum, giving a one-port
     * range, and both are 0 when neither is set.
     */
    protected int transferPortMin;
    protected int transferPortMax;
    /**
     * Set by loadSettings, default 60; no unit is fixed here.
     */
    protected int keepAliveInterval;
    protected IFileSessionInvitationListener invitationListener;

    /**
     * Fixed for the life of the client; protocolName turns 50 into Jabber and any other value into
     * a number.
     */
    private final int protocol;
    /**
     * Both codecs are set only by the four-argument codec constructor; when they are null, text
     * passes through unchanged in both directions.
     */
    private Encoder encoder;
    private Decoder decoder;
    /**
     * Set only by the account constructor; readUserName and readPassword call methods on accounts,
     * and loadSettings skips its copy step when connections is null.
     */
    private AccountManager accounts;
    private ConnectionManager connections;
    /**
     * Starts empty, so getSetting returns the defaults until loadSettings replaces it with the
     * connection manager's own Properties object, which is then shared with that manager rather
     * than copied.
     */
    private Properties settings = new Properties();
    /**
     * Volatile, so isOnline is current on any thread; it changes only through setOnline.
     */
    private volatile boolean online;
    private String nickName;
    private int status;
    private String statusText = "";
    private int limit;

    /**
     * Calls the two-argument constructor first, so gateway and protocol are set before the codec
     * fields.
     */
    public Counters(IGateway gateway, Encoder encoder, Decoder decoder, int protocol) {
        this(gateway, protocol);
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public Counters(IGateway gateway, int protocol) {
        this.gateway = gateway;
        this.protocol = protocol;
    }

    public Counters(IGateway gateway, AccountManager accounts, ConnectionManager connections, int protocol) {
        this(gateway, protocol);
        this.accounts = accounts;
        this.connections = connections;
    }

    /**
     * Only checks the state: it throws when already online, otherwise marks the client as
     * connecting and returns true. host and port are unused here, and a subclass does the network
     * work and later calls setOnline.
     */
    public boolean connect(String host, int port) throws IOException {
        if (isOnline()) {
            throw new IOException("already online: " + getName());
        }
        connecting = true;
        return true;
    }

    public void disconnect() {
        // Goes through setOnline, so connecting is cleared as well, and onlineChanged fires only
        // if the client was online.
        setOnline(false);
    }

    public boolean isOnline() {
        return online;
    }

    protected void setOnline(boolean online) {
        // Cleared even when online does not change, so a failed attempt that calls
        // setOnline(false) still ends the connecting state.
        connecting = false;
        // The comparison stops repeated calls from logging again: calling setOnline(true) twice
        // logs a single online line.
        if (this.online != online) {
            this.online = online;
            onlineChanged(online);
        }
    }

    protected void onlineChanged(boolean connected) {
        log(getName() + (connected ? " online" : " offline"));
    }

    /**
     * Guard for calls that need a live session; setStatus runs it first.
     */
    protected void checkReady() throws IOException {
        if (!isOnline()) {
            throw new IOException("not online: " + getName());
        }
    }

    public String getName() {
        return userName;
    }

    public int getProtocol() {
        return protocol;
    }

    public static String protocolName(int protocol) {
        // Example: 50 gives "Jabber", and 5 gives "protocol 5".
        return protocol == 50 ? "Jabber" : "protocol " + protocol;
    }

    protected void log(String text) {
        Logger.getLogger(getClass()).log(text);
    }

    /**
     * Throws NullPointerException unless the account constructor supplied accounts.
     */
    protected String readUserName() {
        return accounts.getUserName();
    }

    protected String readPassword() {
        return accounts.getPassword();
    }

    protected String getPassword() {
        return password;
    }

    /** A limit that the client sets; nothing in these files reads it. */
    protected void setLimit(int limit) {
        this.limit = limit;
    }

    /** Reads the settings that every client has from the connection manager's settings. */
    public synchronized void loadSettings() {
        // With no connection manager the current settings stay in place, so the defaults below
        // apply.
        if (connections != null) {
            settings = connections.getSettings();
        }
        keepAliveInterval = getIntSetting("keepAliveInterval", 60);
        transferPortMin = getIntSetting("transferPortMin", 0);
        // Read after transferPortMin so that its default is the value just loaded: with only
        // transferPortMin=6000 set, the range is 6000 to 6000.
        transferPortMax = getIntSetting("transferPortMax", transferPortMin);
    }

    protected String getSetting(String key, String defaultValue) {
        return settings.getProperty(key, defaultValue);
    }

    /**
     * A missing key falls back to the default in string form; blank or non-numeric text also gives
     * the default. For keepAliveInterval, " 90 " gives 90 after trim, while "abc" gives 60.
     */
    protected int getIntSetting(String key, int defaultValue) {
        try {
            return Integer.parseInt(getSetting(key, "" + defaultValue).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public BuddyList getBuddyList() {
        return buddyList;
    }

    public BuddyList getPermitList() {
        return permitList;
    }

    public BuddyList getDenyList() {
        return denyList;
    }

    /**
     * Hook for subclasses: kind is 'b', 'p' or 'd' for the target list and is ignored here.
     */
    protected Buddy createBuddy(char kind, String name, String group) {
        return new Buddy(name, group);
    }

    /**
     * Builds a new Buddy on every call, and BuddyList keys buddies by name, so adding a name again
     * to the same group replaces the earlier entry.
     */
    private void addTo(BuddyList list, char kind, String who, String nick, String group) {
        Buddy b = createBuddy(kind, who, group);
        b.setNickName(nick);
        list.addToGroup(group, b);
    }

    public boolean addBuddy(String who, String nick, String group) throws IOException {
        addTo(buddyList, 'b', who, nick, group);
        return true;
    }

    public boolean addPermit(String who, String nick, String group) throws IOException {
        addTo(permitList, 'p', who, nick, group);
        return true;
    }

    public boolean addDeny(String who, String nick, String group) throws IOException {
        addTo(denyList, 'd', who, nick, group);
        return true;
    }

    public boolean addBuddyToList(IBuddy buddy, IBuddyList list) throws IOException {
        // Maps list types 1, 2 and 3 to 'b', 'p' and 'd'; any other type makes charAt throw
        // StringIndexOutOfBoundsException, and a list that is not a BuddyList fails the cast.
        addTo((BuddyList) list, "bpd".charAt(list.getListType() - 1), buddy.getName(), buddy.getNickName(), buddy.getGroup());
        return true;
    }

    /**
     * Changes only the local list; an unknown name or group does nothing.
     */
    public boolean removeBuddy(String who, String group) throws IOException {
        buddyList.removeFromGroup(group, who);
        return true;
    }

    public boolean removePermit(String who, String group) throws IOException {
        permitList.removeFromGroup(group, who);
        return true;
    }

    public boolean removeDeny(String who, String group) throws IOException {
        denyList.removeFromGroup(group, who);
        return true;
    }

    /**
     * Removes the entry found by the buddy's own group and name; the cast requires a BuddyList.
     */
    public boolean removeBuddyFromList(IBuddy buddy, IBuddyList list) throws IOException {
        ((BuddyList) list).removeFromGroup(buddy.getGroup(), buddy.getName());
        return true;
    }

    /** Whether an instant message may go out: the base has nothing against it. */
    public boolean sendIM(String to, String text) throws IOException {
        // Sends nothing itself and always returns true; the actual sending is left to a subclass.
        return true;
    }

    public boolean sendMessage(IMessage message) throws Exception {
        // A message that is not text goes out with empty text; the type, recipient and text are
        // passed to the abstract three-argument form.
        String text = (message instanceof ITextMessage) ? ((ITextMessage) message).getText() : "";
        return sendMessage(message.getType(), message.getTo(), text);
    }

    /** Sends a message of the given type (0 an IM, 5 subscribed, 6 unsubscribed, 7 subscribe). */
    protected abstract boolean sendMessage(int type, String to, String text) throws IOException;

    /**
     * Stored locally only, and always succeeds.
     */
    public boolean setNickName(String nick) throws IOException {
        nickName = nick;
        return true;
    }

    public String getNickName() {
        return nickName;
    }

    public boolean setPermitMode(int mode) throws IOException {
        permitMode = mode;
        return true;
    }

    public int getPermitMode() {
        return permitMode;
    }

    /** The base knows no status of its own: a client that does not override a status code refuses it. */
    public boolean setStatus(int status, String text) throws IOException {
        // Throws when offline before it refuses, so an offline caller gets an IOException rather
        // than false.
        checkReady();
        return false;
    }

    /**
     * Records a status a subclass has applied; setStatus here never calls it.
     */
    protected void updateStatus(int status, String text) {
        this.status = status;
        this.statusText = text;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setInvitationListener(IFileSessionInvitationListener listener) {
        invitationListener = listener;
    }

    protected String encodeText(String text) {
        // Returns the text unchanged when no encoder was given.
        return encoder == null ? text : encoder.encode(text);
    }

    protected IMessage createIncomingMessage(int type, String text, String from) {
        // The decoder applies to incoming text only; the recipient is set to this client's name.
        return new Message(type, from, getName(), decoder == null ? text : decoder.decode(text));
    }

    protected Message createOutgoingMessage(int type, String to, String text) {
        // The text goes in as given, without passing through encodeText.
        return new Message(type, getName(), to, text);
    }

    protected IMessage createAdminMessage(int type, String from) {
        // Admin notices always carry empty text.
        return new Message(type, from, getName(), "");
    }

    /** Messages from a buddy on the deny list are dropped. */
    protected boolean acceptMessage(IMessage message) {
        String from = message.getFrom();
        // A null sender always passes. Any other sender is dropped if it appears in any deny-list
        // group, matched by exact name.
        return from == null || !denyList.getAllGroupsForBuddy(from).hasMoreElements();
    }
}
