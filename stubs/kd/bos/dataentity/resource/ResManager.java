/* Stand-in of the platform API (kd.bos): the multi-language text lookup, giving the text it is given. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
