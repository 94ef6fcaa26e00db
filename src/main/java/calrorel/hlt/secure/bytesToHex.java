package calrorel.hlt.secure;

/**
 * Turns a digest into the lower-case hex text the server compares passwords with.
 */
public class bytesToHex {

	public String asString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Two digits for each byte, negative ones too: 0x0a gives "0a" and -1 gives "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
