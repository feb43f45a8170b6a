// Stand-in for the java-discord-rpc binding (not served by any registry reachable here). It talks
// to the Discord desktop client over its local IPC socket discord-ipc-0 to -9: each message is an
// opcode and the payload's length (int32, little-endian) and then the UTF-8 JSON payload; opcodes
// 0 handshake, 1 frame. Without a client it stays unconnected and quiet.
package club.minnced.discord.rpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Stream;

public class DiscordRPC {

    public static final DiscordRPC INSTANCE = new DiscordRPC();

    private SocketChannel channel;
    private DiscordEventHandlers handlers;
    private final ByteBuffer received = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
    private int nonce;

    /**
     * autoRegister and optionalSteamId are ignored, and the connection is tried only once, right
     * here. discord-rpc registers a launch handler when autoRegister is set and keeps reconnecting
     * from its own I/O thread.
     */
    public synchronized void Discord_Initialize(String applicationId, DiscordEventHandlers handlers, boolean autoRegister, String optionalSteamId) {
        Discord_Shutdown();
        this.handlers = handlers;
        String dir = Stream.of("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP").map(System::getenv)
                .filter(Objects::nonNull).findFirst().orElse("/tmp");
        for (int i = 0; i < 10 && channel == null; i++) {
            try {
                channel = SocketChannel.open(UnixDomainSocketAddress.of(Path.of(dir, "discord-ipc-" + i)));
                channel.configureBlocking(false);
            } catch (IOException e) {
                Discord_Shutdown();
            }
        }
        JsonObject handshake = new JsonObject();
        handshake.addProperty("v", 1);
        handshake.addProperty("client_id", applicationId);
        send(0, handshake);
    }

    /**
     * Without a connection the presence is simply dropped. discord-rpc queues it, and its I/O
     * thread sends it once connected.
     */
    public synchronized void Discord_UpdatePresence(DiscordRichPresence presence) {
        JsonObject activity = new JsonObject();
        put(activity, "details", presence.details);
        put(activity, "state", presence.state);
        if (presence.startTimestamp != 0) {
            JsonObject timestamps = new JsonObject();
            timestamps.addProperty("start", presence.startTimestamp);
            activity.add("timestamps", timestamps);
        }
        JsonObject assets = new JsonObject();
        put(assets, "large_image", presence.largeImageKey);
        put(assets, "large_text", presence.largeImageText);
        put(assets, "small_image", presence.smallImageKey);
        put(assets, "small_text", presence.smallImageText);
        if (assets.size() > 0) activity.add("assets", assets);
        if (presence.partyMax != 0) {
            JsonArray size = new JsonArray();
            size.add(presence.partySize);
            size.add(presence.partyMax);
            JsonObject party = new JsonObject();
            party.add("size", size);
            activity.add("party", party);
        }
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", activity);
        JsonObject frame = new JsonObject();
        frame.addProperty("cmd", "SET_ACTIVITY");
        frame.addProperty("nonce", String.valueOf(++nonce));
        frame.add("args", args);
        send(1, frame);
    }

    /**
     * Reads what the client has sent so far without blocking and calls the handlers for it.
     */
    public synchronized void Discord_RunCallbacks() {
        if (channel == null) return;
        int read;
        try {
            read = channel.read(received);
        } catch (IOException e) {
            read = -1;
        }
        received.flip();
        while (received.remaining() >= 8 && received.remaining() >= 8 + received.getInt(received.position() + 4)) {
            received.getInt();
            byte[] payload = new byte[received.getInt()];
            received.get(payload);
            JsonObject message = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement evt = message.get("evt");
            // Only READY reaches a handler, and a lost connection is never reported. discord-rpc
            // also calls the disconnected and errored callbacks.
            if (evt != null && evt.getAsString().equals("READY") && handlers.ready != null) {
                JsonObject user = message.getAsJsonObject("data").getAsJsonObject("user");
                DiscordUser discordUser = new DiscordUser();
                discordUser.userId = user.get("id").getAsString();
                discordUser.username = user.get("username").getAsString();
                handlers.ready.accept(discordUser);
            }
        }
        received.compact();
        if (read < 0) Discord_Shutdown();
    }

    /**
     * Closing the connection clears the presence in the client.
     */
    public synchronized void Discord_Shutdown() {
        if (channel == null) return;
        try {
            channel.close();
        } catch (IOException ignored) {
        }
        channel = null;
        received.clear();
    }

    private static void put(JsonObject object, String name, String value) {
        if (value != null) object.addProperty(name, value);
    }

    private void send(int opcode, JsonObject payload) {
        if (channel == null) return;
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer message = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(opcode).putInt(data.length).put(data).flip();
        try {
            while (message.hasRemaining()) channel.write(message);
        } catch (IOException e) {
            Discord_Shutdown();
        }
    }

}
