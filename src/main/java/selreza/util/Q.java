package selreza.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * Exact rational num/den, always in lowest terms with a positive denominator.
 */
public class Q implements Comparable<Q> {
	public static final Q ZERO = new Q(BigInteger.ZERO, BigInteger.ONE);
	public static final Q ONE = new Q(BigInteger.ONE, BigInteger.ONE);

	public final BigInteger num;
	public final BigInteger den;

	public Q(BigInteger num, BigInteger den) {
		// A negative den moves its sign to num; den 0 fails on the division.
		BigInteger gcd = num.gcd(den).multiply(BigInteger.valueOf(den.signum()));
		this.num = num.divide(gcd);
		this.den = den.divide(gcd);
	}

	public Q add(Q o) {
		return new Q(num.multiply(o.den).add(o.num.multiply(den)), den.multiply(o.den));
	}

	public Q sub(Q o) {
		return add(o.neg());
	}

	public Q mul(Q o) {
		return new Q(num.multiply(o.num), den.multiply(o.den));
	}

	public Q div(Q o) {
		return new Q(num.multiply(o.den), den.multiply(o.num));
	}

	public Q neg() {
		return new Q(num.negate(), den);
	}

	/** The largest positive rational that divides both exactly; gcd(q, 0) is |q|. */
	public Q gcd(Q o) {
		return new Q(num.gcd(o.num), den.multiply(o.den).divide(den.gcd(o.den)));
	}

	@Override
	public int compareTo(Q o) {
		return num.multiply(o.den).compareTo(o.num.multiply(den));
	}

	public double doubleValue() {
		return new BigDecimal(num).divide(new BigDecimal(den), MathContext.DECIMAL64).doubleValue();
	}

	@Override
	public String toString() {
		return den.equals(BigInteger.ONE) ? num.toString() : num + "/" + den;
	}
}
