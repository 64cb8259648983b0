// Stand-in for Permissive's PermissiveMessenger (com.github.jksiezni.permissive, not served); the app only
// names it as a parameter type (permissions2.PermissionRequester).
package com.github.jksiezni.permissive;

public interface PermissiveMessenger {
}
