// Stand-in for the outside org.aldan3 library, which no registry here serves: only the members this project calls.
package org.aldan3.util.inet;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 codecs.
 */
@SuppressWarnings("javadoc")
public class Base64Codecs {
	/** Decodes Base64 text into a string in the named charset. */
	public static String base64Decode(String s, String charset) {
		return new String(Base64.getDecoder().decode(s), Charset.forName(charset));
	}
}
