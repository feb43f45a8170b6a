// Stand-in for the java-discord-rpc binding (not served by any registry reachable here):
// the user that the Discord client names in its READY answer.
package club.minnced.discord.rpc;

public class DiscordUser {

    /**
     * No discriminator or avatar, unlike the library.
     */
    public String userId;
    public String username;

}
