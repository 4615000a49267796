// Stand-in for the obfuscated okio type "e" (okio.BufferedSource): the served okio's
// BufferedSource under that name.
package okio;

public interface e_2 extends BufferedSource {
}
