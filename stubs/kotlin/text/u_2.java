// Stand-in for the obfuscated kotlin-stdlib class "kotlin.text.u": a link of the StringsKt
// facade chain (StringHelpers extends it), carrying the helpers of s_2, r_2 and j_2.
package kotlin.text;

public class u_2 extends s_2 {
    protected u_2() {
    }
}
