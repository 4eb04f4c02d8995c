/*
 * Runs on the given looper and receives messages whose what field is the message type and whose
 * obj is a PacketBuffer. It parses the header into the model class for that type and passes the
 * header with the raw payload to ProtocolManager. After dispatch returns, it hands the payload
 * back to ByteBufferPool and returns the emptied PacketBuffer to its pool. An IOException raised
 * while handling becomes a disconnect broadcast instead of propagating.
 */
package app.protocol;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.engine.Session;
import app.net.socket.ByteBufferPool;
import app.net.socket2.SocketState;
import device.protocol.model.DataMessage;
import device.protocol.model.MessageType;
import device.protocol.model.NotificationMessage;
import device.protocol.model.RequestMessage;
import device.protocol.model.ResponseHeader;

import java.io.IOException;
import java.nio.ByteBuffer;

public class PacketHandler extends Handler {

    public final ProtocolManager protocolManager;

    public PacketHandler(ProtocolManager protocolManager, Looper looper) {
        super(looper);
        this.protocolManager = protocolManager;
    }

    @Override
    public void handleMessage(Message msg) {

        PacketBuffer packetBuffer = (PacketBuffer) msg.obj;
        handleProtocolMessage(msg.what, packetBuffer);

        // Cleanup runs only after the manager call has returned, so the payload is valid during
        // that call and goes back to ByteBufferPool right after. The header and payload fields are
        // cleared so that a pooled instance holds no buffers.
        ByteBufferPool.release(packetBuffer.payload);
        packetBuffer.setHeader(null);
        packetBuffer.payload = null;
        PacketBuffer.pool.release(packetBuffer);
    }

    private void handleProtocolMessage(int messageTypeValue, PacketBuffer packetBuffer){

        ByteBuffer header = packetBuffer.header;
        ByteBuffer payload = packetBuffer.payload;
        // Types with no case here fall through the switch untouched, and their buffers are still
        // released by handleMessage.
        MessageType messageType = MessageType.fromValue(messageTypeValue);
        try {
            switch (messageType) {
                case BYPD_MESSAGE_TYPE_REQUEST: {
                    protocolManager.handleRequest(new RequestMessage(header), payload);
                    break;
                }

                case BYPD_MESSAGE_TYPE_RESPONSE: {
                    protocolManager.handleResponse(new ResponseHeader(header), payload);
                    break;
                }

                case BYPD_MESSAGE_TYPE_NOTIFICATION: {
                    protocolManager.handleNotification(new NotificationMessage(header), payload);
                    break;
                }

                case BYPD_MESSAGE_TYPE_DATA: {
                    protocolManager.handleData(new DataMessage(header), payload);
                    break;
                }
            }
        } catch (IOException ex) {
            // The exception is not rethrown. Listeners get a CORE_STATE broadcast with
            // SOCKET_DISCONNECTED and the INVALID_PROTOCOL sub-state, with the exception attached
            // as an extra.
            Session.bus.sendBroadcast(new Intent("com.jalvalio.ntwomon.CORE_STATE")
                    .putExtra("STATE", SocketState.SOCKET_DISCONNECTED)
                    .putExtra("SUB_STATE",
                            SocketState.SocketSubState.INVALID_PROTOCOL)
                    .putExtra("IOException", ex)
            );
        }


    }
}
