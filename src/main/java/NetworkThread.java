/*
 * One background thread handles all HTTP work from a shared queue. enqueue adds framed game
 * packets, startRequest adds plain GET checks, and run takes jobs one at a time in the order they
 * arrived. Results never reach the engine from this thread. Payment results, lost connections and
 * reply frames are each posted through Display.callSerially, so the engine handles them on the
 * event thread. A failed POST empties the queue, so packets queued behind it are dropped rather
 * than sent afterwards. setServerUrl must be called before the first packet, because post opens
 * serverUrl directly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

/**
 * The HTTP worker. Each enqueued packet is one POST to the current server URL, sent in order from
 * this thread: UTF session key, byte opcode, int length, payload. The response holds frames of
 * byte opcode, int length, payload, each handed to the engine over its own payload.
 */
public class NetworkThread implements Runnable {
    private GameEngine game;
    /**
     * Holds two job shapes, told apart by their first element: {Byte opcode, byte[] payload} for a
     * POST and {String host, String path} for a GET. The vector is also the monitor that producers
     * and the worker share.
     */
    private Vector queue = new Vector();
    private String serverUrl;

    public NetworkThread(GameEngine game) {
        this.game = game;
        // The worker starts at once and blocks on the queue until the first job arrives.
        new Thread(this).start();
    }

    public void setServerUrl(String url) {
        this.serverUrl = url;
    }

    public void enqueue(byte opcode, byte[] payload) {
        synchronized (queue) {
            queue.addElement(new Object[] { new Byte(opcode), payload });
            // Wakes the worker if it is blocked in run's wait.
            queue.notify();
        }
    }

    // one GET of http://host+path; HTTP 200 means paid
    public void startRequest(String host, String path) {
        synchronized (queue) {
            queue.addElement(new Object[] { host, path });
            queue.notify();
        }
    }

    public void run() {
        while (true) {
            Object[] job;
            synchronized (queue) {
                // Testing isEmpty in a loop covers interrupts and spurious wakeups. The job is
                // read and removed under the same lock, so producers never see a half-taken queue.
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                job = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // A String in slot 0 marks a GET from startRequest; otherwise slot 0 is a Byte opcode.
            if (job[0] instanceof String) {
                boolean paid = false;
                try {
                    // Any exception and any status other than 200 are both reported as not paid,
                    // so a GET never breaks out of the loop.
                    paid = get((String) job[0], (String) job[1]) == HttpConnection.HTTP_OK;
                } catch (Exception e) {
                }
                // Copied into a final local so the anonymous Runnable can capture it.
                final boolean result = paid;
                Display.getDisplay(LMIDlet.midlet).callSerially(new Runnable() {
                    public void run() {
                        game.onRechargeResult(result);
                    }
                });
            } else {
                byte[] reply;
                try {
                    reply = post(((Byte) job[0]).byteValue(), (byte[]) job[1]);
                } catch (Exception e) {
                    // The failed packet is not retried, and everything queued behind it is
                    // discarded before the engine is told.
                    synchronized (queue) {
                        queue.removeAllElements();
                    }
                    final String text = e.toString();
                    Display.getDisplay(LMIDlet.midlet).callSerially(new Runnable() {
                        public void run() {
                            game.onConnectionLost(text);
                        }
                    });
                    // There is no reply to dispatch, so the loop goes straight back to waiting.
                    continue;
                }
                dispatch(reply);
            }
        }
    }

    // the URL to open: through the proxy, when the proxy box is ticked and one is set
    private HttpConnection open(String url) throws java.io.IOException {
        if (game.useProxy && GameConfig.proxy != null) {
            int hostStart = url.indexOf("://") + 3;
            int pathStart = url.indexOf('/', hostStart);
            // With no slash after the host there is no path: the whole remainder becomes the
            // header value, and nothing is appended after the proxy.
            if (pathStart < 0) {
                pathStart = url.length();
            }
            HttpConnection conn = (HttpConnection) Connector.open("http://" + GameConfig.proxy + url.substring(pathStart));
            conn.setRequestProperty("X-Online-Host", url.substring(hostStart, pathStart));
            return conn;
        }
        return (HttpConnection) Connector.open(url);
    }

    private int get(String host, String path) throws java.io.IOException {
        HttpConnection conn = open("http://" + host + path);
        try {
            conn.setRequestMethod(HttpConnection.GET);
            return conn.getResponseCode();
        } finally {
            conn.close();
        }
    }

    private byte[] post(byte opcode, byte[] payload) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Body layout: writeUTF's two-byte length plus the key, one opcode byte, a four-byte
        // big-endian payload length, then the payload. For example, a 10-byte ASCII key and a
        // 5-byte payload give 2 + 10 + 1 + 4 + 5 = 22 bytes.
        out.writeUTF(game.secretKey);
        out.writeByte(opcode);
        out.writeInt(payload.length);
        out.write(payload);
        byte[] data = body.toByteArray();

        HttpConnection conn = open(serverUrl);
        byte[] reply;
        try {
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The body is built in memory first so that its exact length can go in Content-Length.
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream os = conn.openOutputStream();
            os.write(data);
            os.close();
            // A status other than 200 is turned into an IOException, so run treats it the same as
            // a network failure.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            }
            InputStream is = conn.openInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // read returns -1 at end of stream; testing > 0 also stops the loop on a zero-length
            // read.
            while ((n = is.read(chunk)) > 0) {
                all.write(chunk, 0, n);
            }
            is.close();
            reply = all.toByteArray();
        } finally {
            // Closing in finally releases the connection both on success and on every exception
            // path.
            conn.close();
        }
        return reply;
    }

    // Replies are handled on the display's event thread, after the key or command that sent the
    // request has finished: the senders set the wait bar after enqueue.
    private void dispatch(final byte[] reply) {
        // All frames of one response are handled inside this single runnable, so they reach the
        // engine one after another and in order.
        Display.getDisplay(LMIDlet.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
                    // ByteArrayInputStream.available is exact, so frames repeat until the buffer
                    // is used up. Each frame gets its own stream, so a handler cannot read into
                    // the next frame. A truncated frame throws EOFException: the rest of that
                    // response is skipped and the error is only printed.
                    while (in.available() > 0) {
                        byte op = in.readByte();
                        byte[] frame = new byte[in.readInt()];
                        in.readFully(frame);
                        game.dispatchPacket(op, new DataInputStream(new ByteArrayInputStream(frame)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
