package n8;

import k8.b0_2;
import k8.d0_2;
import k8.v_2;
import k8.y_2;

/** Opens a connection to the target server and proceeds to the next interceptor. */
public final class ConnectInterceptor implements v_2 {
  public final y_2 client;

  public ConnectInterceptor(y_2 client) {
    this.client = client;
  }

  @Override public d0_2 a(v_2.a_2 chain) {
    // Works only with an o8.g_2 chain; any other chain implementation throws ClassCastException.
    o8.g_2 realChain = (o8.g_2) chain;
    b0_2 request = realChain.request();
    g_2 streamAllocation = realChain.j();

    // Extensive health checks for anything but GET requests.
    boolean doExtensiveHealthChecks = !request.g().equals("GET");
    // The connection call runs before the request goes down the chain; if it throws, later
    // interceptors never run.
    return realChain.i(request, streamAllocation,
        streamAllocation.i(client, chain, doExtensiveHealthChecks), streamAllocation.d());
  }
}
