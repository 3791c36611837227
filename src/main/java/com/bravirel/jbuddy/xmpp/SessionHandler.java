/*
 * Factory for outgoing file sessions, keyed by recipient JID and file; creating one may throw
 * IOException.
 */
package com.bravirel.jbuddy.xmpp;

import com.bravirel.jbuddy.filetransfer.IFileSession;

import java.io.File;
import java.io.IOException;

/** Creates the sessions that offer files to buddies. */
public interface SessionHandler {
    IFileSession createFileSession(String jid, File file) throws IOException;
}
