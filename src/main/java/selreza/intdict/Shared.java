package selreza.intdict;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Static helpers for parsing and for coefficient arrays indexed by variable, slot 0 the constant.
 */
public class Shared {

	static boolean isConstraint(String text) {
		return text.indexOf('<') != -1 || text.indexOf('>') != -1 || text.indexOf('=') != -1;
	}

	static BigInteger[] toBigInteger(int[] a) {
		BigInteger[] res = new BigInteger[a.length];
		for (int i = 0; i < a.length; i++) {
			res[i] = BigInteger.valueOf(a[i]);
		}
		return res;
	}

	/** a + m*b; the result is as long as the longer array, since a later term may add a variable. */
	static int[] addMul(int[] a, int[] b, int m) {
		int[] res = new int[Math.max(a.length, b.length)];
		System.arraycopy(a, 0, res, 0, a.length);
		for (int i = 0; i < b.length; i++) {
			res[i] += m * b[i];
		}
		return res;
	}

	static int[] subtract(int[] a, int[] b) {
		return addMul(a, b, -1);
	}

	static int[] negate(int[] a) {
		return addMul(new int[0], a, -1);
	}

	static BigInteger[] negate(BigInteger[] a) {
		BigInteger[] res = new BigInteger[a.length];
		for (int i = 0; i < a.length; i++) {
			res[i] = a[i].negate();
		}
		return res;
	}

	/** The tokens of text; with returnDelims each delimiter character is a token of its own. */
	static Iterable<String> iter(String text, String delims, boolean returnDelims) {
		List<String> res = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(text, delims, returnDelims);
		while (st.hasMoreTokens()) {
			res.add(st.nextToken());
		}
		return res;
	}
}
