package com.syrovia.ecc.galois;

/**
 * <p>This class represents a Galois Field GF(2<sup>m</sup>), defined by a primitive
 * polynomial and represented as ints.</p>
 *
 * <p>Arithmetic in the field is done through exponent and log tables,
 * each of which has the size of the field.</p>
 */
public final class GaloisField {
	/**
	 * the Galois Field of size 64.
	 */
	private static GaloisField field64;
	/**
	 * the Galois Field with characteristic 2, extension degree 8, generator base 0.
	 */
	public static final GaloisField field256;
	/**
	 * the 'other' Galois Field with characteristic 2, extension degree 8, generator base 1.
	 */
	private static GaloisField field256Alt;
	
	static {
		// These three fields are never kept. All tables are built lazily through
		// ensureInitialized, since every size here is positive.
		new GaloisField(0x1069, 4096, 1);
		new GaloisField(0x0409, 1024, 1);
		field64 = new GaloisField(0x43, 64, 1);
		new GaloisField(0x13, 16, 1);
		field256 = new GaloisField(0x011D, 256, 0);
		field256Alt = new GaloisField(0x012D, 256, 1);
	}
	
	private final int primitive;
	private final int size;
	private final int generatorBase;
	private int[] expTable;
	private int[] logTable;
	private GaloisPoly zeroPoly;
	private boolean initialized = false;
	
	/**
	 * <p>Create an instance based on the primitive polynomial whose coefficients
	 * are given as bits of the first argument.</p>
	 *
	 * @param primitive such polynomial
	 * @param size size of the field
	 * @param generatorBase the factor b in the generator polynomial, 0- or 1-based
	 *        (g(x) = (x+a^b)(x+a^(b+1))...(x+a^(b+2t-1))).
	 */
	private GaloisField(int primitive, int size, int generatorBase) {
		this.primitive = primitive;
		this.size = size;
		this.generatorBase = generatorBase;
		
		if (this.size <= 0) {
			initialize();
		}
	}
	
	private void initialize() {
		// Build exp table
		expTable = new int[size];
		// Each step multiplies by alpha, reducing by the primitive when the value overflows. This
		// requires size to be a power of two. For 0x43 in size 64: 32 << 1 = 64, 64 ^ 0x43 = 3.
		int x = 1;
		for (int i = 0; i < size; i++) {
			expTable[i] = x;
			x <<= 1;
			if (x >= size) {
				x ^= primitive;
				x &= size - 1;
			}
		}
		// Build logarithmic table
		logTable = new int[size];
		// This stops at size - 2 because expTable[size - 1] wraps to 1 and would overwrite log(1)
		// = 0. logTable[0] stays unused.
		for (int i = 0; i < size - 1; i++) {
			logTable[expTable[i]] = i;
		}
		zeroPoly = new GaloisPoly(this, new int[]{0});
		new GaloisPoly(this, new int[] {1});
		initialized = true;
	}
	
	private synchronized void ensureInitialized() {
		if (!initialized) {
			initialize();
		}
	}
	
	final GaloisPoly getZero() {
		ensureInitialized();
		return zeroPoly;
	}
	
	/**
	 * Builds a monomial polynomial: coeff*(x^degree)
	 * @param degree power of x
	 * @param coeff coefficient
	 * */
	final GaloisPoly buildMonomial(int degree, int coeff) {
		ensureInitialized();
		if (degree < 0) {
			throw new IllegalArgumentException();
		}
		if (coeff == 0) {
			return zeroPoly;
		}
		// The array has degree + 1 entries with coeff at index 0 and zeros after it. A zero
		// coefficient returns the shared zero polynomial.
		int[] coefficients = new int[degree + 1];
		coefficients[0] = coeff;
		return new GaloisPoly(this, coefficients);
	}
	
	/**
	 * Add and subtract using XOR
	 * @param a add to or subtract from b
	 * @param b add to or subtract from a
	 * @return sum/difference of a and b
	 */
	static int add(int a, int b) {
		return a ^ b;
	}
	
	/**
	 * @param n exponent
	 * @return field element alpha^n
	 */
	final int exp(int n) {
		ensureInitialized();
		// n must lie in 0..size-1, since it is not reduced here.
		return expTable[n];
	}
	
	/**
	 * @param a such field element
	 * @return discrete logarithm of a
	 * @throws IllegalArgumentException if a is 0
	 */
	final int log(int a) {
		ensureInitialized();
		if (a == 0) {
			throw new IllegalArgumentException();
		}
		return logTable[a];
	}
	
	/**
	 * @param a such field element
	 * @return multiplicative inverse of field element a (1/a)
	 */
	final int inverse(int a) {
		ensureInitialized();
		if (a == 0) {
			throw new ArithmeticException();
		}
		// Uses alpha^(size-1) = 1. For a = 1, log is 0, so this reads expTable[size - 1], which is
		// 1.
		return expTable[size - logTable[a] - 1];
	}
	
	/**
	 * Multiplication through the log and exp tables
	 * @param a 1st factor to multiply
	 * @param b 2nd factor to multiply
	 * @return product of a and b
	 */
	final int multiply(int a, int b) {
		ensureInitialized();
		if (a == 0 || b == 0) {
			return 0;
		}
		// Logs add modulo size - 1. In GF(256), logs 200 and 100 give 300 % 255 = 45.
		return expTable[(logTable[a] + logTable[b]) % (size - 1)];
	}
	
	public final int getGeneratorBase() {
		return generatorBase;
	}
	
	@Override
	public final String toString() {
		return "GF(0x" + Integer.toHexString(primitive) +
				',' + size + ')';
	}
	
}
