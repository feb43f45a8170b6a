// Stand-in for the java-discord-rpc binding (not served by any registry reachable here):
// the callbacks that DiscordRPC.Discord_RunCallbacks calls.
package club.minnced.discord.rpc;

public class DiscordEventHandlers {

    /**
     * Only ready exists here; the library also has disconnected, errored and join callbacks.
     */
    public OnReady ready;

    public interface OnReady {
        void accept(DiscordUser user);
    }

}
