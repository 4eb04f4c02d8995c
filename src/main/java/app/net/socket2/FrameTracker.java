/*
 * Holds per-frame timing records in a fixed ring of 1024 slots, plus the running sums that
 * FrameReportTask averages and clears. A slot is indexed by the queue count modulo 1024; addFrame
 * fills a slot, and the setters stamp end and render times on it later. The lock guards the ring
 * and the sums.
 */
package app.net.socket2;

import app.engine.Session;
import app.net.socket.SocketThread;

import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the frame records and the timer of the frame report.
 */
public class FrameTracker  {

    private static final int FRAME_RECORD_SIZE = 1024;

    /**
     * Running totals and their sample count, averaged and cleared by FrameReportTask on each run.
     */
    public long delaySum = 0;
    public long renderSum = 0;
    public int sampleCount = 0;

    public Timer timer;
    public final ReentrantLock lock = new ReentrantLock();

    public FrameRecord[] frames = new FrameRecord[FRAME_RECORD_SIZE];
    /**
     * Read from Session.display when the tracker is built, so the configuration must already be
     * set.
     */
    public int reportPeriod = Session.display.frameQueuePeriod;

    public SocketThread connection;

    /**
     * Purges and then cancels the timer; nulling it lets a new timer be created later.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    public void addFrame(int queueCount, int frameNumber, long time) {
        FrameRecord record = new FrameRecord();
        record.frameId = frameNumber;
        record.startTime = time;

        lock.lock();
        // Queue count 1030 maps to slot 6 and overwrites whatever record was there.
        frames[queueCount % FRAME_RECORD_SIZE] = record;
        lock.unlock();
    }

    /**
     * Stamps the end time only if the slot still holds this frame id, so a slot reused by a newer
     * frame is not given another frame's end time. The frame argument is unboxed and must not be
     * null.
     */
    public void setFrameEnd(int queueCount, Integer frame, long time) {
        lock.lock();
        FrameRecord framerec = frames[queueCount%FRAME_RECORD_SIZE];
        if (framerec != null
                && (framerec.frameId == frame)) {
            framerec.endTime = time;
        }
        lock.unlock();
    }

    /**
     * Unlike setFrameEnd, this does not check the frame id.
     */
    public void setFrameRenderTime(int queueCount, long time) {
        lock.lock();
        FrameRecord framerec = frames[queueCount%FRAME_RECORD_SIZE];
        if (framerec != null) {
            framerec.renderTime = time;
        }
        lock.unlock();
    }

    public class FrameRecord {
        public int frameId = 0;
        public long startTime = 0;
        public long endTime = 0;
        public long renderTime = 0;
        public long decodeTime = 0;
        public long presentTime = 0;
        public long releaseTime = 0;
    }

}
