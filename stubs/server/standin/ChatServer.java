/* Part of the stand-in for the app's servers (see StandInServer). */
package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import static standin.Pages.b64;
import static standin.Pages.unb64;

/** The chat socket's events: logging in to a room or a private chat, messages and answers, who is online. */
class ChatServer {
    private final SocketIOServer server;
    private final Pages pages;
    private final Store store;

    ChatServer(SocketIOServer server, Pages pages) {
        this.server = server;
        this.pages = pages;
        this.store = pages.store;
    }

    void listen() {
        on("login", (client, args, ack) -> login(client, args.get(0), String.valueOf((Object) args.get(2))), Object.class, Object.class, Object.class, Object.class);
        on("pm login", (client, args, ack) -> {
            String[] ids = String.valueOf((Object) args.get(2)).split(";");
            login(client, args.get(0), Store.pmRoom(ids[0], ids[1]));
        }, Object.class, Object.class, Object.class, Object.class, Object.class);
        on("online", (client, args, ack) -> {
            Store.User user = user(client);
            if (user == null) return;
            if (Boolean.TRUE.equals(args.get(0))) store.online.computeIfAbsent(room(client), k -> new HashSet<>()).add(user.id);
            else store.online.getOrDefault(room(client), new HashSet<>()).remove(user.id);
            onlineCount(room(client));
        }, Object.class);
        on("message", (client, args, ack) -> post(client, args.get(0), null, ack), Object.class);
        on("pm message", (client, args, ack) -> post(client, args.get(0), null, ack), Object.class, Object.class);
        on("answer", (client, args, ack) -> post(client, args.get(0), String.valueOf((Object) args.get(1)), ack), Object.class, Object.class);
        on("pm answer", (client, args, ack) -> post(client, args.get(0), String.valueOf((Object) args.get(2)), ack), Object.class, Object.class, Object.class);
        server.addDisconnectListener(client -> {
            synchronized (store) {
                Store.User user = user(client);
                if (user == null || room(client) == null) return;
                store.online.getOrDefault(room(client), new HashSet<>()).remove(user.id);
                onlineCount(room(client));
            }
        });
    }

    private void on(String event, MultiTypeEventListener listener, Class<?>... types) {
        server.addMultiTypeEventListener(event, (client, args, ack) -> {
            synchronized (store) {
                listener.onData(client, args, ack);
            }
        }, types);
    }

    private Store.User user(SocketIOClient client) {
        return store.users.get((String) client.get("user"));
    }

    private static String room(SocketIOClient client) {
        return client.get("room");
    }

    private void login(SocketIOClient client, Object token, String room) {
        Store.User user = store.byToken(String.valueOf(token));
        if (user == null || !(store.rooms.containsKey(room) || room.startsWith("pm:"))) {
            client.sendEvent("kicked", payload(new Json().put("cause", b64(user == null ? "Please log in again." : "This chat does not exist."))));
            return;
        }
        if (room.startsWith("pm:") && !room.substring(3).contains(user.id)) {
            client.sendEvent("kicked", payload(new Json().put("cause", b64("This is not your chat."))));
            return;
        }
        client.set("user", user.id);
        client.set("room", room);
        client.joinRoom(room);
        client.sendEvent("welcome", payload(new Json().put("room", room)));
        onlineCount(room);
    }

    private void onlineCount(String room) {
        server.getRoomOperations(room).sendEvent("online count", payload(new Json().put("count", store.online.getOrDefault(room, new HashSet<>()).size())));
    }

    private void post(SocketIOClient client, Object text, String answerTo, AckRequest ack) {
        Store.User user = user(client);
        if (user == null) {
            client.sendEvent("kicked", payload(new Json().put("cause", b64("Please log in first."))));
            return;
        }
        Store.Message message = new Store.Message();
        message.id = store.id();
        message.room = room(client);
        message.authorId = user.id;
        message.text = unb64(String.valueOf(text));
        message.answerTo = answerTo == null || !store.messages.containsKey(answerTo) ? null : answerTo;
        store.messages.put(message.id, message);
        store.rooms.putIfAbsent(message.room, "");
        if (ack.isAckRequested()) ack.sendAckData(message.answerTo == null ? (Object) message.id : (Object) Integer.valueOf(message.id));
        Json data;
        if (message.answerTo == null) {
            data = new Json().put("messageID", message.id).put("userID", user.id).put("userName", b64(user.name)).put("userAdmin", user.state)
                    .put("message", b64(message.text)).put("userHasImage", user.picture != null).put("userImage", b64(pages.image(user)));
        } else {
            Json row = SocialPages.messageRow(pages, user, message);
            data = new Json().put("message_id", message.id).put("message", b64(message.text)).put("user_id", user.id)
                    .put("user_name", b64(user.name)).put("user_admin", user.state).put("answer_id", message.answerTo)
                    .put("answer_content", row.get("answer_content")).put("answer_user_id", row.get("answer_user_id"))
                    .put("answer_user_name", row.get("answer_user_name")).put("user_has_image", user.picture != null)
                    .put("userHasImage", user.picture != null).put("userImage", b64(pages.image(user)));
        }
        String event = message.answerTo == null ? "message" : "answer";
        server.getRoomOperations(message.room).sendEvent(event, client, payload(data));
    }

    private static String payload(Json data) {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return new Json().put("timestamp", timestamp).put("data", b64(data.toString())).toString();
    }
}
