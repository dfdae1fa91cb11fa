// Stand-in for the Flutter engine, which no registry serves: it holds only the Dart executor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
