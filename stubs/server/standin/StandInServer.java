/*
 * Stand-in for the app's servers, which can't be had here: the form API (ApiClient, ApiClient2, UploadThread),
 * the chat socket (socket.io, through the served netty-socketio), the sponsoring server, the joke-of-the-day
 * widget's config file and the update address, all on one port. It keeps its state in memory (Store) and
 * answers from it. Start: StandInServer PORT (see the README).
 */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import javax.imageio.ImageIO;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {
    public final Store store = new Store();
    private final Pages pages = new Pages(store);
    private final SocketIOServer server;
    private final int port;

    public StandInServer(int port) {
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setMaxHttpContentLength(16 * 1024 * 1024);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(PACKET_HANDLER, "api", new ApiHandler());
            }
        });
        new ChatServer(server, pages).listen();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    /** The address the app is pointed at: its d_access_address setting. */
    public String address() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Answers every request that is not for the socket; the rest goes on to netty-socketio. */
    private class ApiHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        ApiHandler() {
            super(false);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            String path = URI.create(request.uri()).getPath();
            if (path.startsWith("/socket.io")) {
                ctx.fireChannelRead(request);
                return;
            }
            byte[] out;
            String type = "text/plain; charset=utf-8";
            try {
                byte[] body = new byte[request.content().readableBytes()];
                request.content().readBytes(body);
                String contentType = request.headers().get(HttpHeaderNames.CONTENT_TYPE);
                String host = request.headers().get(HttpHeaderNames.HOST, "127.0.0.1:" + port);
                byte[] image = image(path);
                if (image != null) {
                    out = image;
                    type = "image/*";
                } else if (path.equals("/updates/quatanor.apk") && store.updatePackage != null) {
                    out = store.updatePackage;
                    type = "application/vnd.android.package-archive";
                } else {
                    Map<String, String> fields = contentType != null && contentType.startsWith("multipart/")
                            ? Multipart.fields(body, contentType) : form(new String(body, StandardCharsets.UTF_8));
                    out = pages.answer(path, fields, "http://" + host + "/").getBytes(StandardCharsets.UTF_8);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = Pages.error("Server error: " + e).getBytes(StandardCharsets.UTF_8);
            } finally {
                request.release();
            }
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(out));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, type).set(HttpHeaderNames.CONTENT_LENGTH, out.length);
            ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            cause.printStackTrace();
            ctx.close();
        }
    }

    /** The uploaded pictures: images/ID and headers/ID, and the info card's banner (images/banner). */
    private byte[] image(String path) {
        if (path.equals("/images/banner")) return banner();
        String[] parts = path.split("/");
        if (parts.length != 3 || !(parts[1].equals("images") || parts[1].equals("headers"))) return null;
        synchronized (store) {
            Store.User user = store.users.get(parts[2]);
            return user == null ? null : parts[1].equals("images") ? user.picture : user.header;
        }
    }

    private static byte[] banner() {
        BufferedImage image = new BufferedImage(320, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2196F3));
        g.fillRect(0, 0, 320, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static void main(String[] args) {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) server.store.newestVersion = args[1];
        server.start();
        System.out.println("Stand-in server at " + server.address());
    }
}
