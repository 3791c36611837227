/*
 * Represents one file transfer in either direction, built by one of two constructors. An outgoing
 * session holds our file and takes its recipient from the session id; send passes it to the client
 * to offer. An incoming session holds the parsed offer: accept downloads the file and refuse
 * declines it, each replying through the client. The state starts at PENDING and becomes DONE or
 * FAILED here or in IqListener; it is volatile so that a value set on a listener thread is seen by
 * readers.
 */
package com.bravirel.jbuddy.xmpp;

import com.bravirel.jbuddy.filetransfer.IFileSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A file offered out of band: a file of ours, served by the FileSessionRegistry to its recipient,
 * or an offer that a buddy sent us, fetched from its URL when it is accepted.
 */
public class FileSession implements IFileSession {
    private final XmppBuddyClient client;
    private final File file;
    private final String recipient;
    private final FileOfferIq offer;
    private String sessionId;
    private String packetId;
    private volatile int state = PENDING;

    /** A file of ours for the recipient that the session id names. */
    public FileSession(XmppBuddyClient client, String sessionId, File file) {
        this.client = client;
        this.sessionId = sessionId;
        this.recipient = sessionId;
        this.file = file;
        this.offer = null;
    }

    /** An offer that a buddy sent us. */
    FileSession(XmppBuddyClient client, FileOfferIq offer) {
        this.client = client;
        this.offer = offer;
        // The offer's packet id serves as the session id, and this client's own name serves as the
        // recipient.
        this.sessionId = offer.getPacketID();
        this.recipient = client.getName();
        this.file = null;
    }

    public void send() throws IOException {
        client.sendFileOffer(this);
    }

    public void accept(File to) throws IOException {
        try {
            // An IOException from opening the URL or from copying sends a not-found reply, sets
            // FAILED and is rethrown. So the acknowledgement and DONE come only after the whole
            // file has been written.
            InputStream in = new URL(offer.getUrl()).openStream();
            try (OutputStream out = new FileOutputStream(to)) {
                in.transferTo(out);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            client.replyNotFound(offer);
            state = FAILED;
            throw e;
        }
        client.acknowledgeFile(offer);
        state = DONE;
    }

    public void refuse() {
        client.replyNotAcceptable(offer);
        state = FAILED;
    }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public void setPacketId(String packetId) { this.packetId = packetId; }
    public String getRecipient() { return recipient; }
    public File getFile() { return file; }
    public int getState() { return state; }
    void setState(int state) { this.state = state; }

    public String getFileName() {
        // Takes the text after the last slash of the offer's URL, so a URL ending in /files/a.txt
        // gives a.txt.
        return file != null ? file.getName() : offer.getUrl().substring(offer.getUrl().lastIndexOf('/') + 1);
    }

    public String getDescription() {
        return file != null ? file.getName() : offer.getDescription();
    }

    public long getFileSize() {
        return file != null ? file.length() : offer.getFileSize();
    }
}
