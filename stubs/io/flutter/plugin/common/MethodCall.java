// Stand-in for the Flutter engine (a host program, not served): a method call on a channel.
package io.flutter.plugin.common;

/**
 * No argument(key) helper, unlike Flutter's.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
