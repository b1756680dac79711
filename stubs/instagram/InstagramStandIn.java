/*
 * Stand-in for the Instagram web endpoints the app calls (www.instagram.com and instagram.com),
 * which can't be had here: a small HTTPS server for this machine that answers from its own data
 * set, each answer computed from the request. It serves the ConsumerLibCommons script with the
 * feed query hash, /graphql/query/ (the story tray, and users' stories by reel_ids), the /p/<code>/
 * post pages and the images and videos its JSON names. A request with a session cookie it knows
 * is logged in; any other is not.
 *
 * Run with plain java (the tests and the start do): java InstagramStandIn.java KEYSTORE PASSWORD [PORT]
 * The app reaches it by name through a hosts file and a truststore (pom.xml, standin.jvm).
 */

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InstagramStandIn {

    static final String FEED_HASH = "3c0e8ab1d27f4e5a9b6c1d2e3f405162";
    static final String REEL_HASH = "f5dc1457da7a4d3f88762dae127e0238";
    static final String BASE = "https://www.instagram.com";
    /**
     * Timestamps are fixed offsets from when this process starts, so stories stay minutes to hours
     * old however long it runs, whereas Instagram stories age and expire.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    record Item(String file, boolean video, long takenAt) {
    }

    record User(String id, String name, boolean isPrivate, List<Item> stories) {
    }

    record Post(String code, User owner, List<Item> items) {
    }

    static final Map<String, User> USERS = new LinkedHashMap<>();
    static final Map<String, Post> POSTS = new LinkedHashMap<>();
    /** Session cookie value -> the logged-in viewer. */
    static final Map<String, String> SESSIONS = Map.of("standin-alice", "alice");

    static {
        user(new User("101", "alice", false, List.of(new Item("alice_story1.jpg", false, NOW - 7200),
                new Item("alice_story2.mp4", true, NOW - 1800))));
        user(new User("102", "bob", false, List.of(new Item("bob_story1.jpg", false, NOW - 600))));
        user(new User("103", "carol", true, List.of(new Item("carol_story1.jpg", false, NOW - 300))));
        post(new Post("B1single", USERS.get("101"), List.of(new Item("alice_post.jpg", false, NOW - 86400))));
        post(new Post("B2multi", USERS.get("102"), List.of(new Item("bob_post1.jpg", false, NOW - 3600),
                new Item("bob_post2.mp4", true, NOW - 3600))));
        post(new Post("B3private", USERS.get("103"), List.of(new Item("carol_post.jpg", false, NOW - 3600))));
    }

    static void user(User user) {
        USERS.put(user.id(), user);
    }

    static void post(Post post) {
        POSTS.put(post.code(), post);
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Instagram stand-in listening on 127.0.0.1:" + port);
        ExecutorService workers = Executors.newCachedThreadPool();
        while (true) {
            Socket socket = server.accept();
            workers.execute(() -> serve(socket));
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            if (requestLine == null)
                return;
            String session = null;
            for (String header; (header = in.readLine()) != null && !header.isEmpty(); ) {
                Matcher cookie = Pattern.compile("(?i)^cookie:.*\\bsessionid=([^;\\s]+)").matcher(header);
                if (cookie.find())
                    session = cookie.group(1);
            }
            String target = requestLine.split(" ")[1];
            String viewer = session == null ? null : SESSIONS.get(session);
            answer(socket.getOutputStream(), target, viewer);
        } catch (javax.net.ssl.SSLHandshakeException e) {
            // A plain connection, such as the tests' check that the port is open.
        } catch (Exception e) {
            System.err.println("stand-in: " + e);
        }
    }

    static void answer(OutputStream out, String target, String viewer) throws Exception {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : URLDecoder.decode(target.substring(q + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
        Matcher post = Pattern.compile("^/p/([^/]+)/?$").matcher(path);

        if (path.contains("ConsumerLibCommons")) {
            send(out, 200, "application/javascript", ("(function(e){e.FEED_PAGE_EXTRAS_QUERY_ID=\"" + FEED_HASH
                    + "\"})(window);").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/graphql/query/") && query.contains("query_hash=" + FEED_HASH)) {
            send(out, 200, "application/json", json(viewer == null ? "{\"data\":{\"user\":null}}" : tray()));
        } else if (path.equals("/graphql/query/") && query.contains("query_hash=" + REEL_HASH)) {
            send(out, 200, "application/json", json(reels(query, viewer)));
        } else if (post.matches() && POSTS.containsKey(post.group(1))) {
            send(out, 200, "text/html; charset=utf-8", json(postPage(POSTS.get(post.group(1)), viewer)));
        } else if (path.startsWith("/media/") && path.length() > 7) {
            String file = path.substring(7);
            send(out, 200, file.endsWith(".mp4") ? "video/mp4" : "image/jpeg", file.endsWith(".mp4") ? video(file) : image(file));
        } else {
            send(out, 404, "text/plain", json("Not Found"));
        }
    }

    static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static void send(OutputStream out, int status, String type, byte[] body) throws Exception {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String media(String file) {
        return quote(BASE + "/media/" + file);
    }

    static String owner(User user) {
        return "{\"id\":" + quote(user.id()) + ",\"username\":" + quote(user.name()) + ",\"profile_pic_url\":"
                + media(user.name() + ".jpg") + ",\"is_private\":" + user.isPrivate() + "}";
    }

    /** The viewer's story tray: every other user it can see with stories, in data set order. */
    static String tray() {
        List<String> edges = new ArrayList<>();
        int rank = 0;
        for (User user : USERS.values()) {
            if (user.isPrivate() || user.stories().isEmpty())
                continue;
            long latest = user.stories().stream().mapToLong(Item::takenAt).max().getAsLong();
            edges.add("{\"node\":{\"id\":" + quote(user.id()) + ",\"latest_reel_media\":" + latest
                    + ",\"ranked_position\":" + (++rank) + ",\"owner\":" + owner(user) + "}}");
        }
        return "{\"data\":{\"user\":{\"feed_reels_tray\":{\"edge_reels_tray_to_reel\":{\"edges\":["
                + String.join(",", edges) + "]}}}},\"status\":\"ok\"}";
    }

    /** The stories of each user named in the variables' reel_ids; none without a session. */
    static String reels(String query, String viewer) {
        List<String> reels = new ArrayList<>();
        Matcher ids = Pattern.compile("\"reel_ids\":\\[([^\\]]*)\\]").matcher(query);
        if (viewer != null && ids.find()) {
            for (String id : ids.group(1).split(",")) {
                User user = USERS.get(id.replace("\"", "").trim());
                if (user == null || user.isPrivate())
                    continue;
                String items = user.stories().stream().map(item -> "{\"id\":" + quote(item.file())
                        + ",\"is_video\":" + item.video() + ",\"display_url\":" + media(preview(item))
                        + ",\"taken_at_timestamp\":" + item.takenAt() + ",\"tracking_token\":" + quote("track-" + item.file())
                        + (item.video() ? ",\"video_resources\":[{\"src\":" + media(item.file()) + "}]" : "") + "}")
                        .collect(Collectors.joining(","));
                reels.add("{\"id\":" + quote(user.id()) + ",\"owner\":" + owner(user) + ",\"items\":[" + items + "]}");
            }
        }
        return "{\"data\":{\"reels_media\":[" + String.join(",", reels) + "]},\"status\":\"ok\"}";
    }

    static String preview(Item item) {
        return item.video() ? item.file().replace(".mp4", ".jpg") : item.file();
    }

    static String node(Item item) {
        return "\"is_video\":" + item.video() + (item.video() ? ",\"video_url\":" + media(item.file()) : "")
                + ",\"display_resources\":[{\"src\":" + media(preview(item)) + ",\"config_width\":320},{\"src\":"
                + media(preview(item)) + ",\"config_width\":640}],\"media_preview\":" + quote("preview-of-" + item.file())
                + ",\"tracking_token\":" + quote("track-" + item.file());
    }

    static String shortcodeMedia(Post post) {
        Item first = post.items().get(0);
        String body = "\"shortcode\":" + quote(post.code()) + ",\"owner\":" + owner(post.owner())
                + ",\"taken_at_timestamp\":" + first.takenAt() + "," + node(first);
        if (post.items().size() > 1) {
            body += ",\"edge_sidecar_to_children\":{\"edges\":[" + post.items().stream()
                    .map(item -> "{\"node\":{" + node(item) + "}}").collect(Collectors.joining(",")) + "]}";
        }
        return "{\"graphql\":{\"shortcode_media\":{" + body + "}}}";
    }

    /**
     * The post page. A private owner's post shows its profile page instead; with a session the
     * page also carries the post's data in an __additionalDataLoaded call.
     */
    static String postPage(Post post, String viewer) {
        String entry = post.owner().isPrivate()
                ? "\"ProfilePage\":[{\"graphql\":{\"user\":" + owner(post.owner()) + "}}]"
                : "\"PostPage\":[" + shortcodeMedia(post) + "]";
        String page = "<!DOCTYPE html>\n<html lang=\"en\"><head><title>Instagram</title></head><body>\n"
                + "<script type=\"text/javascript\">window._sharedData = {\"config\":{\"viewer\":"
                + (viewer == null ? "null" : quote(viewer)) + "},\"entry_data\":{" + entry + "}};</script>\n";
        if (viewer != null && !post.owner().isPrivate())
            page += "<script type=\"text/javascript\">window.__additionalDataLoaded('/p/" + post.code() + "/',"
                    + shortcodeMedia(post) + ");</script>\n";
        return page + "</body></html>\n";
    }

    /** A small JPEG whose colour comes from the file name. */
    static byte[] image(String file) throws Exception {
        // Every image is a single-colour 64 by 64 JPEG, unlike Instagram's photos; a given file
        // name always gets the same colour, since String.hashCode is fixed for a string.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(Color.HSBtoRGB((file.hashCode() & 0xff) / 255f, 0.7f, 0.9f));
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    /** The bytes of an MP4 container: an ftyp box and a media data box naming the file. */
    static byte[] video(String file) throws Exception {
        // The media data is a short ASCII text rather than frames, so unlike Instagram's videos
        // these can be downloaded and stored but not played.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        bytes.write(ftyp);
        byte[] data = ("stand-in video " + file.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.US_ASCII);
        bytes.write(new byte[]{0, 0, 0, (byte) (8 + data.length), 'm', 'd', 'a', 't'});
        bytes.write(data);
        return bytes.toByteArray();
    }
}
