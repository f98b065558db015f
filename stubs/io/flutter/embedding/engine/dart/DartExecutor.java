// Stand-in for the Flutter engine (a host program, not served): the Dart executor, which is the engine's
// binary messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor extends BinaryMessenger {
    /**
     * Returns itself, unlike Flutter's wrapper messenger.
     */
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }
}
