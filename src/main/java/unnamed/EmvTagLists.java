/*
 * Two fixed, read-only lists of EMV tag numbers; adding to either throws
 * UnsupportedOperationException.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The EMV tags the N910 sends to the host: ICC_DATA_TAGS in clear in field 55, and
 * ENCRYPTED_DATA_TAGS (the card's account data) only inside the DUKPT-encrypted block.
 */
public final class EmvTagLists {

    private EmvTagLists() {
    }

    /**
     * Tags are ints, so 0x9F26 must become "9F26" before it is looked up in a HexUtil.parseTlv
     * table, which keys tags by upper-case hex.
     */
    public static final List<Integer> ICC_DATA_TAGS = Collections.unmodifiableList(Arrays.asList(
            0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A, 0x82, 0x9F1A, 0x9F03,
            0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41, 0x4F, 0x5F34, 0x9B, 0x8A));

    public static final List<Integer> ENCRYPTED_DATA_TAGS = Collections.unmodifiableList(Arrays.asList(
            0x5A, 0x57, 0x5F24, 0x5F20));
}
