/* Stand-in of the platform API (kd.bos): the business error shown to the user. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
