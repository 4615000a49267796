package app.http2;

/** One HTTP/2 header field: a name and its value, as a stream's header list carries them. */
public final class Header {
  public final String name;
  public final String value;

  public Header(String name, String value) {
    this.name = name;
    this.value = value;
  }

  @Override public boolean equals(Object other) {
    if (!(other instanceof Header)) return false;
    Header that = (Header) other;
    return name.equals(that.name) && value.equals(that.value);
  }

  @Override public int hashCode() {
    return 31 * name.hashCode() + value.hashCode();
  }

  @Override public String toString() {
    return name + ": " + value;
  }
}
