/*
 * Base class for a protocol-specific messaging connection. Each list or send operation checks
 * readiness, consults the local buddy, permit or deny list, and asks a protected can... hook
 * whether the change was carried out; only when the hook returns true does it update the inherited
 * state through super. Subclasses supply openSocket and override the hooks, whose defaults refuse
 * every change except a nickname. Incoming events are forwarded to the gateway, and exceptions
 * thrown by the gateway are discarded. A permit mode set while offline is remembered and sent
 * again once the connection comes online.
 */
package com.bravirel.jbuddy;

import com.bravirel.base.Counters;
import com.bravirel.base.Decoder;
import com.bravirel.base.Encoder;
import com.bravirel.core.AccountManager;
import com.bravirel.core.ConnectionManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
  *   When developing the code to access a unique server, a suitable AbstractConnection class
  * must be created, overriding the functionality as necessary.
  */
public abstract class AbstractConnection extends Counters {
/**
 * Monitor that signalResult notifies; it is separate from the instance lock held by the
 * synchronized methods.
 */
private Object notifyLock;
/**
 * Thirty seconds, in milliseconds (1000 * 30 = 30000).
 */
private static final long defaultTimeout = 1000 * 30;

/**
 * Set by setPermitMode while offline and cleared by onlineChanged.
 */
protected boolean pendingPermitMode;
private long timeout;
/**
 * Volatile so a thread woken through notifyLock sees what signalResult wrote without taking the
 * instance lock.
 */
private volatile boolean signaled;
private volatile boolean lastResult;

protected static DebugMonitor debugMonitor;
/**
 * When nonzero, findAllBuddies stops after the first group, and the list-type switches return
 * false after calling their hooks.
 */
public static int breakOnFirst;

	static {
		// Boolean.getBoolean is true only when the named system property exists and equals "true"
		// ignoring case; any exception leaves the monitor off.
		String what = decodeChars(xorToChars(""));
		boolean on = false;
		try {
			on = Boolean.getBoolean(what);
		} catch (Exception e) {}
		if (on) {
			what = decodeChars(xorToChars(""));
			try {
				// The monitor URL comes from a second property and is trimmed first; a missing or
				// malformed value leaves debugMonitor null, so every use of it checks for null.
				String str = System.getProperty(what);
				try {
					if (str != null) {
						str = str.trim();
						URL url = new URL(str);
						debugMonitor = new DebugMonitor(url);
						debugMonitor.start();
					}
				} catch (MalformedURLException e) {}
			} catch (Exception e) {}
		}
	}

	/**
	 * Each constructor sets the same defaults: a fresh notify monitor, no pending permit mode and
	 * the 30-second timeout.
	 */
	public AbstractConnection(IGateway g, Encoder encoder, Decoder decoder, int protocol) {
		super(g, encoder, decoder, protocol);
		notifyLock = new Object();
		pendingPermitMode = false;
		timeout = defaultTimeout;
	}

public AbstractConnection(IGateway g, int protocol) {
	super(g, protocol);
	notifyLock = new Object();
	pendingPermitMode = false;
	timeout = defaultTimeout;
}

public AbstractConnection(IGateway g, AccountManager accounts, ConnectionManager cm, int protocol) {
	super(g, accounts, cm, protocol);
	notifyLock = new Object();
	pendingPermitMode = false;
	timeout = defaultTimeout;
}

/**
 * The inherited connect runs before the subclass opens its socket; an IOException from either
 * propagates, otherwise the result is always true.
 */
public boolean connect(String host, int port) throws IOException {
	super.connect(host, port);
	openSocket(host, port);
	return true;
}

/**
 * Both fields are written before notify so the woken thread reads the new result; notify needs
 * notifyLock's monitor and wakes at most one waiter.
 */
protected synchronized void signalResult(boolean result) {	// sync a completion success/fail signal
	signaled = true;
	lastResult = result;
	synchronized (notifyLock) {
		notifyLock.notify();
	}
}
/**
 * Does nothing unless online or connecting; otherwise logs the name and protocol name joined by
 * separator.
 */
protected synchronized void announceStatus() {
	if (!isConnected()) return;
int p = getProtocol();
	log(new StringBuffer().append(getName()).append(separator).append(protocolName(p)).toString());
}
protected void dispatchAdminMessage(IMessage message) {
	// Locking the gateway keeps admin and buddy callbacks, which both lock it, from running at the
	// same time.
	synchronized(gateway) {
		try { gateway.adminMessage(this, message); } catch (Exception e) {}
	}	
}
protected void dispatchNotice(int errno, String src) {
	dispatchAdminMessage(createAdminMessage(errno, src));
}
protected void dispatchIncomingBuddy(IBuddy buddy) {
	synchronized(gateway) {
		try { gateway.incomingBuddy(this, buddy); } catch (Exception e) {}
	}
}
/**
 * Messages refused by acceptMessage are dropped before logging; unlike the admin path, this call
 * does not lock the gateway.
 */
protected void dispatchIncomingMessage(IMessage message) {
	if (!acceptMessage(message)) {
		return;
	}
	if (debugMonitor != null) debugMonitor.logIncoming(this, message);
	try {
		gateway.incomingMessage(this, message);
	} catch (Exception e) {
	}
}
protected void dispatchCodedMessage(int errno, String text, String src) {
	dispatchIncomingMessage(createIncomingMessage(errno, text, src));
}
/**
 * Returns the entry from the first group the enumeration yields, or null when the name is in no
 * group.
 */
protected Buddy findBuddy(String who) {
	Enumeration groups = buddyList.getAllGroupsForBuddy(who);
	if (groups.hasMoreElements()) {
		String g = (String)groups.nextElement();
		return (Buddy)buddyList.getBuddyInGroup(g, who);
	}
	return null;
}
/**
 * Collects one entry per group holding the name; the list is empty when there is none.
 */
protected List findAllBuddies(String who) {
	List buds = new LinkedList();
	Object buddy;
	Enumeration groups = buddyList.getAllGroupsForBuddy(who);
	while (groups.hasMoreElements()) {
		String g = (String)groups.nextElement();
		buddy = buddyList.getBuddyInGroup(g, who);
		buds.add(buddy);
		if (breakOnFirst != 0) break;
	}
	return buds;
}
/**
 * A connection still connecting counts as connected, so disconnect and announceStatus act during
 * the handshake.
 */
protected boolean isConnected() {
	return connecting || isOnline();
}
protected synchronized void setTimeout(long timeout) {
	this.timeout = timeout;
}
/**
 * Default hooks return false, so the base class changes nothing unless a subclass confirms the
 * operation.
 */
protected boolean canAddBuddy(String who, String nick, String group) throws IOException {
	return false;
}
protected boolean canAddDeny(String who, String nick, String group) throws IOException {
	return false;
}
protected boolean canAddPermit(String who, String nick, String group) throws IOException {
	return false;
}
protected abstract void openSocket(String host, int port) throws IOException;
protected void onDisconnect() throws IOException {}
protected boolean canRemoveBuddy(String who, String group) throws IOException {
	return false;
}
protected boolean canRemoveDeny(String who, String group) throws IOException {
	return false;
}
protected boolean canRemovePermit(String who, String group) throws IOException {
	return false;
}
protected boolean canSendIM(String to, String text) throws IOException {
	return false;
}
protected boolean canSetNickName(String nick) throws IOException {
	return true;
}
protected boolean canSetPermitMode(int mode) throws IOException {
	return false;
}

/**
 * Adding a name already in that group returns false without calling the hook; for example, adding
 * "bob" to "Friends" twice yields false the second time.
 */
public synchronized boolean addBuddy(String who, String nick, String group) throws IOException {
	boolean ret;

	checkReady();
Object existing = getBuddyList().getBuddyInGroup(group, who);
	if (existing != null) ret = false;
	else {
		ret = canAddBuddy(who, nick, group);
		if (ret) {
			super.addBuddy(who, nick, group);
		}
	}
	return ret;
}
/**
 * breakOnFirst is copied once so every branch sees the same value; when it is zero, only the hook
 * matching the list type runs, and its result decides whether super updates the list.
 */
public synchronized boolean addBuddyToList(IBuddy buddy, IBuddyList list) throws IOException {
	int breakFlag = breakOnFirst;
	boolean ret;

	checkReady();
	if (list.getBuddyInGroup(buddy.getGroup(), buddy.getName()) != null) return false;
	// list type 1 is the buddy list, 2 the permit list, 3 the deny list
	switch (list.getListType()) {
	case 1:
		ret = canAddBuddy(buddy.getName(), buddy.getNickName(), buddy.getGroup());
		if (breakFlag == 0) break;
		canAddDeny(buddy.getName(), buddy.getNickName(), buddy.getGroup());
		canAddPermit(buddy.getName(), buddy.getNickName(), buddy.getGroup());
		return false;
	case 2:
		ret = canAddPermit(buddy.getName(), buddy.getNickName(), buddy.getGroup());
		if (breakFlag != 0) return false;
		break;
	case 3:
		ret = canAddDeny(buddy.getName(), buddy.getNickName(), buddy.getGroup());
		if (breakFlag == 0) break;
		canAddPermit(buddy.getName(), buddy.getNickName(), buddy.getGroup());
		return false;
	default:
		return false;	// can't add buddy and don't know why
	}
	if (ret) {
		super.addBuddyToList(buddy, list);
	}
	return ret;
}
public synchronized boolean addDeny(String who, String nick, String group) throws IOException {
	boolean ret;

	checkReady();
Object existing = getDenyList().getBuddyInGroup(group, who);
	if (existing != null) ret = false;
	else {
		ret = canAddDeny(who, nick, group);
		if (ret) {
			super.addDeny(who, nick, group);
		}
	}
	return ret;
}
public synchronized boolean addPermit(String who, String nick, String group) throws IOException {
	boolean ret;

	checkReady();
Object existing = getPermitList().getBuddyInGroup(group, who);
	if (existing != null) ret = false;
	else {
		ret = canAddPermit(who, nick, group);
		if (ret) {
			super.addPermit(who, nick, group);
		}
	}
	return ret;
}
/**
 * Skips everything when already disconnected; an IOException from onDisconnect is ignored because
 * the inherited disconnect has already run.
 */
public synchronized void disconnect() {
	if (isConnected()) {
		super.disconnect();
		try { onDisconnect(); } catch (IOException e) {}
	}
}
/**
 * Removing a name absent from the group returns false and never calls the hook.
 */
public synchronized boolean removeBuddy(String who, String group) throws IOException {
	boolean ret;

	checkReady();
Object buddy = getBuddyList().getBuddyInGroup(group, who);
	if (buddy == null) ret = false;
	else {
		ret = canRemoveBuddy(who, group);
		if (ret) {
			super.removeBuddy(who, group);
		}
	}
	return ret;
}
public synchronized boolean removeBuddyFromList(IBuddy buddy, IBuddyList list) throws IOException {
	int breakFlag = breakOnFirst;
	boolean ret;

	checkReady();
	if (list.getBuddyInGroup(buddy.getGroup(), buddy.getName()) == null) return false;
	// list type 1 is the buddy list, 2 the permit list, 3 the deny list
	switch (list.getListType()) {
	case 1:
		ret = canRemoveBuddy(buddy.getName(), buddy.getGroup());
		if (breakFlag == 0) break;
		canRemoveDeny(buddy.getName(), buddy.getGroup());
		canRemovePermit(buddy.getName(), buddy.getGroup());
		return false;
	case 2:
		ret = canRemovePermit(buddy.getName(), buddy.getGroup());
		if (breakFlag != 0) return false;
		break;
	case 3:
		ret = canRemoveDeny(buddy.getName(), buddy.getGroup());
		if (breakFlag == 0) break;
		canRemovePermit(buddy.getName(), buddy.getGroup());
		return false;
	default:
		return false;   // can't delete buddy and don't know why
	}
	if (ret) {
		super.removeBuddyFromList(buddy, list);
	}
	return ret;
}
public synchronized boolean removeDeny(String who, String group) throws IOException {
	boolean ret;

	checkReady();
Object buddy = getDenyList().getBuddyInGroup(group, who);
	if (buddy == null) ret = false;
	else {
		ret = canRemoveDeny(who, group);
		if (ret) {
			super.removeDeny(who, group);
		}
	}
	return ret;
}
public synchronized boolean removePermit(String who, String group) throws IOException {
	boolean ret;

	checkReady();
Object buddy = getPermitList().getBuddyInGroup(group, who);
	if (buddy == null) ret = false;
	else {
		ret = canRemovePermit(who, group);
		if (ret) {
			super.removePermit(who, group);
		}
	}
	return ret;
}
/**
 * The inherited send must succeed first; the hook receives the encoded text, while the monitor
 * logs the original text.
 */
public synchronized boolean sendIM(String to, String text) throws IOException {
	checkReady();
boolean ret = super.sendIM(to, text);
	if (ret) {
		ret = canSendIM(to, encodeText(text));
		if (ret) {
			if (debugMonitor != null) {
				Message msg = createOutgoingMessage(0, to, text);
				debugMonitor.logOutgoing(this, msg);
			}
		}
	}
	return ret;
}
/**
 * No can... hook applies here; the monitor logs the message only when the inherited send returns
 * true.
 */
public synchronized boolean sendMessage(IMessage message) throws Exception {
	checkReady();
boolean ret = super.sendMessage(message);
	if (ret) {
		if (debugMonitor != null) {
			debugMonitor.logOutgoing(this, message);
		}
	}
	return ret;
}
/**
 * An IOException from the hook or from super is turned into false instead of propagating.
 */
public synchronized boolean setNickName(String nick) throws IOException {
	try {
		if (!canSetNickName(nick)) return false;
		super.setNickName(nick);
		return true;
	} catch (IOException e) {
		return false;
	}
}
/**
 * The inherited mode is stored even while offline; the pending flag makes onlineChanged send it
 * once the connection comes online.
 */
public synchronized boolean setPermitMode(int mode) {
	boolean ok;

	try {
		if (!canSetPermitMode(mode)) {
			ok = false;
		} else {
			super.setPermitMode(mode);
			if (!isOnline()) {
				pendingPermitMode = true;	// store it until they come online
			}
			ok = true;
		}
	} catch (IOException e) { ok = false; }
	return ok;
}
/**
 * On coming online with a pending mode, the flag is cleared and the stored mode is sent again,
 * ignoring the hook's result; going offline clears the flag.
 */
protected synchronized void onlineChanged(boolean connected) {
	super.onlineChanged(connected);
	if (connected) {
		if (!pendingPermitMode) return;
		pendingPermitMode = false;
		try {
			int pm = getPermitMode();
			canSetPermitMode(pm);
			return;
		} catch (IOException e) {
			if (breakOnFirst == 0) return;
		}
	}
	pendingPermitMode = false;
}
	/**
	 * Text placed between the name and the protocol name in announceStatus.
	 */
	private static String separator = decodeChars(xorToChars(""));
/**
 * Only a one-character string is changed, by XOR with 'n'; strings of any other length come back
 * as plain characters.
 */
private static char[] xorToChars(String s) {
char[] chars = s.toCharArray();
int l = chars.length;

	if (l == 1) {
		chars[0] = (char)(chars[0] ^ 'n');
	}
	return chars;
}
	/**
	 * XORs each character in place with a key picked by its index mod 5 from '0', '1', '3', 'T',
	 * 'n'; index 7 gives 7 % 5 = 2, key '3'. The result is interned.
	 */
	private static String decodeChars(char[] chars) {
int l = chars.length;

	for (int i=0; i < l; i++) {
		char ch = chars[i];
	char key;
		switch (i % 5) {
		case 0: key = '0'; break;
		case 1: key = '1'; break;
		case 2: key = '3'; break;
		case 3: key = 'T'; break;
		default: key = 'n'; break;
		}
		ch = (char)(ch ^ key);
		chars[i] = ch;
	}
	return new String(chars).intern();
}
}
