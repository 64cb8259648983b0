/* Part of the stand-in for the app's servers (see StandInServer). */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The stand-in server's state: everything a client writes, kept in memory. */
public class Store {
    public static class User {
        public String id, email, password, name, token;
        /** The state code the app colours names by: "0" member, "100".."500" ranks, "400" sponsor, "403" plus. */
        public String state = "0";
        public String about = "";
        public boolean guest, mod, invisible;
        /** The uploaded profile picture and header image, served under images/ and headers/. */
        public byte[] picture, header;
        public long created = System.currentTimeMillis();
        public final Map<String, Object> settings = new HashMap<>();
        /** Changes whenever a setting changes; the loader compares it with its stored copy. */
        public long settingsUpdate = System.currentTimeMillis();
        /** The version of the terms the member last accepted (on registering, or through the loader's terms dialog). */
        public int termsAccepted;
        public final Set<String> following = new HashSet<>();
        public final Set<String> blocked = new HashSet<>();
        public final Set<String> pinned = new HashSet<>();
        public final List<Session> sessions = new ArrayList<>();
    }

    public static class Session {
        public String id, name, details;
    }

    public static class Category {
        public String id, name, icon;
        public boolean readOnly;
    }

    public static class Joke {
        public String id, catId, authorId, text;
        public boolean anonymous, commentsAllowed = true, deleted;
        /** Comments on it may only be anonymous: sent as joke_anonymous 2 (the app's checkbox checked and locked). */
        public boolean anonymousCommentsOnly;
        public long time = System.currentTimeMillis();
        public final Set<String> likes = new HashSet<>(), dislikes = new HashSet<>(), favourites = new HashSet<>(), notify = new HashSet<>();
    }

    public static class Comment {
        public String id, jokeId, authorId, text, answerTo = "0";
        public boolean anonymous, deleted;
        public long time = System.currentTimeMillis();
        public final Set<String> likes = new HashSet<>(), dislikes = new HashSet<>(), favourites = new HashSet<>();
    }

    public static class Notification {
        public String id, userId, title, text;
        public boolean read;
        /** Each {type, caption, data}: 1 user, 2 joke, 3 user feed. */
        public final List<String[]> options = new ArrayList<>();
    }

    public static class Cuddle {
        public String id, from, to;
        public boolean seen, back;
        public long time = System.currentTimeMillis();
    }

    public static class Message {
        public String id, room, authorId, text, answerTo;
        public long time = System.currentTimeMillis();
    }

    public static class FavList {
        public String id, ownerId, type, name, description, access;
        public long updated = System.currentTimeMillis();
        /** Each {entry id, item type, item id}. */
        public final List<String[]> entries = new ArrayList<>();
    }

    public static class Report {
        public String id, type, objectId, reporterId, reasonId, text;
        public int approvals, rejections;
        public boolean decided;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Category> categories = new LinkedHashMap<>();
    public final Map<String, Joke> jokes = new LinkedHashMap<>();
    public final Map<String, Comment> comments = new LinkedHashMap<>();
    public final Map<String, Notification> notifications = new LinkedHashMap<>();
    public final Map<String, Cuddle> cuddles = new LinkedHashMap<>();
    public final Map<String, Message> messages = new LinkedHashMap<>();
    /** Chat rooms by id: their names. Private chats are rooms named "pm:<lower id>;<higher id>". */
    public final Map<String, String> rooms = new LinkedHashMap<>();
    /** Per user: the id of the last private message read in each room. */
    public final Map<String, Map<String, Integer>> readUpTo = new HashMap<>();
    /** Per chat room: the ids of the users connected to it through the socket. */
    public final Map<String, Set<String>> online = new HashMap<>();
    public final Map<String, FavList> lists = new LinkedHashMap<>();
    public final Map<String, Report> reports = new LinkedHashMap<>();
    /** The newest app version (versionName) the loader's update check offers; null: the app's own, no update. */
    public String newestVersion;
    /** Whether that update must be installed to go on. */
    public boolean updateForced;
    /** Its package, served under updates/quatanor.apk; null: the update is offered in the store. */
    public byte[] updatePackage;
    /** The version of the terms; raised when they change, so members who accepted an older one are asked again. */
    public int terms;
    private int nextId = 1;

    public Store() {
        String[] names = {"Everyday", "Animals", "School", "Work", "Puns", "Announcements"};
        for (int i = 0; i < names.length; i++) {
            Category category = new Category();
            category.id = String.valueOf(i + 1);
            category.name = names[i];
            category.icon = String.valueOf(i);
            category.readOnly = i == names.length - 1;
            categories.put(category.id, category);
        }
        rooms.put("1", "Lobby");
        rooms.put("2", "Night owls");
    }

    public synchronized String id() {
        return String.valueOf(nextId++);
    }

    public synchronized User register(String name, String email, String password, boolean guest) {
        User user = new User();
        user.id = id();
        user.name = guest ? "Guest " + user.id : name;
        user.email = email;
        user.password = password;
        user.guest = guest;
        user.termsAccepted = terms;
        // The first member to register moderates the stand-in's community.
        user.mod = !guest && users.values().stream().noneMatch(u -> u.mod);
        user.token = UUID.randomUUID().toString();
        users.put(user.id, user);
        return user;
    }

    public synchronized User byToken(String token) {
        if (token == null) return null;
        for (User user : users.values()) if (token.equals(user.token)) return user;
        return null;
    }

    public synchronized User byEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (User user : users.values()) if (email.equalsIgnoreCase(user.email)) return user;
        return null;
    }

    public synchronized User byName(String name) {
        for (User user : users.values()) if (name != null && name.equalsIgnoreCase(user.name)) return user;
        return null;
    }

    public synchronized Notification notify(String userId, String title, String text, String[]... options) {
        Notification notification = new Notification();
        notification.id = id();
        notification.userId = userId;
        notification.title = title;
        notification.text = text;
        for (String[] option : options) notification.options.add(option);
        notifications.put(notification.id, notification);
        return notification;
    }

    /** Points: 10 per joke, plus the likes less the dislikes on the user's jokes and comments, up to a time. */
    public synchronized int points(String userId, long until) {
        int points = 0;
        for (Joke joke : jokes.values()) {
            if (joke.deleted || !userId.equals(joke.authorId) || joke.time > until) continue;
            points += 10 + joke.likes.size() - joke.dislikes.size();
        }
        for (Comment comment : comments.values()) {
            if (comment.deleted || !userId.equals(comment.authorId) || comment.time > until) continue;
            points += comment.likes.size() - comment.dislikes.size();
        }
        return points;
    }

    /** Whether the version the app sends (v: versionName_SDK_1) is older than the newest one. */
    public synchronized boolean offersUpdate(String sent) {
        if (newestVersion == null) return false;
        String[] a = sent.split("_")[0].split("\\."), b = newestVersion.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    public static String pmRoom(String a, String b) {
        return Integer.parseInt(a) < Integer.parseInt(b) ? "pm:" + a + ";" + b : "pm:" + b + ";" + a;
    }
}
