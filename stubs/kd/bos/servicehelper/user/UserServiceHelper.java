/* Stand-in of the platform API (kd.bos): the signed-in user, as the platform's caller sets it. */
package kd.bos.servicehelper.user;

public class UserServiceHelper {
    private static long currentUserId;

    public static long getCurrentUserId() {
        return currentUserId;
    }

    public static void setCurrentUserId(long userId) {
        currentUserId = userId;
    }
}
