// Stands in for the app's backend server: one port on 127.0.0.1 serves the REST API (api/..., oauth/token,
// images/...) and socket.io (/socket.io/, used by the chat, call and audio-room screens) through
// netty-socketio, with a REST handler in its pipeline. State lives in memory (Backend).
// In-process: BackendServer s = BackendServer.start(0); s.port(); s.stop();
// Alone: java -cp <test class path> server.BackendServer [port] (default 8080); data dir from -Dkissmatch.data.
package server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Map;

public final class BackendServer {

    private final SocketIOServer io;
    private final int port;
    final Backend backend;

    private BackendServer(int port) throws IOException {
        this.port = port;
        backend = new Backend(Paths.get(System.getProperty("kissmatch.data", "stubs/server/data")), "http://127.0.0.1:" + port);
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAllowCustomRequests(true);
        config.setMaxHttpContentLength(32 << 20);
        io = new SocketIOServer(config);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                super.initChannel(ch);
                ch.pipeline().addAfter(AUTHORIZE_HANDLER, "rest", new Rest());
            }
        });
        backend.io = io;
        io.addEventListener("join", Map.class, (client, data, ack) -> backend.join(client, String.valueOf(data.get("room"))));
        io.addEventListener("leave", Map.class, (client, data, ack) -> backend.leave(client, String.valueOf(data.get("room"))));
        io.addEventListener("client_event", Map.class, (client, data, ack) -> backend.clientEvent(client, data));
        io.addDisconnectListener(backend::disconnect);
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) {
        try {
            if (port == 0) {
                try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                    port = socket.getLocalPort();
                }
            }
            BackendServer server = new BackendServer(port);
            server.io.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return port;
    }

    /** "127.0.0.1:port", the value for App.setServerAddress. */
    public String address() {
        return "127.0.0.1:" + port;
    }

    /** Returns at once; netty-socketio's graceful shutdown (a few seconds) finishes in the background. */
    public void stop() {
        Thread stopper = new Thread(io::stop, "backend-stop");
        stopper.setDaemon(true);
        stopper.start();
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + server.address());
    }

    /** Answers every HTTP request outside /socket.io/ with the Backend; socket.io traffic passes on. */
    private final class Rest extends ChannelInboundHandlerAdapter {

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest request) || request.uri().startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            Backend.Reply reply;
            try {
                reply = backend.handle(parse(request));
            } catch (RuntimeException | IOException e) {
                reply = Backend.err(500, String.valueOf(e));
            }
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            request.release();
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(reply.code()),
                    Unpooled.wrappedBuffer(reply.body()));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.type()).setInt(HttpHeaderNames.CONTENT_LENGTH, reply.body().length);
            if (keepAlive) {
                HttpUtil.setKeepAlive(response, true);
                ctx.writeAndFlush(response);
            } else {
                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            }
        }

        private Backend.Request parse(FullHttpRequest request) throws IOException {
            Backend.Request r = new Backend.Request();
            QueryStringDecoder query = new QueryStringDecoder(request.uri());
            r.method = request.method().name();
            r.path = query.path();
            r.authorization = request.headers().get(HttpHeaderNames.AUTHORIZATION);
            query.parameters().forEach((key, values) -> r.query.put(key, values.get(0)));
            if (r.method.equals("POST") && request.content().isReadable()) {
                HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);
                try {
                    for (InterfaceHttpData part : decoder.getBodyHttpDatas()) {
                        if (part instanceof FileUpload file) {
                            r.file = file.get();
                        } else if (part instanceof Attribute field) {
                            r.form.put(field.getName(), field.getValue());
                        }
                    }
                } finally {
                    decoder.destroy();
                }
            }
            return r;
        }
    }
}
