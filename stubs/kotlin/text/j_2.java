// Stand-in for the obfuscated kotlin-stdlib class "kotlin.text.j" (StringsKt__AppendableKt):
// appendElement(Appendable, Object, transform), under the stdlib's own name. The real one takes a
// kotlin Function1; the callers pass a OneArgFunction, so this stand-in stays.
package kotlin.text;

import java.io.IOException;

import app.functions.OneArgFunction;

public class j_2 {
    protected j_2() {
    }

    /**
     * appendElement: appends transform(element) when a transform is given, else the element
     * itself (a CharSequence or Character as is, anything else as its toString()).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void appendElement(Appendable receiver, Object element, OneArgFunction transform) throws IOException {
        if (transform != null) {
            receiver.append((CharSequence) transform.invoke(element));
        } else if (element == null || element instanceof CharSequence) {
            receiver.append((CharSequence) element);
        } else if (element instanceof Character) {
            receiver.append((Character) element);
        } else {
            receiver.append(String.valueOf(element));
        }
    }
}
