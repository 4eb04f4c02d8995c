/*
 * Sets up the two server sockets of a session. start launches the control SocketThread on
 * controlPort; once a peer connects there, controlAcceptor launches the data SocketThread on
 * dataPort, waits for it to bind and then sends a connect-port request over the control stream.
 * Both threads post received packets to the one PacketHandler held by parser, and parser must be
 * set before start. stop tears the threads down and releases parser.
 */
package app.net.socket;

import android.os.Looper;
import android.os.SystemClock;

import app.engine.Session;
import app.protocol.PacketHandler;
import app.protocol.ProtocolManager;
import device.protocol.model.MessageHeader;
import device.protocol.model.MessageId;
import device.protocol.model.PacketHeader;
import device.protocol.model.RequestMessage;
import app.net.socket2.BusEvent;
import app.net.socket2.StateEvent;
import app.net.status.ProtocolResult;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import org.greenrobot.eventbus.EventBus;
import timber.log.Timber;

public class ConnectionManager {
    /**
     * Must be assigned before start, which throws otherwise; its controlSocket and dataSocket
     * fields are pointed at the threads created here.
     */
    public ProtocolManager parser;

    public ConnectionManager() {
    }

    /**
     * Runs on the control thread right after accept, before that thread reads anything, so the
     * data listener exists before the first control packet is handled.
     */
    public Acceptor controlAcceptor = new Acceptor() {
        @Override
        public void accept(Socket connectedSocket, DataInputStream in,
                           DataOutputStream out) throws IOException {
            Timber.i("CTRL Socket connection established", new Object[0]);
            EventBus.getDefault().post(new StateEvent(BusEvent.EVENT_BUS_CONTROL_SOCKET_CONNECTED));
            dataThread = new SocketThread(dataPort,
                    sessionId, SocketThread.SocketRole.DATA);
            dataThread.acceptor = dataAcceptor;

            // Both sockets share one PacketHandler on the parser thread's looper; it is created
            // here only if start did not create it.
            if (parser.handler == null) {
                parser.handler = new PacketHandler(parser, parser.thread.getLooper());
            }

            dataThread.readHandler = parser.handler;

            parser.dataSocket = dataThread;
            dataThread.start();

            // wait until the data socket is listening
            int tryCounter = 300;
            // Polls every 10 ms up to 300 times, about 3 s; when that runs out the request below
            // is sent even if the data listener is not bound yet.
            while (true) {
                ServerSocket listener = dataThread.serverSocket;
                if (listener != null && listener.isBound()) {
                    break;
                }

                if (tryCounter-- > 0) {
                    SystemClock.sleep(10);
                    continue;
                }

                break;
            }

            MessageHeader message = new RequestMessage(MessageId.BYPD_MESSAGE_ID_CONNECT_PORT,
                   PacketHeader.headerSize());
            // 51836 is a literal equal to the default dataPort, so changing dataPort does not
            // change the port announced here.
            PacketHeader packetHeader = new PacketHeader(51836, 0, 0x7F_00_00_01);
            // Must hold the request bytes plus the packet header; put throws
            // BufferOverflowException if they exceed headerSize() + 20.
            ByteBuffer messageBuffer = ByteBuffer.allocate(
                    PacketHeader.headerSize() + 20);
            messageBuffer.put(message.toByteArray());
            ByteBuffer packetHeaderBuffer = ByteBuffer.allocate(PacketHeader.headerSize());
            // Fields go out little-endian in address, flags, port order, whatever the order of the
            // constructor arguments.
            packetHeaderBuffer.order(ByteOrder.LITTLE_ENDIAN).putInt(packetHeader.address);
            packetHeaderBuffer.order(ByteOrder.LITTLE_ENDIAN).putInt(packetHeader.flags);
            packetHeaderBuffer.order(ByteOrder.LITTLE_ENDIAN).putInt(packetHeader.port);
            messageBuffer.put(packetHeaderBuffer.array());

            Timber.v("byte : %s", new Object[]{Arrays.toString(messageBuffer.array())});
            // Sends the whole backing array, including any bytes past the last put.
            out.write(messageBuffer.array());
        }
    };

    /**
     * Only logs, so the data thread goes straight to its read loop after accept.
     */
    public Acceptor dataAcceptor = new Acceptor() {
        @Override
        public void accept(Socket connectedSocket, DataInputStream in,
                           DataOutputStream out) throws IOException {
            Timber.i("DATA Socket connection established", new Object[0]);
        }
    };

    public String sessionId = UUID.randomUUID().toString();

    public SocketThread controlThread = null;

    public SocketThread dataThread = null;

    public int dataPort = 51836;

    public int controlPort = 51112;

    /**
     * Returns as soon as the control thread starts; the connection and the data socket come later
     * on other threads. The PacketHandler is created only once and shared by both threads.
     */
    public void start() throws IOException {
        if (parser != null) {
            Session.ffmpeg.resetDelayedFrameCount();
            controlThread = new SocketThread(controlPort, sessionId,
                    SocketThread.SocketRole.CONTROL);
            controlThread.acceptor = controlAcceptor;

            if (parser.handler == null) {
                Looper componentLooper = parser.thread.getLooper();
                parser.handler = new PacketHandler(parser, componentLooper);
            }

            controlThread.readHandler = parser.handler;

            parser.controlSocket = controlThread;
            controlThread.start();
        } else {
            Timber.e("Protocol Processor(Parser) is not registered.", new Object[0]);
            throw new IOException(ProtocolResult.PROTOCOL_PARSER_IS_NOT_REGISTERED_YET.name()
                    + " > protocol parser is not registered yet!");
        }
    }


    /**
     * Data shuts down before control, and each shutdown can block for about 30 s. parser is
     * released last. Control is marked as stopping first, so a peer that closes control once data
     * is gone causes no disconnect broadcast.
     */
    public void stop() {
        if (controlThread != null) {
            controlThread.stopRequested = true;
        }
        if (dataThread != null) {
            dataThread.shutdown();
        }

        if (controlThread != null) {
            controlThread.shutdown();
        }

        if (parser != null) {
            parser.release();
        }
    }

    /**
     * Called once per SocketThread run, on that thread, after the accepted socket's streams exist;
     * an IOException it throws ends that thread's run.
     */
    public interface Acceptor {
        void accept(Socket connectedSocket, DataInputStream in,
                    DataOutputStream out) throws IOException;
    }
}
