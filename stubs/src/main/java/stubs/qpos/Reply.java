/*
 * Stand-in part: what a QPOS reader stand-in answers to a command: the status byte (0x24 done,
 * or an error status), the result code (0 done) and the data.
 */
package stubs.qpos;

public final class Reply {

    public static final int OK = 0x24;

    public final int status;
    public final int result;
    public final byte[] data;

    public Reply(int status, int result, byte[] data) {
        this.status = status;
        this.result = result;
        this.data = data == null ? new byte[0] : data;
    }

    public static Reply ok(byte[] data) {
        return new Reply(OK, 0, data);
    }

    public static Reply status(int status) {
        return new Reply(status, 0, null);
    }
}
