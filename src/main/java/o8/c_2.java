package o8;

import java.net.ProtocolException;

import k8.b0_2;
import k8.d0_2;
import k8.e0_2;

import q8.n_2;

import w8.s_2;

public interface c_2 {
    /** Writes the request headers. */
    void e(b0_2 request) throws q8.a_2;

    /** Returns a sink that the request body is written to. */
    s_2 a(b0_2 request, long contentLength);

    /** Flushes the request. */
    void d();

    /**
     * b_2 calls this on every path, after the headers and any body and before reading the response
     * headers.
     */
    void finishRequest();

    /** Reads the response headers into a response builder. */
    d0_2.a_2 c(boolean expectContinue) throws ProtocolException, n_2;

    /** Returns the body of the given response. */
    e0_2 b(d0_2 response);

    /** Cancels this stream. */
    void cancel();
}
