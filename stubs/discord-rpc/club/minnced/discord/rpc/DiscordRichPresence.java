// Stand-in for the java-discord-rpc binding (not served by any registry reachable here):
// the presence that DiscordRPC.Discord_UpdatePresence sends.
package club.minnced.discord.rpc;

public class DiscordRichPresence {

    /**
     * Lacks the library's endTimestamp, partyId, secrets and instance fields.
     */
    public long startTimestamp;
    public String details;
    public String state;
    public String largeImageKey;
    public String largeImageText;
    public String smallImageKey;
    public String smallImageText;
    public int partySize;
    public int partyMax;

}
