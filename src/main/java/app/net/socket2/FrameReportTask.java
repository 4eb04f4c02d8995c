/*
 * Periodic task that reports frame-queue statistics to the connected peer. Each run reads the
 * decoder's delayed frame and render counts, averages the delay and render sums that FrameTracker
 * has gathered, and packs the four values into a pooled InfoPacket. It then clears the tracker's
 * counters, so each report covers only the samples since the previous run.
 */
package app.net.socket2;

import android.os.Message;

import app.engine.Session;
import device.protocol.model.InfoPacket;
import app.net.socket.SocketThread;

import java.util.TimerTask;
import timber.log.Timber;

/**
 * Tasks that sending frame report to opposite peer
 */
public class FrameReportTask extends TimerTask {

    public final FrameTracker owner;

    public FrameReportTask(FrameTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        SocketThread instance = owner.connection;
        final int queue = Session.ffmpeg.getDelayedFrameCount();
        final int queueRC = Session.ffmpeg.getDelayedRenderCount();
        final int delay;
        // A zero sample count yields a delay of 0 rather than a division by zero. For example,
        // delaySum 90 over 3 samples gives 30.
        if (owner.sampleCount == 0) {
            delay = 0;
        } else {
            owner.lock.lock();
            delay = (int) (owner.delaySum / owner.sampleCount);
            owner.lock.unlock();
        }
        final int delayRC;
        if (owner.sampleCount == 0) {
            delayRC = 0;
        } else {
            owner.lock.lock();
            delayRC = (int) (owner.renderSum / owner.sampleCount);
            owner.lock.unlock();
        }
        // Reuses a pooled packet when one is available and allocates only when the pool is empty.
        InfoPacket infoPacket = InfoPacket.POOL.acquire();
        if (infoPacket == null) {
            infoPacket = new InfoPacket(queue, queueRC, delay, delayRC);
            Timber.d("NOTI_FRAME_QUEUE_COUNT allocated");
        } else {
            infoPacket.firstValue = queue;
            infoPacket.secondValue = queueRC;
            infoPacket.thirdValue = delay;
            infoPacket.fourthValue = delayRC;
        }
        // When not connected, pending write messages are dropped and the packet is not sent.
        if (instance.status != SocketThread.SocketStatus.STATUS_CONNECTED) {
            instance.writeHandler.removeCallbacksAndMessages(null);
        } else {
            Message message = Message.obtain();
            // what 1 and the packet's message id tell the write handler what to send.
            message.what = 1;
            message.arg1 = infoPacket.header.messageId.getValue();
            message.obj = infoPacket;
            instance.writeHandler.sendMessage(message);
        }
        // Cleared after every run, sent or not, so the next average starts fresh.
        owner.delaySum = 0;
        owner.renderSum = 0;
        owner.sampleCount = 0;
    }
}
