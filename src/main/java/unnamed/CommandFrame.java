/*
 * Fills one MacUtil with a command's fields and packs it in the constructor, so getBytes returns a
 * finished frame and the object never changes afterwards.
 */
package unnamed;

/**
 * A command to the reader, built on {@link MacUtil}'s frame. The four-int form gives the type
 * byte (0x20 cancel, 0x22 poll, 0x36 next part) with no data; the other forms are commands of
 * {@link MacUtil#COMMAND_TYPE}.
 */
public class CommandFrame {

    private final MacUtil packet = new MacUtil(0);

    public CommandFrame(int type, int commandCode, int subCode, int timeout) {
        this(type, commandCode, subCode, timeout, new byte[0]);
    }

    public CommandFrame(int commandCode, int subCode, int timeout, byte[] data) {
        this(MacUtil.COMMAND_TYPE, commandCode, subCode, timeout, data);
    }

    public CommandFrame(int commandCode, int subCode, int timeout) {
        this(MacUtil.COMMAND_TYPE, commandCode, subCode, timeout, new byte[0]);
    }

    private CommandFrame(int type, int commandCode, int subCode, int timeout, byte[] data) {
        // Each int is cut to its low byte, so a type of 0x120 would go out as 0x20; all fields are
        // set before pack, which builds the frame from them.
        packet.setType((byte) type);
        packet.setCommandCode((byte) commandCode);
        packet.setSubCode((byte) subCode);
        packet.setTimeout((byte) timeout);
        packet.setData(data);
        packet.pack();
    }

    /** The whole frame as it goes on the wire. */
    public byte[] getBytes() {
        return packet.getBytes();
    }
}
