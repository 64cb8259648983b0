/*
 * Sends one HTTP request through the chain's codec and builds the response it returns. It writes
 * the request headers and may handle an Expect: 100-continue exchange. It then writes the body
 * through a byte-counting sink, reads the response headers and reads again on a 100 status.
 * Finally it attaches a body and checks for Connection: close and for empty-body status codes.
 * Calls on realChain.g(), each passed realChain.e(), surround these steps.
 */
package o8;

import java.net.ProtocolException;

import k8.b0_2;
import k8.d0_2;
import k8.v_2;

import w8.m_2;
import w8.s_2;

/** Writes the request to the server and reads its response. */
public final class b_2 implements v_2 {
    /**
     * Set from allowUpgrade; only when it is true does a 101 response get l8.c_2.c as its body
     * instead of the codec's.
     */
    public final boolean a;

    public b_2(boolean allowUpgrade) {
        this.a = allowUpgrade;
    }

    @Override public d0_2 a(v_2.a_2 chain) {
        try {
            g_2 realChain = (g_2) chain;
            c_2 codec = realChain.h();
            n8.g_2 streamAllocation = realChain.j();
            n8.c_2 connection = (n8.c_2) realChain.f();
            b0_2 request = realChain.request();

            // Taken before the headers are written, and reused to stamp a response that is read
            // after a 100 status.
            long sentRequestMillis = System.currentTimeMillis();

            realChain.g().o(realChain.e());
            codec.e(request);
            realChain.g().n(realChain.e(), request);

            d0_2.a_2 responseBuilder = null;
            // The body step runs only when f_2.b accepts request.g() and request.a() is non-null;
            // other requests go straight to finishRequest.
            if (f_2.b(request.g()) && request.a() != null) {
                // With an "Expect: 100-continue" header, read the interim response before
                // transmitting the request body. If a response arrives instead, the body is not sent.
                if ("100-continue".equalsIgnoreCase(request.c("Expect"))) {
                    codec.d();
                    realChain.g().s(realChain.e());
                    responseBuilder = codec.c(true);
                }

                if (responseBuilder == null) {
                    // Write the request body and count the bytes sent.
                    realChain.g().m(realChain.e());
                    long contentLength = request.a().a();
                    b_2.a_2 requestBodyOut =
                            new b_2.a_2(codec.a(request, contentLength));
                    w8.d_2 bufferedRequestBody = m_2.c(requestBodyOut);
                    request.a().g(bufferedRequestBody);
                    bufferedRequestBody.close();
                    realChain.g().l(realChain.e(), requestBodyOut.a);
                } else if (!connection.n()) {
                    streamAllocation.j();
                }
            }

            codec.finishRequest();

            if (responseBuilder == null) {
                realChain.g().s(realChain.e());
                responseBuilder = codec.c(false);
            }

            d0_2 response = responseBuilder
                    .p(request)
                    .h(streamAllocation.d().k())
                    .q(sentRequestMillis)
                    .o(System.currentTimeMillis())
                    .c();
            int code = response.y();
            // Any 100 status, whether requested or not, is replaced by the next response read,
            // which keeps the same sent time and takes a new received time.
            if (code == 100) {
                // The server sent a 100-continue; read the actual response.
                response = codec.c(false)
                        .p(request)
                        .h(streamAllocation.d().k())
                        .q(sentRequestMillis)
                        .o(System.currentTimeMillis())
                        .c();

                code = response.y();
            }

            realChain.g().r(realChain.e(), response);

            if (a && code == 101) {
                // Connection is upgrading.
                response = response.P().b(l8.c_2.c).c();
            } else {
                response = response.P().b(codec.b(response)).c();
            }

            // Two header lookups are compared with close, ignoring case: response.T().c and
            // response.J. Either match triggers streamAllocation.j().
            if ("close".equalsIgnoreCase(response.T().c("Connection"))
                    || "close".equalsIgnoreCase(response.J("Connection"))) {
                streamAllocation.j();
            }

            // Checked after the body is attached: a 204 or 205 whose response.d().s() is above
            // zero fails with ProtocolException.
            if ((code == 204 || code == 205) && response.d().s() > 0) {
                throw new ProtocolException(
                        "HTTP " + code + " had non-zero Content-Length: " + response.d().s());
            }

            return response;
        } catch (Throwable thrown) {
            // Any throwable, including the ProtocolException above, leaves unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Sink wrapper that forwards each write to its delegate and then adds byteCount to a; writes
     * of 8192 and 100 bytes leave a at 8292. A write that throws is not counted.
     */
    public static final class a_2 extends w8.h_2 {
        public long a;

        public a_2(s_2 delegate) {
            super(delegate);
        }

        @Override public void write(w8.c_2 source, long byteCount) {
            super.write(source, byteCount);
            a += byteCount;
        }
    }
}
