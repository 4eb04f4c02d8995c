/*
 * Drives the client side of a binary, little-endian control protocol: it builds request frames,
 * sends them to the control socket's write handler, and dispatches incoming requests, responses,
 * notifications and data packets by the ordinal of their message id. Each handled response answers
 * with the next request, so the server's replies step the session through a connect handshake.
 * Results are stored in static Session fields (contact range, display report, encode level, server
 * id) and the frameDropped flag, which later packets read. sendRequest posts to handler and needs
 * it to be set first; release clears that queue and the socket references, after which sends only
 * log a warning.
 */
package app.protocol;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import app.monitor.ServiceState;
import app.engine.Session;
import app.engine.config.ServerConfig;
import app.net.socket2.BusEvent;
import app.net.socket2.FrameTracker;
import app.net.socket2.KeepAliveMonitor;
import app.net.socket2.SocketState;
import app.net.socket2.StateEvent;
import device.protocol.model.AnalyticsAction;
import app.engine.protocol.model.ClientInfo;
import device.protocol.model.ContactRange;
import device.protocol.model.DataMessage;
import device.protocol.model.DeviceStrings;
import device.protocol.model.Contact;
import device.protocol.model.DisplayPacketType;
import device.protocol.model.DisplayReport;
import device.protocol.model.EncodeMode;
import device.protocol.model.FrameHeader;
import device.protocol.model.MessageId;
import device.protocol.model.NotificationMessage;
import device.protocol.model.RequestMessage;
import device.protocol.model.ResponseHeader;
import device.protocol.model.DisplayScaler;
import app.net.socket.ByteBufferPool;
import app.net.socket.SocketThread;
import app.net.status.BypdError;
import app.net.status.ProtocolResult;
import app.util.MessageBuilder;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.UUID;
import org.greenrobot.eventbus.EventBus;
import timber.log.Timber;
import core.common.debug.check.assertion.Assert;

public class ProtocolManager {
	
	/**
	 * Runs at display priority and is started by the constructor, so its looper exists as soon as
	 * the object is built.
	 */
	public final HandlerThread thread = new HandlerThread("Protocol Manager", Process.THREAD_PRIORITY_DISPLAY);

	/**
	 * Output goes through this socket's writeHandler; once it is null, sendRequest and
	 * sendToControl only log.
	 */
	public SocketThread controlSocket;
	public SocketThread dataSocket;

	/**
	 * Receives the messages posted by sendRequest; it must be set before the first sendRequest,
	 * which asserts it is not null.
	 */
	public Handler handler;

	/**
	 * Its received flag is set on each keep-alive notification.
	 */
	public KeepAliveMonitor keepAliveMonitor;

	public ProtocolManager() {
		thread.start();
	}

	/**
	 * Sends the start-display request with the active display's name, after giving both pipeline
	 * sockets time to connect. Does nothing but log a warning when Session has no active display.
	 */
	public void requestStartDisplay() {
		boolean selected;
		if (Session.getActiveDisplay() == null) {
			selected = false;
		} else {
			selected = true;
		}
		if (selected) {
			// wait up to 600 * 100 ms for both sockets to connect
			int check = 600;
			// Polls every 100 ms and stops once both the control and the data thread are
			// connected, or after 600 failed checks (about 60 seconds). The request is sent either
			// way, even if a socket never connected.
			do {
				if (Session.pipeline.controlThread.status == SocketThread.SocketStatus.STATUS_CONNECTED && Session.pipeline.dataThread.status == SocketThread.SocketStatus.STATUS_CONNECTED) {
					break;
				}
				if (check <= 0) {
					break;
				}
				check--;
				Timber.i("wait for data connection");
				SystemClock.sleep(100);
			} while (true);

			char[] displayName = Session.getActiveDisplay().name;

			// The payload is a fixed 256-character UTF-16LE field, so 256 * 2 = 512 bytes.
			RequestMessage msg = new RequestMessage(MessageId.BYPD_MESSAGE_ID_START_DISPLAY, 256 * 2);

			// Longer names are cut to 256 characters and shorter ones are padded with '\0'. For
			// example, a 10-character name fills slots 0 to 9 and leaves 246 zero chars, and the
			// encoded field is still 512 bytes.
			char[] conv = new char[256];
			System.arraycopy(displayName, 0, conv, 0, displayName.length < 256 ? displayName.length : 256);

			ByteBuffer buffer = ByteBufferPool.allocate(256 * 2);
			buffer.put(Charset.forName("UTF-16LE").encode(CharBuffer.wrap(conv)));
			sendRequest(msg, buffer);

		} else {
			Timber.w("selected not found, do not call requestStartDisplay");
		}
	}

	/**
	 * Drops every queued but unsent message on handler, then clears both socket references so
	 * later sends stop at their null checks.
	 */
	public void release() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		} else {
			Timber.w("protocol parser handler is not registered yet.");
		}

		controlSocket = null;
		dataSocket = null;
	}

	/**
	 * Wraps the encoded header and the extra payload in a PacketBuffer and posts it to handler,
	 * with the message type value as what, so the handler's thread does the actual work. A null
	 * controlSocket makes this a logged no-op.
	 */
	public final void sendRequest(RequestMessage msg, ByteBuffer extra) {
		if (controlSocket == null) {
			Timber.wtf("control socket is closed already. req : %s", msg.messageId);
			return;
		}
		Message queue = Message.obtain();
		PacketBuffer content = PacketBuffer.obtain(msg.encode(), extra);
		queue.obj = content;
		queue.what = msg.messageType.getValue();
		Assert.isTrue(null, handler != null);
		handler.sendMessage(queue);
	}

	/**
	 * Queues raw bytes on the control socket's write thread. While the socket is not connected, it
	 * clears that socket's pending writes and drops this buffer instead of queueing it, so nothing
	 * stale goes out when the socket comes back.
	 */
	public final void sendToControl(byte[] buffer) {
		if (controlSocket != null) {
			if (controlSocket.status != SocketThread.SocketStatus.STATUS_CONNECTED) {
				controlSocket.writeHandler.removeCallbacksAndMessages(null);
			} else {
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = buffer;
				controlSocket.writeHandler.sendMessage(msg);
			}
		} else {
			Timber.w("control socket is not initialized. (or already de-initialized)");
		}
	}

	/**
	 * Set to false when a request carrying a payload is forwarded, and asserted true before the
	 * payload-less forward below. While it is true, handleData counts stream packets but does not
	 * pass them to the decoder.
	 */
	public boolean frameDropped;

	/**
	 * Forwards a queued request to the control socket as a header followed by its payload.
	 */
	public final void handleRequest(RequestMessage request, ByteBuffer buffer) throws IOException {
		Timber.d("REQ : %s", request.messageId.toString());
		// cases are MessageId ordinals
		switch (request.messageId.ordinal()) {
		// This branch needs a payload: a zero length or a null buffer throws an IOException
		// instead of sending a bare header.
		case 7:
			if (request.length == 0 || buffer == null) {
				throw new IOException(Session.translate("S0043"), new Throwable(request.messageId + " : REQ : " + ProtocolResult.PROTOCOL_PAYLOAD_DOES_NOT_EXIST + " > message id : " + request.messageId));
			}
			
			frameDropped = false;
			// Flips only a buffer that has been written into, so its data is readable from
			// position 0.
			if (buffer.position() != 0) {
				buffer.flip();
			}
			
			// Sized as the 20-byte header plus the declared payload length. The whole backing
			// array is copied, so an array longer than request.length would overflow this buffer.
			ByteBuffer req = ByteBuffer.allocate(20 + request.length);
			req.put(request.toByteArray());
			req.put(buffer.array());
			sendToControl(req.array());
			break;
		case 16:
			Assert.isTrue(null, frameDropped);
			sendToControl(request.toByteArray());
			break;
		}
	}

	/**
	 * Handles the server's replies. A non-success result is logged for every id, but only the
	 * branches that call checkResponseCode turn it into an IOException. Most branches then send
	 * the next request, which moves the handshake forward.
	 */
	public final void handleResponse(ResponseHeader response, ByteBuffer buffer) throws IOException {
		Timber.d("RESP : %s  with %s", response.messageId.toString(), response.getResult());
		
		if (response.getResult() != BypdError.BYPD_ERROR_SUCCESS) {
			Timber.e("%s -> %s", response.messageId.toString(), response.getResult());
		}
		
		// cases are MessageId ordinals
		switch (response.messageId.ordinal()) {
		// Answers with the client info: a client type, a UUID that is created and saved to prefs
		// on first use, and the device model.
		case 1: {
			// reply with the client info: UUID and device model
			checkResponseCode(response);

			RequestMessage req = new RequestMessage(MessageId.BYPD_MESSAGE_ID_SET_CLIENT_INFO, ClientInfo.size());
			char[] uuidChars = new char[128];
			char[] modelChars = new char[256];
			short clientType = 2;
			ServerConfig config = Session.display;
			if (config.uuid == null) {
				config.uuid = UUID.randomUUID().toString();
				config.prefs.edit().putString("UUID", config.uuid).apply();
			}
			String uuid = config.uuid;
			// The UUID is cut to the 128-char field and the model to the 256-char field below.
			// Unused chars stay '\0', so both fields always encode to fixed widths.
			if (uuid.length() > 128) {
				uuid = uuid.substring(0, 128);
			}
			System.arraycopy(uuid.toCharArray(), 0, uuidChars, 0, uuid.length());
			String model = Build.MODEL;
			if (model.length() > 256) {
				model = model.substring(0, 256);
			}
			System.arraycopy(model.toCharArray(), 0, modelChars, 0, model.length());
			Integer modelLength = model.length();

			// The payload is written as 2 (short) + 128*2 (UUID) + 4 (model length) + 256*2
			// (model) = 774 bytes. ClientInfo.size() must hold that, or the puts throw
			// BufferOverflowException.
			ByteBuffer info = ByteBuffer.allocate(ClientInfo.size() + 20);
			info.put(req.toByteArray());
			ByteBuffer payload = ByteBuffer.allocate(ClientInfo.size());
			payload.order(ByteOrder.LITTLE_ENDIAN).putShort(clientType);
			payload.put(Charset.forName("UTF-16LE").encode(CharBuffer.wrap(uuidChars)));
			payload.order(ByteOrder.LITTLE_ENDIAN).putInt(modelLength);
			payload.put(Charset.forName("UTF-16LE").encode(CharBuffer.wrap(modelChars)));
			info.put(payload.array());

			Timber.v("byte : %s", Arrays.toString(info.array()));
			sendToControl(info.array());
			break;
		}
		case 2:
			checkResponseCode(response);

			sendToControl(new RequestMessage(MessageId.BYPD_MESSAGE_ID_GET_TOUCH_BOUNDARY_INFO, 0).toByteArray());
			break;
		case 4:
			checkResponseCode(response);
			checkResponsePayload(response, buffer);

			sendToControl(new RequestMessage(MessageId.BYPD_MESSAGE_ID_GET_ENCODE_MODE, 0).toByteArray());
			break;
		// Stores the parsed contact range in Session for later touch handling, then asks for the
		// stylus boundary info.
		case 5:
			checkResponseCode(response);
			checkResponsePayload(response, buffer);
			Session.contactRange = new ContactRange(buffer);
			Timber.i(Session.contactRange.toString());

			sendToControl(new RequestMessage(MessageId.BYPD_MESSAGE_ID_GET_STYLUS_BOUNDARY_INFO, 0).toByteArray());
			break;
		// Replaces the Session display report and picks the active display from it. A failed
		// selection only logs, and the handshake still goes on.
		case 6: {
			checkResponseCode(response);
			checkResponsePayload(response, buffer);
			
			Session.displays = new DisplayReport(buffer);
			Timber.d("display_state: %s, topology_mode: %d", Session.displays.state, Session.displays.topologyMode);
			
			String report = Session.displays.toString();
			Timber.i(report);

			if (!Session.selectDisplay()) {
				Timber.i("selected not found, render blank frame");
			}

			// The connect-complete notification and the state broadcast are sent only while
			// Session is not already in the complete state, so a repeated display list does not
			// announce completion twice.
			if (Session.socketState != SocketState.SOCKET_CONNECT_COMPLETE) {
				sendToControl(new NotificationMessage(MessageId.BYPD_MESSAGE_ID_CONNECT_COMPLETE, 0).toByteArray());

				Session.bus.sendBroadcast(new Intent("com.jalvalio.ntwomon.CORE_STATE").putExtra("STATE", SocketState.SOCKET_CONNECT_COMPLETE));
			}
			
			break;
		}
		// Requires the service to be RUNNING before decoding can start. Otherwise an IOException
		// stops the session before any extra data reaches the decoder.
		case 7:
			checkResponseCode(response);
			checkResponsePayload(response, buffer);
			
			if (Session.state != ServiceState.RUNNING) {
				Timber.wtf("screenActivity is not initialized yet!");
				throw new IOException(Session.translate("S0043"),
						new Throwable(response.messageId + " : RESP : " + ProtocolResult.SCREEN_ACTIVITY_IS_NOT_REGISTERED_YET + " > should registered before start_display protocol sent"));
			}

			if (buffer.position() != 0) {
				buffer.flip();
			}
			// The first little-endian int is passed as the extra data length, along with the
			// backing array and the offset just past that int (4 after a flip). The start-display
			// event is posted only after that.
			Session.ffmpeg.setExtraData(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(), buffer.array(), buffer.position());
			
			EventBus.getDefault().post(new StateEvent(BusEvent.EVENT_BUS_START_DISPLAY));
			break;
		// Picks a video encoding from the server's capability bitmask and sends it back in a
		// set-encode-mode request.
		case 14: {
			checkResponseCode(response);
			checkResponsePayload(response, buffer);
			
			if (buffer.position() != 0) {
				buffer.flip();
			}
			// A mode counts as supported only when all of its mask bits are set in flags.
			int flags = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
			
	        EnumSet<EncodeMode> modes = EnumSet.noneOf(EncodeMode.class);
	        EncodeMode[] modeList = EncodeMode.values();
	        for (int i = 0; i < modeList.length; i++) {
	            if ((modeList[i].mask & flags) == modeList[i].mask) {
	                modes.add(modeList[i]);
	            }
	        }
	        
			// Preference runs NVENC, then OpenH264, then QSV, with MPEG4 as the fallback. For
			// example, flags holding both the OpenH264 and QSV masks yield OpenH264. A nonzero
			// user setting in Session.display overrides this choice and is sent even if the server
			// did not list it.
			int level;
			if (modes.contains(EncodeMode.BYPD_ENCODE_MODE_STREAM_H264_NVENC)) {
				level = EncodeMode.BYPD_ENCODE_MODE_STREAM_H264_NVENC.mask;
			} else if (modes.contains(EncodeMode.BYPD_ENCODE_MODE_STREAM_H264_OPENH264)) {
				level = EncodeMode.BYPD_ENCODE_MODE_STREAM_H264_OPENH264.mask;
			} else if (modes.contains(EncodeMode.BYPD_ENCODE_MODE_STREAM_H264_QSV)) {
				level = EncodeMode.BYPD_ENCODE_MODE_STREAM_H264_QSV.mask;
			} else {
				level = EncodeMode.BYPD_ENCODE_MODE_STREAM_MPEG4.mask;
			}
			boolean userSet = Session.display.encodeMode != 0;
			if (userSet) {
				level = Session.display.encodeMode;
			}
			int encodeMode = level;

			RequestMessage req = new RequestMessage(MessageId.BYPD_MESSAGE_ID_SET_ENCODE_MODE, 4);
			// 24 = 20-byte header + 4-byte little-endian mode.
			ByteBuffer mode = ByteBuffer.allocate(24);
			mode.put(req.toByteArray());
			
			mode.order(ByteOrder.LITTLE_ENDIAN).putInt(encodeMode);

			Timber.v("byte : %s", Arrays.toString(mode.array()));
			Timber.i("choosen encode mode : 0x%s", Integer.toHexString(encodeMode));
			
			sendToControl(mode.array());

			// The level is stored after sending, so Session.encodeLevel matches what was requested
			// of the server.
			Session.encodeLevel = encodeMode;
			break;
		}
		case 15:
			checkResponseCode(response);

			sendToControl(new RequestMessage(MessageId.BYPD_MESSAGE_ID_GET_VIRTUAL_DISPLAY, 0).toByteArray());
			break;
		// Reads the server's virtual display reply and answers with a scaling request built from
		// the local resolution.
		case 17: {
			checkResponseCode(response);
			if (buffer.position() != 0) {
				buffer.flip();
			}
			// The reply is laid out as a display id int, one byte, another int, then 10 fixed-size
			// contacts. The byte and the second int are read only to move past them.
			Integer displayId = MessageBuilder.readInt(buffer, ByteOrder.LITTLE_ENDIAN);
			buffer.order(ByteOrder.LITTLE_ENDIAN).get();
			buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
			Contact[] received = new Contact[10];
			for (int i = 0; i < 10; i++) {
				byte[] bytes = new byte[Contact.byteSize()];
				buffer.get(bytes);
				received[i] = new Contact(bytes);
			}

			int id = displayId;
			DisplayScaler request = new DisplayScaler();
			request.entries.count = id;
			request.entries.flags = 1;
			// A configured virtual resolution takes priority over the session's actual size as the
			// scaling boundary.
			if (Session.display.virtualResolution != null) {
				request.addBoundaries(Session.display.virtualResolution);
			} else {
				request.addBoundaries(Session.size);
			}

			ByteBuffer req = ByteBuffer.allocate(DisplayScaler.getRequestSize());
			req.put(request.virtualDisplayRequest.toByteArray());
			// Sized for 4 (count) + 1 (flags) + 4 (frame index) = 9 bytes plus 10 contact slots.
			// Each contact writes id, x and y as three little-endian ints, so more than 10
			// contacts would overflow it.
			ByteBuffer payload = ByteBuffer.allocate(Contact.byteSize() * 10 + 9);
			payload.order(ByteOrder.LITTLE_ENDIAN).putInt(request.entries.count);
			payload.order(ByteOrder.LITTLE_ENDIAN).put(request.entries.flags);
			payload.order(ByteOrder.LITTLE_ENDIAN).putInt(request.entries.frameIndex);
			for (Contact mode : request.entries.contacts) {
				ByteBuffer entry = ByteBuffer.allocate(Contact.byteSize());
				entry.order(ByteOrder.LITTLE_ENDIAN).putInt(mode.contactId);
				entry.order(ByteOrder.LITTLE_ENDIAN).putInt(mode.xCoordinate);
				entry.order(ByteOrder.LITTLE_ENDIAN).putInt(mode.yCoordinate);
				payload.put(entry.array());
			}
			req.put(payload.array());

			Timber.v("byte : %s", Arrays.toString(req.array()));
			sendToControl(req.array());
			break;
		}
		case 18:
			checkResponseCode(response);

			sendToControl(new RequestMessage(MessageId.BYPD_MESSAGE_ID_GET_DISPLAY_LIST, 0).toByteArray());
			break;
		}
	}

	/**
	 * Handles server-initiated notifications. Keep-alives are left out of the debug log, since
	 * they arrive repeatedly.
	 */
	public final void handleNotification(NotificationMessage notification, ByteBuffer buffer) throws IOException {
		if (notification.messageId != MessageId.BYPD_MESSAGE_ID_KEEP_ALIVE_PACKET) {
			Timber.d("NOTI : %s", notification.messageId.toString());
		}
		
		// cases are MessageId ordinals
		switch (notification.messageId.ordinal()) {
		case 8:
			if (keepAliveMonitor != null) {
				keepAliveMonitor.received = true;
			}
			break;
		// Empties the shared ByteBufferPool by acquiring until it returns null, then parses the
		// new display report and posts it as a display-changed event.
		case 10: {
			checkNotificationPayload(notification, buffer);
			
			// drain the buffer pool
			while (ByteBufferPool.POOL.acquire() != null);
			
			DisplayReport report = new DisplayReport(buffer);
			Timber.d("display_state : %s", report.state);
			Timber.d("topology_mode : %s", report.topologyMode);
			
			EventBus.getDefault().post(new StateEvent(BusEvent.EVENT_BUS_DISPLAY_CHANGED, report));
			break;
		}
		// Records the server id from the version strings and sends analytics events, throttled by
		// timestamps kept in prefs under keys prefixed with that id.
		case 12: {
			checkNotificationPayload(notification, buffer);
			
			DeviceStrings version = new DeviceStrings(buffer);

			String serverId = String.valueOf(version.serverId, 0, version.serverIdLength).trim();
			Session.serverId = serverId;

			// server environment is reported at most once a day
			String envTime = Session.display.prefs.getString(serverId + "GA_SERVER_ENV_REPORTED_TIME", null);
			boolean serverReport;
			// The stored value has hour precision. Reporting is suppressed until the same hour on
			// the next day; an unparsable value is deleted and treated as not reported.
			if (envTime != null) {
				SimpleDateFormat format = new SimpleDateFormat("[yyyy-MM-dd-HH]", Locale.getDefault());
				try {
					Date date = format.parse(envTime);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendar.add(Calendar.DATE, 1);
					serverReport = new Date().before(calendar.getTime());
				} catch (ParseException e) {
					Session.display.prefs.edit().remove(serverId + "GA_SERVER_ENV_REPORTED_TIME").apply();
					serverReport = false;
				}
			} else {
				serverReport = false;
			}
			// This break skips the rest of the branch, so the usage, version and hardware events
			// are sent only when the environment report is due.
			if (serverReport) {
				Timber.d("Server Env GA reported already");
				break;
			}
			
			String osVersion = String.valueOf(version.osVersion, 0, version.osVersionLength).trim();
			String osLanguage = String.valueOf(version.osLanguage, 0, version.osLanguageLength).trim();
			String programVersion = String.valueOf(version.programVersion, 0, version.programVersionLength).trim();
			String cpu = String.valueOf(version.cpu, 0, version.cpuLength).trim();
			String memory = String.valueOf(version.memory, 0, version.memoryLength).trim();
			
			Session.tracker.send(new HitBuilders.EventBuilder().set("&ec", "SERVER").set("&ea", "사용 PC OS (OS_VERSION)").set("&el", osVersion).build());
			Session.tracker.send(new HitBuilders.EventBuilder().set("&ec", "SERVER").set("&ea", "사용 PC OS (OS_LANGUAGE)").set("&el", osLanguage).build());

			// usage is reported at most once a month
			String usageTime = Session.display.prefs.getString(serverId + "GA_USAGE_REPORTED_TIME", null);
			boolean usageReport;
			// The same check with day precision and a one-month window. The new timestamp is saved
			// only after the usage event is sent.
			if (usageTime != null) {
				SimpleDateFormat format = new SimpleDateFormat("[yyyy-MM-dd]", Locale.getDefault());
				try {
					Date date = format.parse(usageTime);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					calendar.add(Calendar.MONTH, 1);
					usageReport = new Date().before(calendar.getTime());
				} catch (ParseException e) {
					Session.display.prefs.edit().remove(serverId + "GA_USAGE_REPORTED_TIME").apply();
					usageReport = false;
				}
			} else {
				usageReport = false;
			}
			if (!usageReport) {
				Session.tracker.send(new HitBuilders.EventBuilder().set("&ec", "USAGE").set("&ea", "최근 한 달 동안 사용여부").set("&el", "USED").build());
				String today = new SimpleDateFormat("[yyyy-MM-dd]", Locale.getDefault()).format(new Date());
				Session.display.prefs.edit().putString(serverId + "GA_USAGE_REPORTED_TIME", today).apply();
			}

			String versions = "SERVER : ".concat(programVersion) + " / CLIENT : " + ((Session.clientVersion != null) ? Session.clientVersion : "UKNOWN");
			Session.tracker.send(new HitBuilders.EventBuilder().set("&ec", "VERSIONS").set("&ea", "사용중인 버전").set("&el", versions).build());
		
			Session.tracker.send(new HitBuilders.EventBuilder().set("&ec", "SERVER").set("&ea", "사용 PC 사양 (PROGRAM_VERSION)").set("&el", programVersion).build());
			Session.tracker.send(new HitBuilders.EventBuilder().set("&ec", "SERVER").set("&ea", "사용 PC 사양 (CPU)").set("&el", cpu).build());
			Session.tracker.send(new HitBuilders.EventBuilder().set("&ec", "SERVER").set("&ea", "사용 PC 사양 (MEMORY)").set("&el", memory).build());

			// Saved last, so if anything above throws, the environment report is tried again on
			// the next version notification.
			String now = new SimpleDateFormat("[yyyy-MM-dd-HH]", Locale.getDefault()).format(new Date());
			Session.display.prefs.edit().putString(serverId + "GA_SERVER_ENV_REPORTED_TIME", now).apply();
			
			break;
		}
		// Reads an action code and a length-prefixed data block, then sends one analytics event
		// per action type, with the feature events throttled to once a day.
		case 13: {
			checkNotificationPayload(notification, buffer);
			if (buffer.position() != 0) {
				buffer.flip();
			}
			
			AnalyticsAction action = AnalyticsAction.byCode.get(buffer.order(ByteOrder.LITTLE_ENDIAN).getShort());
			Integer length = MessageBuilder.readInt(buffer, ByteOrder.LITTLE_ENDIAN);
			// Reads past the data block only when the declared length is positive and fits in what
			// remains, so a bad length cannot cause an underflow.
			if (length > 0 && length <= buffer.remaining()) {
				byte[] data = new byte[length];
				buffer.order(ByteOrder.LITTLE_ENDIAN).get(data);
			}
			Timber.d("action data size : %d", length);
			
			// The keys reuse the id stored by the version notification. Until that notification
			// arrives, the prefix is whatever Session.serverId holds.
			final String suffix = Session.serverId;
			// Starts false, so a missing or unparsable timestamp (which is also deleted) lets the
			// event be sent and the time be saved.
			boolean reported = false;
			
			// cases are AnalyticsAction ordinals
			switch (action.ordinal()) {
			case 1: {
				// performance mode is reported at most once a day
				String reportedTime = Session.display.prefs.getString(suffix + "GA_FRAMERATE_REPORTED_TIME", null);
				if (reportedTime != null) {
					SimpleDateFormat format = new SimpleDateFormat("[yyyy-MM-dd-HH]", Locale.getDefault());
					try {
						Date date = format.parse(reportedTime);
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						calendar.add(Calendar.DATE, 1);
						reported = new Date().before(calendar.getTime());
					} catch (ParseException e) {
						Session.display.prefs.edit().remove(suffix + "GA_FRAMERATE_REPORTED_TIME").apply();
					}
				}
				if (!reported) {
					Session.tracker.send(new HitBuilders.EventBuilder().set("&ec", "SERVER").set("&ea", "주 사용 기능").set("&el", "Performance Mode").build());
					String now = new SimpleDateFormat("[yyyy-MM-dd-HH]", Locale.getDefault()).format(new Date());
					Session.display.prefs.edit().putString(suffix + "GA_FRAMERATE_REPORTED_TIME", now).apply();
				}
				break;
			}
			case 2: {
				// display scaling is reported at most once a day
				String reportedTime = Session.display.prefs.getString(suffix + "GA_DISPLAY_SCALING_REPORTED_TIME", null);
				if (reportedTime != null) {
					SimpleDateFormat format = new SimpleDateFormat("[yyyy-MM-dd-HH]", Locale.getDefault());
					try {
						Date date = format.parse(reportedTime);
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						calendar.add(Calendar.DATE, 1);
						reported = new Date().before(calendar.getTime());
					} catch (ParseException e) {
						Session.display.prefs.edit().remove(suffix + "GA_DISPLAY_SCALING_REPORTED_TIME").apply();
					}
				}
				if (!reported) {
					Session.tracker.send(new HitBuilders.EventBuilder().set("&ec", "SERVER").set("&ea", "주 사용 기능").set("&el", "Display Scaling").build());
					String now = new SimpleDateFormat("[yyyy-MM-dd-HH]", Locale.getDefault()).format(new Date());
					Session.display.prefs.edit().putString(suffix + "GA_DISPLAY_SCALING_REPORTED_TIME", now).apply();
				}
				break;
			}
			case 3:
				Session.tracker.send(new HitBuilders.EventBuilder().set("&ec", "SERVER").set("&ea", "FAQ 이동").set("&el", "About-FAQ").build());
				break;
			}
			break;
		}
		}
	}

	/**
	 * Handles packets from the data socket: video stream packets go to the decoder, with per-frame
	 * timing updates, and cursor packets are posted on the event bus.
	 */
	public final void handleData(DataMessage data, ByteBuffer buffer) {
		if (Session.display.buildMode == ServerConfig.BuildMode.DEBUG) {
			Timber.v("DATA : %s", data.messageId.toString());
		}
		
		// cases are MessageId ordinals
		switch (data.messageId.ordinal()) {
		case 21: {
			// Reads a 10-byte packet header: a 2-byte type, a 4-byte field that is skipped, and a
			// 4-byte length. The stream bytes therefore start at offset 10 of the backing array,
			// and the length is checked against the array size minus 10.
			short packetType = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
			DisplayPacketType type = DisplayPacketType.byCode.get(packetType);
			
			buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
			Integer length = MessageBuilder.readInt(buffer, ByteOrder.LITTLE_ENDIAN);
			
			boolean decodeData = type == DisplayPacketType.DISPCAPT_DISPLAY_PACKET_TYPE_STREAM_H264 ||
					type == DisplayPacketType.DISPCAPT_DISPLAY_PACKET_TYPE_STREAM_MPEG4 ||
					type == DisplayPacketType.DISPCAPT_DISPLAY_PACKET_TYPE_STREAM_MPEG2;
			if (decodeData && length > 0 && length <= buffer.array().length - 10) {
				Session.logger.onFrame();
				
				// The frame is counted by the logger even when frameDropped holds it back from the
				// decoder.
				if (!frameDropped) {
					Session.ffmpeg.sendPacket(data.sequence, buffer.array(), 10, length);
				}
			} else {
				Timber.w("WILL NOT PROCESS (Packet Type : %s / size : %d)", type, length.intValue());
			}

			// Runs for every stream packet, including rejected ones, so the decoder's
			// delayed-frame count goes down once per packet received.
			Session.ffmpeg.decreaseDelayedFrameCount();

			long decode = SystemClock.elapsedRealtime();
			FrameTracker tracker = Session.frameTracker;
			tracker.lock.lock();
			// The tracker is a ring of 1024 slots indexed by sequence modulo 1024. For example,
			// sequence 1500 uses slot 476, which is shared with sequences 476 and 2524.
			FrameTracker.FrameRecord decodeRecord = tracker.frames[data.sequence % 1024];
			if (decodeRecord != null) {
				decodeRecord.decodeTime = decode;
			}
			tracker.lock.unlock();
			
			tracker = Session.frameTracker;
			decodeRecord = tracker.frames[data.sequence % 1024];
			// The slot must already hold a record for this sequence. It is cleared here, so the
			// same slot can be reused when the sequence wraps around.
			Assert.isTrue(null, decodeRecord != null);
			tracker.frames[data.sequence % 1024] = null;
			
			long render;
			long relay;
			
			render = decodeRecord.endTime - decodeRecord.startTime;
			// Clock values that run backwards are clamped to 0, so one bad record never lowers the
			// running sums.
			if (decodeRecord.endTime < decodeRecord.startTime) {
				render = 0;
			}
			
			relay = decodeRecord.decodeTime - decodeRecord.renderTime;
			if (decodeRecord.decodeTime < decodeRecord.renderTime) {
				relay = 0;
			}

			// The three sums are updated together, so averages taken from them divide by the same
			// sample count.
			tracker.delaySum += render;
			tracker.renderSum += relay;
			tracker.sampleCount++;
			break;
		}
		case 22:
			// Builds the cursor header from the whole backing array, regardless of the buffer's
			// position.
			FrameHeader cursor = new FrameHeader(buffer.array());
			EventBus.getDefault().post(new StateEvent(BusEvent.EVENT_BUS_CURSOR, cursor));
			break;
		}
	}

	/**
	 * Throws when a response that must carry data has a zero declared length or no buffer, so the
	 * parsers that follow never see a missing payload.
	 */
	public final void checkResponsePayload(ResponseHeader response, ByteBuffer buffer) throws IOException {
		if (response.length == 0 || buffer == null) {
			throw new IOException(Session.translate("S0043"), new Throwable(response.messageId + " : RESP : " + ProtocolResult.PROTOCOL_PAYLOAD_DOES_NOT_EXIST + " > message id : " + response.messageId));
		}
	}
	
	public final void checkNotificationPayload(NotificationMessage notification, ByteBuffer buffer) throws IOException {
		if (notification.length == 0 || buffer == null) {
			throw new IOException(Session.translate("S0043"),
					new Throwable(notification.messageId + " : NOTI : " + ProtocolResult.PROTOCOL_PAYLOAD_DOES_NOT_EXIST + " > message id : " + notification.messageId));
		}
	}

	/**
	 * Lets only the ordinal-0 result through. Three specific error ordinals get their own
	 * translated message key, and every other result throws with the general key. The cause always
	 * carries the message id and result code for the log.
	 */
	public final void checkResponseCode(ResponseHeader response) throws IOException {
		// cases are BypdError ordinals
		switch (response.getResult().ordinal()) {
		case 0:
			break;

		case 28:
			throw new IOException(Session.translate("S0066"),
					new Throwable(response.messageId + " : RESP : " + ProtocolResult.PROTOCOL_UNSUCCESSFUL_RESPONSE + " > response code : " + response.getResult()));
		case 11:
			throw new IOException(Session.translate("S0046"),
					new Throwable(response.messageId + " : RESP : " + ProtocolResult.PROTOCOL_UNSUCCESSFUL_RESPONSE + " > response code : " + response.getResult()));
		case 12:
			throw new IOException(Session.translate("S0045"),
					new Throwable(response.messageId + " : RESP : " + ProtocolResult.PROTOCOL_UNSUCCESSFUL_RESPONSE + " > response code : " + response.getResult()));
		default:
			throw new IOException(Session.translate("S0043"),
					new Throwable(response.messageId + " : RESP : " + ProtocolResult.PROTOCOL_UNSUCCESSFUL_RESPONSE + " > response code : " + response.getResult()));
		}
	}
}
