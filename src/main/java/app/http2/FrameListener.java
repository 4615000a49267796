/*
 * Declares callbacks through which a connection reports a peer's stream events (request, headers,
 * data, reset), each identified by stream id, and provides a shared no-op listener. The boolean
 * methods return true in the no-op listener. Data arrives as a byte count plus a source that the
 * listener reads from.
 */
package app.http2;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;

/** Receives stream events from a connection's peer. */
public interface FrameListener {
  /** Accepts every event and discards incoming data. */
  FrameListener noOp = new FrameListener() {
    @Override public void onRstStream(int streamId, ErrorCode errorCode) {}

    // Skips exactly length bytes so the source is positioned at the end of this stream's data even
    // though nothing is kept.
    @Override
    public boolean onData(int streamId, okio.BufferedSource source, int length, boolean inFinished)
        throws IOException {
      source.skip(length);
      return true;
    }

    @Override
    public boolean onHeaders(int streamId, List<Header> requestHeaders, boolean inFinished) {
      return true;
    }

    @Override public boolean onRequest(int streamId, List<Header> requestHeaders) {
      return true;
    }
  };

  boolean onRequest(int streamId, List<Header> requestHeaders);

  boolean onHeaders(int streamId, List<Header> requestHeaders, boolean inFinished);

  /** Receives {@code length} bytes of data for a stream from {@code source}. */
  boolean onData(int streamId, okio.BufferedSource source, int length, boolean inFinished) throws IOException;

  void onRstStream(int streamId, ErrorCode errorCode);
}
