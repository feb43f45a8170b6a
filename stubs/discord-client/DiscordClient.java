// Stand-in for the Discord desktop client, which this machine lacks. It listens on Discord's local
// IPC socket (discord-ipc-0 in the first of $XDG_RUNTIME_DIR, $TMPDIR, $TMP, $TEMP that is set,
// else /tmp), serves one connection after another, answers each handshake with READY for the
// user name it was given, and prints every message it receives.
// Start: java stubs/discord-client/DiscordClient.java [user name]
import java.io.DataInputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class DiscordClient {

    public static void main(String[] args) throws IOException {
        String user = args.length > 0 ? String.join(" ", args) : "user";
        String dir = Stream.of("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP").map(System::getenv)
                .filter(Objects::nonNull).findFirst().orElse("/tmp");
        Path path = Path.of(dir, "discord-ipc-0");
        Files.deleteIfExists(path);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        System.out.println("listening on " + path);
        while (true) {
            try (SocketChannel client = server.accept()) {
                DataInputStream in = new DataInputStream(Channels.newInputStream(client));
                while (true) {
                    int opcode = Integer.reverseBytes(in.readInt());
                    byte[] payload = new byte[Integer.reverseBytes(in.readInt())];
                    in.readFully(payload);
                    String json = new String(payload, StandardCharsets.UTF_8);
                    // Any client_id gets READY here, while the Discord client rejects an
                    // application id it does not know.
                    if (opcode == 0) {
                        Matcher id = Pattern.compile("\"client_id\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
                        System.out.println("handshake client_id " + (id.find() ? id.group(1) : "?"));
                        send(client, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"user\":{\"id\":\"1\",\"username\":\""
                                + user.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}}");
                    } else {
                        // Frames are only printed and get no answer. The Discord client replies to
                        // each command, such as SET_ACTIVITY, with a message carrying the same
                        // nonce.
                        System.out.println("op " + opcode + " " + json);
                    }
                }
            } catch (IOException e) {
                System.out.println("connection closed");
            }
        }
    }

    private static void send(SocketChannel client, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer message = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(1).putInt(data.length).put(data).flip();
        while (message.hasRemaining()) client.write(message);
    }

}
