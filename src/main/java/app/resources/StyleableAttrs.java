/*
 * Holds five named small integer constants and seven fixed arrays of attribute identifiers as
 * public static final fields. The class declares no methods, so it serves only as a table of
 * values. Each array reference is final, but its elements can still be changed at run time by any
 * code that holds it.
 */
package app.resources;

public final class StyleableAttrs {
	public static final int zeroValue = 0x0;
	public static final int oneValue = 0x1;
	public static final int twoValue = 0x2;
	public static final int zeroIndex = 0x0;
	public static final int oneIndex = 0x1;
	public static final int[] spinnerAttrs = {
		0x10101a5,
		0x101031f,
		0x7f04002a
	};
	public static final int[] switchAttrs = {
		0x7f040187,
		0x7f040188,
		0x7f040189,
		0x7f04018a,
		0x7f04018b,
		0x7f04018c,
		0x7f04018d
	};
	public static final int[] toolbarAttrs = {
		0x1010532,
		0x1010533,
		0x101053f,
		0x101056f,
		0x1010570,
		0x7f040185,
		0x7f04018e,
		0x7f04018f,
		0x7f040190,
		0x7f0403b5
	};
	public static final int[] gridAttrs = {
		0x1010003,
		0x10100d0,
		0x10100d1
	};
	public static final int[] checkAttrs = {
		0x1010003,
		0x10100d1
	};
	public static final int[] dialogAttrs = {
		0x101019d,
		0x101019e,
		0x10101a1,
		0x10101a2,
		0x10101a3,
		0x10101a4,
		0x1010201,
		0x101020b,
		0x1010510,
		0x1010511,
		0x1010512,
		0x1010513
	};
	public static final int[] preferenceAttrs = {
		0x10101a5,
		0x1010514
	};
}
