// Stand-in for the chat server's call signalling: AudioCalling, VideoCalling and VideoData from one
// user go to the user named in Receiver_id as AudioCallingReceiver, VideoCallingReceiver and
// VideoDataReceiver, the payload a JSON array holding the object as sent (as SocketService reads it).
package stubserver;

import java.util.Map;

public class Calls {

	public Calls(ChatRelay chat) {
		relay(chat, "AudioCalling", "AudioCallingReceiver");
		relay(chat, "VideoCalling", "VideoCallingReceiver");
		relay(chat, "VideoData", "VideoDataReceiver");
	}

	private static void relay(final ChatRelay chat, String event, final String received) {
		chat.add(event, new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) {
				chat.deliver(ChatRelay.intOf(data.get("Receiver_id")), received, Json.list(data));
			}
		});
	}
}
