/*
 * Checks that bytesToHex writes bytes as lowercase hex, and which strings regexPackage's e-mail
 * and user name validators accept or reject.
 */
package calrorel.hlt.ttm;

import static org.junit.Assert.*;

import java.security.MessageDigest;

import calrorel.hlt.secure.bytesToHex;
import calrorel.hlt.secure.regexPackage;

import org.junit.Test;

/** The password digest text and the registration form's e-mail and user name rules. */
public class SecureRulesTest {
	@Test
	public void hexAndFormRules() throws Exception {
		bytesToHex h = new bytesToHex();
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", h.asString(MessageDigest.getInstance("SHA1").digest("abc".getBytes())));
		// Each byte gives two digits with a leading zero, and negative bytes count as unsigned: -1
		// is ff and 10 is 0a.
		assertEquals("00ff0a", h.asString(new byte[] {0, -1, 10}));
		regexPackage r = new regexPackage();
		for (String s : new String[] {"bob@mail.example", "a.b-c+d_e@x-y.co.th"})
			assertTrue(s, r.EmailValidator(s));
		for (String s : new String[] {"", "bob@mail", "bob mail@x.com", "@x.com", "bob@.com", "bob@x.c"})
			assertFalse(s, r.EmailValidator(s));
		for (String s : new String[] {"bob", "Bob_1.x-y"})
			assertTrue(s, r.UsernameValidator(s));
		// User names with a space, an @ or escaped non-ASCII letters are rejected, and so is the
		// empty string.
		for (String s : new String[] {"", "bo b", "bob@x", "\u0e1a\u0e2d\u0e1a"})
			assertFalse(s, r.UsernameValidator(s));
	}
}
