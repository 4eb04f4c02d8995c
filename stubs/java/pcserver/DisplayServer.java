// Stand-in for the PC-side display server, which is not available here: a loopback peer speaking the app's protocol.
package pcserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connects to the app's control port, connects the data port the app names, answers the app's
 * handshake requests, streams a generated H.264 screen and cursor events on the data socket, and
 * records what the app sends. Every message is a 20-byte little-endian header (magic, id short,
 * type short, sequence, payload length, flags / error code) and its payload.
 *
 * <p>Run against the started app: {@code java -cp <classes> pcserver.DisplayServer [width height name]}.
 */
public class DisplayServer {

    public static final int REQUEST = 0, RESPONSE = 1, NOTIFICATION = 2, DATA = 3;

    public static final int CONNECT_PORT = 1, SET_CLIENT_INFO = 2, GET_STYLUS_BOUNDARY_INFO = 4,
            GET_TOUCH_BOUNDARY_INFO = 5, GET_DISPLAY_LIST = 6, START_DISPLAY = 7, KEEP_ALIVE = 8,
            CONNECT_COMPLETE = 9, DISPLAY_CHANGED = 10, FRAME_QUEUE_COUNT = 12, SERVER_ENV_INFO = 13,
            ANALYTICS = 14,
            GET_ENCODE_MODE = 20, SET_ENCODE_MODE = 21, STOP_DISPLAY = 24, GET_VIRTUAL_DISPLAY = 25,
            SET_VIRTUAL_DISPLAY = 26, TOUCH_EVENT = 101, SCREEN_EVENT = 102, CURSOR_EVENT = 104;

    /** Header magic: the app's default protocol version. */
    static final int PROTOCOL_VERSION = 13;
    static final int MAX_BODY = 5 * 1024 * 1024;
    static final int DISPLAY_ID = 1;
    static final int TOUCH_MAX = 32767;
    static final String[] TYPES = {"REQUEST", "RESPONSE", "NOTIFICATION", "DATA"};
    static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        for (String entry : ("1 CONNECT_PORT,2 SET_CLIENT_INFO,4 GET_STYLUS_BOUNDARY_INFO,"
                + "5 GET_TOUCH_BOUNDARY_INFO,6 GET_DISPLAY_LIST,7 START_DISPLAY,8 KEEP_ALIVE,"
                + "9 CONNECT_COMPLETE,10 DISPLAY_CHANGED,12 FRAME_QUEUE_COUNT,13 SERVER_ENV_INFO,"
                + "14 ANALYTICS,20 GET_ENCODE_MODE,21 SET_ENCODE_MODE,24 STOP_DISPLAY,"
                + "25 GET_VIRTUAL_DISPLAY,26 SET_VIRTUAL_DISPLAY,100 STYLUS_EVENT,101 TOUCH_EVENT,"
                + "102 SCREEN_EVENT,104 CURSOR_EVENT").split(",")) {
            String[] parts = entry.split(" ");
            NAMES.put(Integer.valueOf(parts[0]), parts[1]);
        }
    }

    public final String host;
    public final int port;
    public final int width;
    public final int height;
    public final String name;

    /** EncodeMode masks offered in the GET_ENCODE_MODE response (default: H.264 openh264). */
    public volatile int encodeModes = 0x0004;
    /** Request id to the error code its response carries (with no payload, and nothing else done). */
    public final Map<Integer, Integer> errorCodes = new ConcurrentHashMap<>();
    /** Keep-alive period after CONNECT_COMPLETE; 0 sends none (set to 0 later, the keep-alives stop). */
    public volatile int keepAliveMs = 200;
    /** SCREEN_EVENT packets sent after each START_DISPLAY, one every frameMs. */
    public volatile int screenEvents = 30;
    public volatile int frameMs = 33;
    /** Each SCREEN_EVENT's body follows its header after this many ms, as over a slow link (0: at once). */
    public volatile int bodyDelayMs;
    /** Most touch contacts at once, reported in the touch boundary info. */
    public volatile int touchContacts = 2;
    /** Cursor events sent with the frames: the first carries a square image, each next moves 4 px right. */
    public volatile int cursorEvents = 10;
    public volatile int cursorX = 100;
    public volatile int cursorY = 100;
    public volatile int cursorSize = 32;
    public volatile int connectTimeoutMs = 30000;
    public volatile int runTimeoutMs = 600000;

    /** Ids of every message read, in order. */
    public final List<Integer> received = new CopyOnWriteArrayList<>();
    /** Each TOUCH_EVENT report as its active contacts. */
    public final List<List<Touch>> touchReports = new CopyOnWriteArrayList<>();
    /** Each FRAME_QUEUE_COUNT report's four ints. */
    public final List<int[]> frameQueueReports = new CopyOnWriteArrayList<>();
    /** The SET_VIRTUAL_DISPLAY modes (width, height, mark), as many as the app counted. */
    public final List<int[]> chosenModes = new CopyOnWriteArrayList<>();
    public volatile int chosenEncodeMode = -1;
    public volatile int chosenDisplayId = -1;
    public volatile String clientUuid;
    public volatile String clientModel;
    public volatile String startDisplayName;
    public volatile int screenEventsSent;
    public volatile int cursorEventsSent;
    /** Why the server ended; null while it runs. */
    public volatile String endReason;

    private final AtomicInteger sequence = new AtomicInteger();
    private volatile Socket control;
    private volatile Socket data;
    private volatile int streamGeneration;
    private ScheduledExecutorService timers;
    private Thread thread;

    public DisplayServer(String host, int port, int width, int height, String name) {
        try {
            if (!InetAddress.getByName(host).isLoopbackAddress()) {
                throw new IllegalArgumentException("loopback addresses only: " + host);
            }
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
        this.host = host;
        this.port = port;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    public static void main(String[] args) throws InterruptedException {
        DisplayServer server = new DisplayServer("127.0.0.1", 51112,
                args.length > 0 ? Integer.parseInt(args[0]) : 1920,
                args.length > 1 ? Integer.parseInt(args[1]) : 1080,
                args.length > 2 ? args[2] : "Stand-in Display");
        server.start();
        server.thread.join();
    }

    /** Runs the server on its own thread. */
    public void start() {
        timers = Executors.newScheduledThreadPool(3);
        thread = new Thread(this::run, "pcserver-control");
        thread.start();
    }

    /** Closes both sockets and waits briefly for the server thread. */
    public void stop() throws InterruptedException {
        close("stopped");
        if (thread != null) {
            thread.join(5000);
        }
    }

    /** Waits until count messages with this id were read; false on timeout. */
    public synchronized boolean awaitMessage(int id, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (Collections.frequency(received, id) < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    public boolean awaitMessage(int id, long timeoutMs) throws InterruptedException {
        return awaitMessage(id, 1, timeoutMs);
    }

    /** Waits until the server has ended; false on timeout. */
    public synchronized boolean awaitEnd(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (endReason == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    private void run() {
        timers.schedule(() -> close("run timeout"), runTimeoutMs, TimeUnit.MILLISECONDS);
        log("connecting to " + host + ":" + port + " for display \"" + name + "\" " + width + "x" + height);
        try {
            control = connect(port);
            read(control, "control");
            close("app closed the control socket");
        } catch (IOException | RuntimeException e) {
            close("control socket: " + e);
        }
    }

    private void readData() {
        try {
            read(data, "data");
            close("app closed the data socket");
        } catch (IOException | RuntimeException e) {
            close("data socket: " + e);
        }
    }

    /** Ends the server once, with the first reason given. */
    private synchronized void close(String reason) {
        if (endReason != null) {
            return;
        }
        endReason = reason;
        log("end: " + reason);
        for (Socket socket : new Socket[] {control, data}) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        if (timers != null) {
            timers.shutdownNow();
        }
        notifyAll();
    }

    private Socket connect(int port) throws IOException {
        long end = System.currentTimeMillis() + connectTimeoutMs;
        while (true) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), 1000);
                socket.setTcpNoDelay(true);
                log("connected " + host + ":" + port);
                return socket;
            } catch (IOException e) {
                socket.close();
                if (endReason != null || System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    /** Reads messages until end of stream or close. */
    private void read(Socket socket, String role) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        byte[] header = new byte[20];
        while (endReason == null) {
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return;
            }
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            h.getInt();
            int id = h.getShort();
            int type = h.getShort();
            int seq = h.getInt();
            int length = h.getInt();
            if (length < 0 || length > MAX_BODY) {
                throw new IOException("bad length " + length);
            }
            byte[] body = new byte[length];
            in.readFully(body);
            log("read " + role + " " + describe(type, id) + " seq " + seq + " length " + length);
            handle(type, id, ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN));
            synchronized (this) {
                received.add(id);
                notifyAll();
            }
        }
    }

    private void handle(int type, int id, ByteBuffer body) throws IOException {
        if (type == REQUEST) {
            answer(id, body);
        } else if (type == NOTIFICATION && id == CONNECT_COMPLETE) {
            send(control, NOTIFICATION, SERVER_ENV_INFO, serverEnv(), 0);
            // analytics action 2 (display scaling) with no action data
            send(control, NOTIFICATION, ANALYTICS, le(6).putShort((short) 2).putInt(0).array(), 0);
            if (keepAliveMs > 0) {
                timers.scheduleAtFixedRate(this::keepAlive, 0, keepAliveMs, TimeUnit.MILLISECONDS);
            }
        } else if (type == NOTIFICATION && id == FRAME_QUEUE_COUNT) {
            int[] counts = {body.getInt(), body.getInt(), body.getInt(), body.getInt()};
            frameQueueReports.add(counts);
            log("frame queue: queued " + counts[0] + ", rendering " + counts[1] + ", delay " + counts[2]
                    + " ms, render delay " + counts[3] + " ms");
        } else if (type == DATA && id == TOUCH_EVENT) {
            int count = body.get();
            List<Touch> touches = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                Touch touch = new Touch(body.getShort(), body.get() & 0xFF, body.get() & 0xFF,
                        body.getShort() & 0xFFFF, body.getShort() & 0xFFFF);
                if (i < count) {
                    touches.add(touch);
                }
            }
            touchReports.add(touches);
            log("touch report: " + touches);
        }
    }

    /** Answers one request, or answers it with its configured error code only. */
    private void answer(int id, ByteBuffer body) throws IOException {
        Integer error = errorCodes.get(id);
        if (error != null) {
            send(control, RESPONSE, id, null, error);
            return;
        }
        byte[] payload = null;
        switch (id) {
            case CONNECT_PORT: {
                int address = body.getInt();
                body.getInt();
                int dataPort = body.getInt();
                log("app names data address " + (address >>> 24) + "." + (address >> 16 & 255) + "."
                        + (address >> 8 & 255) + "." + (address & 255) + ":" + dataPort);
                data = connect(dataPort);
                new Thread(this::readData, "pcserver-data").start();
                break;
            }
            case SET_CLIENT_INFO:
                body.getShort();
                clientUuid = utf16(body, 128);
                body.getInt();
                clientModel = utf16(body, 256);
                log("client " + clientUuid + ", model " + clientModel);
                break;
            case GET_TOUCH_BOUNDARY_INFO:
                payload = contactRange(1, touchContacts, 0, touchContacts);
                break;
            case GET_STYLUS_BOUNDARY_INFO:
                payload = contactRange(1, 1, 0, 1);
                break;
            case GET_ENCODE_MODE:
                payload = le(4).putInt(encodeModes).array();
                break;
            case SET_ENCODE_MODE:
                chosenEncodeMode = body.getInt();
                log("encode mode 0x" + Integer.toHexString(chosenEncodeMode));
                break;
            case GET_VIRTUAL_DISPLAY:
                payload = virtualDisplay();
                break;
            case SET_VIRTUAL_DISPLAY: {
                chosenDisplayId = body.getInt();
                body.get();
                int count = body.getInt();
                for (int i = 0; i < 10; i++) {
                    int[] mode = {body.getInt(), body.getInt(), body.getInt()};
                    if (i < count) {
                        chosenModes.add(mode);
                        log("virtual mode " + mode[0] + "x" + mode[1] + (mode[2] == 1 ? " (marked)" : ""));
                    }
                }
                break;
            }
            case GET_DISPLAY_LIST:
                payload = displayList();
                break;
            case START_DISPLAY: {
                startDisplayName = utf16(body, 256);
                byte[] extra = new H264(width, height).extraData();
                payload = le(4 + extra.length).putInt(extra.length).put(extra).array();
                break;
            }
            case STOP_DISPLAY:
                // ends the stream; the link stays until the app closes it
                streamGeneration++;
                break;
            default:
                log("no answer for request " + id);
                return;
        }
        send(control, RESPONSE, id, payload, 0);
        if (id == START_DISPLAY) {
            final int generation = ++streamGeneration;
            timers.execute(() -> stream(generation));
        }
    }

    private void keepAlive() {
        if (keepAliveMs <= 0) {
            return;
        }
        try {
            send(control, NOTIFICATION, KEEP_ALIVE, null, 0);
        } catch (IOException e) {
            close("control socket: " + e);
        }
    }

    /** Sends a DISPLAY_CHANGED notification: the display list with this state (0 off, 1 on, 2 dimmed). */
    public void displayChanged(int state) throws IOException {
        byte[] report = displayList();
        report[0] = (byte) state;
        send(control, NOTIFICATION, DISPLAY_CHANGED, report, 0);
    }

    /** Sends the frames and cursor events of one START_DISPLAY until a newer one or the end. */
    private void stream(int generation) {
        H264 encoder = new H264(width, height);
        try {
            for (int i = 0; (i < screenEvents || i < cursorEvents) && generation == streamGeneration
                    && endReason == null; i++) {
                if (i < screenEvents) {
                    byte[] picture = encoder.next();
                    // packet type 3 (H.264), frame index, length, picture
                    ByteBuffer packet = le(10 + picture.length).putShort((short) 3).putInt(i)
                            .putInt(picture.length).put(picture);
                    send(data, DATA, SCREEN_EVENT, packet.array(), 0);
                    screenEventsSent++;
                }
                if (i < cursorEvents) {
                    send(data, DATA, CURSOR_EVENT, cursor(i), 0);
                    cursorEventsSent++;
                }
                Thread.sleep(frameMs);
            }
        } catch (IOException e) {
            close("data socket: " + e);
        } catch (InterruptedException e) {
            // the server is closing
        }
    }

    private void send(Socket socket, int type, int id, byte[] payload, int code) throws IOException {
        int length = payload == null ? 0 : payload.length;
        ByteBuffer message = le(20 + length).putInt(PROTOCOL_VERSION).putShort((short) id)
                .putShort((short) type).putInt(sequence.getAndIncrement()).putInt(length).putInt(code);
        if (payload != null) {
            message.put(payload);
        }
        synchronized (socket) {
            socket.getOutputStream().write(message.array(), 0, 20);
            if (id == SCREEN_EVENT && bodyDelayMs > 0) {
                try {
                    Thread.sleep(bodyDelayMs);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            socket.getOutputStream().write(message.array(), 20, length);
        }
        log("sent " + (socket == data ? "data " : "control ") + describe(type, id) + " length " + length
                + (code != 0 ? " error " + code : ""));
    }

    /** Contact ids, x and y range 0 to TOUCH_MAX, active contact counts: 12 bytes. */
    private static byte[] contactRange(int idMin, int idMax, int countMin, int countMax) {
        return le(12).put((byte) idMin).put((byte) idMax)
                .putShort((short) 0).putShort((short) TOUCH_MAX).putShort((short) 0).putShort((short) TOUCH_MAX)
                .put((byte) countMin).put((byte) countMax).array();
    }

    /** Display id, flag, mode count, then ten modes (width, height, mark): 100% (marked) down to 10%. */
    private byte[] virtualDisplay() {
        ByteBuffer b = le(9 + 10 * 12).putInt(DISPLAY_ID).put((byte) 0).putInt(10);
        for (int i = 0; i < 10; i++) {
            int w = width * (10 - i) / 10;
            int h = height * (10 - i) / 10;
            b.putInt(w + w % 2).putInt(h + h % 2).putInt(i == 0 ? 1 : 0);
        }
        return b.array();
    }

    /** DisplayReport: state, topology mode, path count, display count, then one 1242-byte DisplayInfo. */
    private byte[] displayList() {
        ByteBuffer b = le(5 + 1242).putShort((short) 1).put((byte) 0).put((byte) 1).put((byte) 1);
        b.putInt(0).putInt(0).putInt(width).putInt(height).putInt(DISPLAY_ID).putShort((short) 0);
        // physical size, two unused ints, not primary
        b.putInt(width).putInt(height).putInt(0).putInt(0).putInt(0);
        String shown = name.length() > 256 ? name.substring(0, 256) : name;
        b.putInt(shown.length());
        putChars(b, shown, 256);
        String description = "stand-in display server";
        b.putInt(description.length());
        putChars(b, description, 256);
        // selected; the unused fields and the five HID items after it stay zero
        b.putInt(1);
        return b.array();
    }

    /** DeviceStrings: six zero-padded UTF-16LE fields, each followed by its length: 972 bytes. */
    private static byte[] serverEnv() {
        Runtime runtime = Runtime.getRuntime();
        String[] values = {
                System.getProperty("os.name") + " " + System.getProperty("os.version"),
                Locale.getDefault().toLanguageTag(),
                "stand-in display server 1.0",
                System.getProperty("os.arch") + ", " + runtime.availableProcessors() + " cores",
                (runtime.maxMemory() >> 20) + " MB",
                "pcserver-stand-in"};
        int[] sizes = {128, 85, 64, 128, 32, 37};
        ByteBuffer b = le(972);
        for (int i = 0; i < values.length; i++) {
            String value = values[i].length() > sizes[i] ? values[i].substring(0, sizes[i]) : values[i];
            putChars(b, value, sizes[i]);
            b.putInt(value.length());
        }
        return b.array();
    }

    /**
     * FrameHeader: visible flag, two reserved bytes, payload size, width, height, monochrome flag, x,
     * y, new-image flag (31 bytes), then the image as BGRA: a white square with a black border.
     */
    private byte[] cursor(int index) {
        int size = cursorSize;
        int length = index == 0 ? size * size * 4 : 0;
        ByteBuffer b = le(31 + length).put((byte) 1).put((byte) 0).put((byte) 0);
        b.putInt(length).putInt(size).putInt(size).putInt(0).putInt(cursorX + 4 * index).putInt(cursorY)
                .putInt(index == 0 ? 1 : 0);
        for (int p = 0; p < length / 4; p++) {
            int x = p % size;
            int y = p / size;
            byte c = (x == 0 || y == 0 || x == size - 1 || y == size - 1) ? 0 : (byte) 255;
            b.put(c).put(c).put(c).put((byte) 255);
        }
        return b.array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void putChars(ByteBuffer b, String s, int chars) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_16LE);
        b.put(bytes).put(new byte[2 * chars - bytes.length]);
    }

    /** Reads a fixed-width UTF-16LE field and cuts it at the first NUL. */
    private static String utf16(ByteBuffer b, int chars) {
        byte[] bytes = new byte[2 * chars];
        b.get(bytes);
        String s = new String(bytes, StandardCharsets.UTF_16LE);
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }

    private static String describe(int type, int id) {
        String name = NAMES.get(id);
        return (type >= 0 && type < TYPES.length ? TYPES[type] : "type " + type) + " "
                + (name != null ? name : "id " + id);
    }

    private static void log(String line) {
        System.out.println("[pcserver] " + line);
    }

    /** One contact of a TOUCH_EVENT report. */
    public static final class Touch {
        public final int phase;
        public final int attrib;
        public final int contactId;
        public final int x;
        public final int y;

        Touch(int phase, int attrib, int contactId, int x, int y) {
            this.phase = phase;
            this.attrib = attrib;
            this.contactId = contactId;
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "phase " + phase + " attrib " + attrib + " id " + contactId + " at " + x + "," + y;
        }
    }

    /**
     * Smallest H.264 writer (baseline, CAVLC) for the screen: a grey IDR picture (every macroblock
     * Intra 16x16 DC with no residual), then P pictures that keep the previous picture and repaint
     * two macroblocks as I_PCM, so a white block moves one macroblock a frame along the middle row.
     * The IDR picture comes again every KEY_INTERVAL pictures, so that a decoder can join there.
     */
    static final class H264 {
        static final int KEY_INTERVAL = 10;
        final int width;
        final int height;
        final int mbWidth;
        final int mbHeight;
        int frame;
        private ByteArrayOutputStream out;
        private int bits;
        private int count;

        H264(int width, int height) {
            this.width = width;
            this.height = height;
            this.mbWidth = (width + 15) / 16;
            this.mbHeight = (height + 15) / 16;
        }

        /** Sequence and picture parameter sets, each with a start code. */
        byte[] extraData() {
            return concat(sps(), pps());
        }

        /** The next picture: an IDR picture after the parameter sets every KEY_INTERVAL, P pictures between. */
        byte[] next() {
            boolean idr = frame % KEY_INTERVAL == 0;
            begin();
            // slice header: first macroblock 0, slice type I or P, PPS 0, frame number (0 at each IDR)
            ues(0, idr ? 7 : 5, 0);
            u(8, frame % KEY_INTERVAL);
            if (idr) {
                // IDR id 0, keep prior output, no long-term reference
                ues(0);
                u(2, 0);
            } else {
                // no reference count override, no list modification, sliding window marking
                u(3, 0);
            }
            // QP delta 0 (a signed 0 codes as ue 0), deblocking off
            ues(0, 1);
            int total = mbWidth * mbHeight;
            if (idr) {
                for (int i = 0; i < total; i++) {
                    // I_16x16 DC, chroma DC, QP delta 0, no luma DC coefficient (coeff_token for nC 0)
                    ues(3, 0, 0);
                    u(1, 1);
                }
            } else {
                // skip run, the two repainted blocks in address order with a skip run between, skip run
                int row = mbHeight / 2 * mbWidth;
                int now = row + frame % mbWidth;
                int before = row + (frame - 1) % mbWidth;
                int first = Math.min(now, before);
                int second = Math.max(now, before);
                ues(first);
                pcm(first == now ? 235 : 128);
                ues(second - first - 1);
                pcm(second == now ? 235 : 128);
                if (second < total - 1) {
                    ues(total - 1 - second);
                }
            }
            frame++;
            byte[] picture = nal(idr ? 0x65 : 0x41);
            return idr ? concat(sps(), pps(), picture) : picture;
        }

        /** Baseline, level 5.1, 8-bit frame number, POC type 2, one reference frame, cropped to the display. */
        private byte[] sps() {
            begin();
            // profile 66, constraint sets 0 and 1, level 51
            u(8, 66);
            u(8, 0xC0);
            u(8, 51);
            // SPS 0, log2 frame number - 4, POC type 2, one reference frame, no frame number gaps
            ues(0, 4, 2, 1);
            u(1, 0);
            // size in macroblocks, frames only, direct 8x8 inference
            ues(mbWidth - 1, mbHeight - 1);
            u(2, 3);
            int right = (mbWidth * 16 - width) / 2;
            int bottom = (mbHeight * 16 - height) / 2;
            boolean crop = right + bottom > 0;
            u(1, crop ? 1 : 0);
            if (crop) {
                ues(0, right, 0, bottom);
            }
            // no VUI
            u(1, 0);
            return nal(0x67);
        }

        /** CAVLC, one slice group, one reference, no weighting, QP 26, deblocking control present. */
        private byte[] pps() {
            begin();
            // PPS 0, SPS 0, CAVLC, no field POC, one slice group, one reference per list, no weighting
            ues(0, 0);
            u(2, 0);
            ues(0, 0, 0);
            u(3, 0);
            // QP, QS and chroma QP offsets 0; deblocking control, no constrained intra, no redundancy
            ues(0, 0, 0);
            u(3, 4);
            return nal(0x68);
        }

        /** One I_PCM macroblock of a P slice: flat luma, neutral chroma. */
        private void pcm(int luma) {
            ues(30);
            while (count != 0) {
                u(1, 0);
            }
            for (int i = 0; i < 384; i++) {
                u(8, i < 256 ? luma : 128);
            }
        }

        private void begin() {
            out = new ByteArrayOutputStream();
            bits = 0;
            count = 0;
        }

        private void u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                bits = (bits << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(bits);
                    bits = 0;
                    count = 0;
                }
            }
        }

        /** Unsigned Exp-Golomb codes. */
        private void ues(int... values) {
            for (int value : values) {
                int length = 32 - Integer.numberOfLeadingZeros(value + 1);
                u(length - 1, 0);
                u(length, value + 1);
            }
        }

        /** Ends the RBSP and wraps it in a NAL unit with a start code and emulation prevention bytes. */
        private byte[] nal(int header) {
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(0);
            nal.write(0);
            nal.write(0);
            nal.write(1);
            nal.write(header);
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros == 2 && (b & 0xFF) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }

        private static byte[] concat(byte[]... parts) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                all.write(part, 0, part.length);
            }
            return all.toByteArray();
        }
    }
}
