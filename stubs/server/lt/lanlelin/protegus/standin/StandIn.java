// Stand-in for the app's servers, run on this machine only: the portal and its API
// (m.app.example, m.portal.example) and the icon host (m.vendor.example) over HTTPS on
// 127.0.0.1:443, and the portal's live socket.io service on 127.0.0.1:8443. The JVM maps those
// host names to 127.0.0.1 (jdk.net.hosts.file) and trusts the certificate made at build time.
package lt.lanlelin.protegus.standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

public final class StandIn {
    public static final int SOCKET_PORT = 8443;
    private static final Pattern ICON = Pattern.compile("//icons/(\\d+_(?:on|off)\\.png)");

    private static State state;
    private static PortalApi api;
    private static SocketIOServer socketServer;

    private StandIn() {
    }

    /** Starts both servers once, with the seed's state. */
    public static synchronized void start() throws Exception {
        if (socketServer != null) {
            return;
        }
        load("standin/seed.json");
        String keyStore = System.getProperty("standin.keystore");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        final SslContext ssl = SslContextBuilder.forServer(keys).build();
        new ServerBootstrap()
                .group(new NioEventLoopGroup(1), new NioEventLoopGroup(2))
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(ssl.newHandler(channel.alloc()), new HttpServerCodec(),
                                new HttpObjectAggregator(1 << 20), new PortalHandler());
                    }
                })
                .bind("127.0.0.1", 443).sync();

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(SOCKET_PORT);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new FileInputStream(keyStore));
        config.setKeyStorePassword("changeit");
        config.getSocketConfig().setReuseAddress(true);
        socketServer = new SocketIOServer(config);
        socketServer.addConnectListener(client -> {
            if (!state.socketToken.equals(client.getHandshakeData().getSingleUrlParam("token"))) {
                client.disconnect();
            }
        });
        socketServer.addEventListener("client-options", String.class, (client, options, ack) -> {
            JsonObject parsed = new Gson().fromJson(options, JsonObject.class);
            if (parsed != null && parsed.has("systems")) {
                parsed.getAsJsonArray("systems").forEach(id -> client.joinRoom("system:" + id.getAsInt()));
            }
        });
        socketServer.start();
    }

    /** Replaces the whole state with a seed from the classpath, as a fresh portal would have it. */
    public static synchronized State load(String seedResource) throws IOException {
        try (InputStream in = StandIn.class.getClassLoader().getResourceAsStream(seedResource)) {
            state = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), State.class);
        }
        api = new PortalApi(state, StandIn::tellSocketClients);
        return state;
    }

    public static synchronized State state() {
        return state;
    }

    /** How many socket clients follow the system. */
    public static int listeners(int systemId) {
        return socketServer.getRoomOperations("system:" + systemId).getClients().size();
    }

    /** The socket clients that follow the area's system hear the area's new data. */
    private static void tellSocketClients(State.AlarmSystem system, State.Area area) {
        if (socketServer == null) {
            return;
        }
        Map<?, ?> data = new Gson().fromJson(api.areaData(area), Map.class);
        socketServer.getRoomOperations("system:" + system.id).sendEvent("auto-reload-channel:" + system.id, data);
        socketServer.getRoomOperations("system:" + system.id).sendEvent("system-status-reload:" + system.id,
                Collections.singletonMap("system_id", system.id));
    }

    private static class PortalHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws IOException {
            QueryStringDecoder uri = new QueryStringDecoder(request.uri());
            String host = String.valueOf(request.headers().get(HttpHeaderNames.HOST)).replaceAll(":\\d+$", "");
            FullHttpResponse response;
            Matcher icon = ICON.matcher(uri.path());
            if (host.equals("m.vendor.example") && icon.matches()) {
                response = iconFile(icon.group(1));
            } else {
                State current = state();
                String cookie = request.headers().get(HttpHeaderNames.COOKIE);
                boolean signedIn = cookie != null && cookie.contains(current.session);
                Map<String, List<String>> form = new QueryStringDecoder(
                        request.content().toString(StandardCharsets.UTF_8), false).parameters();
                boolean api = host.equals("m.app.example");
                if (api) {
                    current.requests.add(uri.path());
                }
                JsonObject answer = api && current.failWithStatus == 0
                        ? StandIn.api.answer(uri.path(), uri.parameters(), form, signedIn) : null;
                if (api && current.failWithStatus != 0) {
                    response = respond(HttpResponseStatus.valueOf(current.failWithStatus), "text/plain",
                            "Server error".getBytes(StandardCharsets.UTF_8));
                } else if (answer == null) {
                    response = respond(HttpResponseStatus.NOT_FOUND, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    response = respond(HttpResponseStatus.OK, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            ctx.writeAndFlush(response);
        }

        private static FullHttpResponse iconFile(String name) throws IOException {
            try (InputStream in = StandIn.class.getClassLoader().getResourceAsStream("standin/icons/" + name)) {
                if (in == null) {
                    return respond(HttpResponseStatus.NOT_FOUND, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
                return respond(HttpResponseStatus.OK, "image/png", in.readAllBytes());
            }
        }

        private static FullHttpResponse respond(HttpResponseStatus status, String type, byte[] body) {
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
            return response;
        }
    }
}
