// Stand-in for the Flutter engine cache: takes engines, keeps none (no engine runs here).
package io.flutter.embedding.engine;

public class FlutterEngineCache {
    private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();

    public static FlutterEngineCache getInstance() {
        return INSTANCE;
    }

    public void put(String id, FlutterEngine engine) {
    }
}
