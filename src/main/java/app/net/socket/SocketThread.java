/*
 * Serves one listening TCP port: run binds, accepts a single peer, calls the acceptor, and then
 * splits the incoming stream into packets of a 20-byte MessageHeader and a body whose length the
 * header gives, posting each as a PacketBuffer Message to readHandler. Port 51836 buffers the
 * stream in a 5 MiB staging buffer and drains complete packets from it; other ports read
 * incrementally through readHeader and readBody, keeping progress in fields. Outgoing data goes
 * through writeHandler on its own HandlerThread. shutdown, called from another thread, closes the
 * sockets to unblock run and waits for status to reach STATUS_DISCONNECTED.
 */
package app.net.socket;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import app.engine.Session;
import app.engine.config.ServerConfig;
import app.protocol.PacketBuffer;
import device.protocol.model.InfoPacket;
import device.protocol.model.MessageHeader;
import device.protocol.model.MessageId;
import device.protocol.model.TouchReport;
import app.net.socket2.SocketState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import timber.log.Timber;

public class SocketThread extends Thread {

    /**
     * Upper bound for a body length, checked by checkBodyLength, and the size of the staging
     * buffer, so a maximal body fits once its header has been compacted out.
     */
    private static final int MAX_BODY_SIZE = 5 * 1024 * 1024;

    public final int port;

    public final SocketRole role;

    /**
     * Bytes of the current header or body received so far on the incremental path; reset to 0 at
     * each header/body switch.
     */
    public int bytesRead;

    public boolean expectingHeader;

    /**
     * Set by shutdown and ConnectionManager.stop to keep the disconnect broadcast from being sent;
     * run resets it to false when it starts.
     */
    public boolean stopRequested;

    /**
     * One 20-byte buffer reused for every header: it fills in write mode, is flipped when handed
     * to PacketBuffer.obtain and is cleared afterwards.
     */
    public ByteBuffer headerBuffer;

    /**
     * Comes from ByteBufferPool.acquire with its limit equal to the body length; null while a
     * header is expected.
     */
    public ByteBuffer bodyBuffer;

    /**
     * Goes DISCONNECTED, CONNECTED after the acceptor returns, DISCONNECTING in run's finally,
     * then DISCONNECTED; shutdown polls it.
     */
    public SocketStatus status = SocketStatus.STATUS_DISCONNECTED;

    /**
     * ConnectionManager polls this from another thread to see when the data listener is bound.
     */
    public ServerSocket serverSocket = null;

    public Socket connectedSocket = null;

    public DataInputStream inputStream = null;

    public DataOutputStream outputStream = null;

    public ConnectionManager.Acceptor acceptor = null;

    /**
     * Required: run throws RuntimeException after connecting if this is null.
     */
    public Handler readHandler = null;

    public HandlerThread writerThread;

    /**
     * Created in run, so it is null until the thread starts; what 0 carries a byte array, what 1 a
     * MessageId value in arg1 with a matching object.
     */
    public Handler writeHandler;

    public byte[] transferBuffer = new byte[1024 * 128];

    public SocketThread(final int port, final String sessDesc, final SocketRole role) {
        this.port = port;
        this.role = role;
        this.writerThread = new HandlerThread(role + " SOCKET Writer",
                Process.THREAD_PRIORITY_DISPLAY);
    }

    /**
     * Closing the sockets makes a blocked accept or read in run throw, which is how shutdown ends
     * the thread; fields are nulled even when close fails.
     */
    public final void closeSockets() {
        if (connectedSocket != null) {
            try {
                if (!connectedSocket.isClosed()) {
                    connectedSocket.close();
                }
            } catch (IOException e) {
                Timber.d(e, "failed to close connectedSocket", new Object[0]);
            } finally {
                connectedSocket = null;
            }
        }

        if (serverSocket != null) {
            try {
                if (!serverSocket.isClosed()) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                Timber.d(e, "failed to close listenerSocket", new Object[0]);
            } finally {
                serverSocket = null;
            }
        }
    }

    public void shutdown() {
        stopRequested = true;
        closeSockets();
        this.interrupt();

        // Polls status 300 times at 100 ms and returns after that even if run has not finished.
        int tryCounter = 300;
        while (this.status != SocketStatus.STATUS_DISCONNECTED) {
            if (tryCounter-- > 0) {
                SystemClock.sleep(100);
                continue;
            }

            break;
        }
    }

    public final void notifyAcceptor() throws IOException {
        if (acceptor != null) {
            acceptor.accept(connectedSocket, inputStream, outputStream);
        } else {
            Timber.w("acceptor object is not exist. on %s .", new Object[]{role});
        }
    }


    @Override
    public void run() {
        // Started before the Handler is built because getLooper blocks until the writer thread has
        // its Looper.
        writerThread.start();

        writeHandler = new Handler(writerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        byte[] bytesToSend = (byte[]) msg.obj;
                        outputStream.write(bytesToSend);
                    } else if (msg.what == 1) {
                        // Ordinal 11 must carry an InfoPacket and 20 a TouchReport; each is handed
                        // back to its pool or released after writing, and other ids are ignored.
                        final MessageId messageId = MessageId.fromValue(msg.arg1);

                        // cases are ordinals of MessageId
                        switch (messageId.ordinal()) {
                            case 11:
                                InfoPacket infoPacket = (InfoPacket) msg.obj;
                                outputStream.write(infoPacket.encode());
                                InfoPacket.POOL.release(infoPacket);
                                break;
                            case 20:
                                TouchReport touchReport = (TouchReport) msg.obj;
                                outputStream.write(touchReport.toBytes());
                                touchReport.release();
                                break;
                        }
                    }
                } catch (IOException e) {
                    Timber.d(e, "failed to write ( %s ) socket", new Object[]{role});
                }
            }
        };

        final Intent intent = new Intent("com.jalvalio.ntwomon.CORE_STATE");

        status = SocketStatus.STATUS_DISCONNECTED;
        stopRequested = false;

        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            // Timeout 0 means accept and reads block with no limit; only closing the socket or the
            // peer ends them.
            serverSocket.setSoTimeout(0);
            // Set before bind so that the buffer size applies to accepted sockets.
            serverSocket.setReceiveBufferSize(1024 * 1024);
            serverSocket.bind(new InetSocketAddress(port));
            connectedSocket = serverSocket.accept();
            connectedSocket.setSoTimeout(0);
            connectedSocket.setReceiveBufferSize(1024 * 1024 * 3);
            connectedSocket.setSendBufferSize(1024 * 1024);
            connectedSocket.setTcpNoDelay(true);
            // Linger 0 makes close reset the connection at once, discarding unsent data.
            connectedSocket.setSoLinger(true, 0);
            inputStream = new DataInputStream(connectedSocket.getInputStream());
            outputStream = new DataOutputStream(connectedSocket.getOutputStream());

            // Runs before status becomes CONNECTED and before any read, so for the control socket
            // the data thread is started first.
            notifyAcceptor();

            status = SocketStatus.STATUS_CONNECTED;

            if (readHandler == null) {
                throw new RuntimeException("ReadHandler is not exist");
            }

            this.expectingHeader = true;
            this.bytesRead = 0;
            this.headerBuffer = ByteBuffer.allocate(20);
            this.bodyBuffer = null;

            int bRead = 0;
            byte[] buffer = new byte[1024 * 1024];
            // Staging buffer kept in write mode: its position is the number of buffered,
            // unconsumed bytes.
            ByteBuffer sExtraLarge = ByteBuffer.allocate(MAX_BODY_SIZE);
            byte[] tByteBuff = new byte[20];
            // 0 waits for a 20-byte header, 1 waits for the body of message.
            int readState = 0;

            MessageHeader message = null;

            while (connectedSocket != null && !connectedSocket.isClosed()) {
                // data port: collect the stream and split it into header and body packets
                if (this.port == 51836) {
                    // Reads no more than the staging buffer can take, so the put below cannot
                    // overflow.
                    bRead = inputStream.read(buffer, 0,
                            Math.min(buffer.length, sExtraLarge.remaining()));
                    if (bRead < 0) {
                        Timber.e("read_len: %d", new Object[]{bRead});
                        break;
                    }

                    sExtraLarge.put(buffer, 0, bRead);

                    // Drains every complete packet already buffered, leaving the loop when the
                    // next header or body is still partial.
                    while(true) {
                        if (readState == 0) {
                            if (sExtraLarge.position() >= 20) {
                                // Example: with 50 bytes buffered, flip sets limit 50, the get
                                // takes 20, and compact moves the other 30 to the front with
                                // position 30, back in write mode.
                                sExtraLarge.flip();
                                sExtraLarge.get(tByteBuff, 0, 20);
                                sExtraLarge.compact();

                                message = new MessageHeader(tByteBuff);
                                checkBodyLength(message.length);
                                Message msg2 = null;
                                // A header-only packet is posted at once, skips frame tracking and
                                // stays in state 0.
                                if (message.length == 0) {
                                    msg2 = Message.obtain();
                                    msg2.obj = PacketBuffer.obtain(message.encode(), null);
                                    msg2.what = message.messageType.getValue();
                                    readHandler.sendMessage(msg2);
                                    continue;
                                }

                                long now = SystemClock.elapsedRealtime();
                                Session.frameTracker.addFrame(message.sequence, message.length, now);
                                readState = 1;
                                continue;
                            }

                            break;
                        } else if (readState == 1) {
                            // Example: a 100000-byte body with 30000 bytes buffered breaks out to
                            // read more; once 100000 are buffered the body is copied out.
                            if (sExtraLarge.position() >= message.length) {
                                Session.logger.tick();
                                Session.ffmpeg.increaseDelayedFrameCount();
                                // The pooled buffer may be larger than the body, but its limit
                                // equals message.length.
                                ByteBuffer messageBodyBuffer = ByteBufferPool.acquire(message.length);
                                byte[] byteArr = messageBodyBuffer.array();
                                sExtraLarge.flip();
                                sExtraLarge.get(byteArr, 0, message.length);
                                sExtraLarge.compact();
                                Message msg2 = Message.obtain();
                                msg2.obj = PacketBuffer.obtain(message.encode(), messageBodyBuffer);
                                msg2.what = message.messageType.getValue();
                                long now = SystemClock.elapsedRealtime();
                                Session.frameTracker.setFrameEnd(message.sequence, message.length, now);
                                now = SystemClock.elapsedRealtime();
                                Session.frameTracker.setFrameRenderTime(message.sequence, now);
                                readHandler.sendMessage(msg2);
                                message = null;
                                readState = 0;
                                continue;
                            }

                            break;

                        }
                    }
                } else {
                    // One read per pass; a negative result means end of stream and ends the loop.
                    if ((expectingHeader ? readHeader(inputStream) : readBody(headerBuffer, inputStream)) < 0) {
                        Timber.e("socket ( %s ) disconnected", new Object[]{role});
                        break;
                    }
                }
            }
        } catch (IOException ioe) {
            // Also reached when shutdown closes the sockets and when checkBodyLength rejects a
            // length; the extra set here is only sent if the broadcast below runs.
            Timber.d(ioe, "MSG : %s on ( %s )", new Object[]{ioe.getLocalizedMessage(), role});
            intent.putExtra("IOException", new IOException(Session.translate("S0043"), ioe.getCause()));
        } finally {
            status = SocketStatus.STATUS_DISCONNECTING;
            // Queued writes are removed before the writer quits.
            writeHandler.removeCallbacksAndMessages(null);
            writerThread.quitSafely();
            closeSockets();

            /**
             * If we closed the connection because user request,
             * there is no reason to send broadcast intent to session
             * controller.
             * */
            if (!stopRequested && role == SocketRole.CONTROL) {
                try {
                    intent.putExtra("ROLE", role).putExtra("STATE", SocketState.
                            SOCKET_DISCONNECTED);
                    Session.bus.sendBroadcast(intent);
                } catch (NoSuchElementException e) {
                    Timber.e(e, "failed to get LocalBroadcastManager instance", new Object[0]);
                }
            }
        }

        // Reached when run ends normally or through an IOException; a RuntimeException leaves
        // status at STATUS_DISCONNECTING.
        status = SocketStatus.STATUS_DISCONNECTED;
    }

    /**
     * Reads at most the rest of the body, capped at 128 KiB per call; example: a 300000-byte body
     * takes at least three reads of 131072, 131072 and 37856 bytes. When the body is complete it
     * posts header and body together and switches back to header mode.
     */
    public final int readBody(final ByteBuffer headerBuffer, final DataInputStream input) throws IOException {
        int remained = bodyBuffer.limit() - bytesRead;
        int toRead = remained < transferBuffer.length ? remained : transferBuffer.length;

        final int l = input.read(transferBuffer, 0, toRead);
        // 0 or -1 is returned untouched; -1 ends run's loop.
        if (l <= 0) {
            return l;
        }

        bodyBuffer.put(transferBuffer, 0, l);
        bytesRead += l;

        if (bytesRead == bodyBuffer.limit()) {
            if (Session.display.buildMode == ServerConfig.BuildMode.DEBUG) {
                Timber.v("SIZ %s", new Object[]{bodyBuffer.limit()});
            }

            // headerBuffer still has position 20 here; it is flipped only after the header is
            // parsed.
            MessageHeader message = new MessageHeader(headerBuffer);
            Message msg = Message.obtain();
            headerBuffer.flip();
            msg.obj = PacketBuffer.obtain(headerBuffer, bodyBuffer);
            msg.what = message.messageType.getValue();
            readHandler.sendMessage(msg);

            bodyBuffer = null;

            headerBuffer.clear();

            expectingHeader = true;
            bytesRead = 0;
        }

        return l;
    }

    /**
     * Collects the 20 header bytes across as many reads as the stream needs, since each read asks
     * only for the bytes still missing.
     */
    public final int readHeader(DataInputStream input) throws IOException {
        int remained = 20 - bytesRead;

        int toRead = remained < transferBuffer.length ? remained : transferBuffer.length;

        final int l = input.read(transferBuffer, 0, toRead);

        if (l <= 0) {
            return l;
        }

        headerBuffer.put(transferBuffer, 0, l);
        bytesRead += l;

        if (bytesRead == 20) {
            // A zero-length body is posted immediately and the reader stays in header mode for the
            // next packet.
            MessageHeader message = new MessageHeader(headerBuffer);
            if (message.length == 0) {
                Message msg = Message.obtain();
                headerBuffer.flip();
                msg.obj = PacketBuffer.obtain(headerBuffer, null);
                msg.what = message.messageType.getValue();
                readHandler.sendMessage(msg);

                headerBuffer.clear();
                bytesRead = 0;
            } else {
                // Checked before acquiring a buffer, so an out-of-range length throws IOException
                // and ends run instead of allocating.
                checkBodyLength(message.length);
                bodyBuffer = ByteBufferPool.acquire(message.length);

                if (Session.display.buildMode == ServerConfig.BuildMode.DEBUG) {
                    Timber.v("Will Rcv BDY SIZ %s", new Object[]{message.length});
                }

                expectingHeader = false;
                bytesRead = 0;
            }
        }

        return l;
    }

    /**
     * Accepts 0 through 5242880 inclusive.
     */
    private static void checkBodyLength(long length) throws IOException {
        if (length < 0 || length > MAX_BODY_SIZE) {
            throw new IOException("invalid packet body length: " + length);
        }
    }

    /**
     * Only CONTROL sends the disconnect broadcast; the role also names the writer thread and
     * appears in logs.
     */
    public enum SocketRole {
        CONTROL,
        DATA,
    }

    public enum SocketStatus {
        STATUS_NONE,
        STATUS_CONNECTED,
        STATUS_DISCONNECTING,
        STATUS_DISCONNECTED,
    }
}
