/**
 * Reads characters one at a time and treats only digits as input; any other character resets it.
 * In the first phase each digit plus one is shifted into a 4-bit-per-digit short accumulator and
 * compared with fixed codes, which either pick a mode and move to the second phase or set the
 * fifth entry of the static byte buffer shared by all instances. In the second phase the next
 * digit is stored in the buffer slot for that mode when in range. It returns 1 whenever a value is
 * stored.
 */
public abstract class PcmDecoder {
	private short pendingCode;

	private int mode;

	private int phase;

	public final byte decodeDigit(int ch) {
		byte value = -1;
		if (ch >= '0' && ch <= '9') {
			value = (byte) (ch - '0');
		}

		if (value == -1) {
			pendingCode = 0;
			phase = 0;
			return 0;
		}
		if (phase == 0) {
			pendingCode <<= 4;
			pendingCode |= value + 1;
			if (pendingCode == -26472) {
				mode = 3;
				phase = 1;
				return 0;
			}

			if (pendingCode == -26461) {
				keyBuffer[4] = 1;
				pendingCode = 0;
				return 1;
			}
			if (pendingCode == -26475) {
				mode = 0;
				phase = 1;
				return 0;
			}
			if (pendingCode == -26473) {
				mode = 1;
				phase = 1;
				return 0;
			}
			if (pendingCode == -26476) {
				mode = 2;
				phase = 1;
				return 0;
			}
		} else if (phase == 1) {
			boolean outOfRange = false;
			if (mode == 0) {
				outOfRange = (value < 0) || (value > 3);
			} else if (mode == 2 || mode == 1) {
				outOfRange = (value < 0 || value > 2);
			}
			if (!outOfRange) {
				keyBuffer[mode] = value;
			}
			phase = 0;
			pendingCode = 0;
			return 1;
		}
		return 0;
	}

	private static final byte[] keyBuffer = new byte[5];
}
