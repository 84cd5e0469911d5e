/*
 * Base addresses of the web site and API, as mutable statics.
 */
package side.quest.mobile;

public class ServerUrls {
    public static String siteUrl = "https://portal.example";
    public static String apiUrl = "https://api.portal.example";
}
