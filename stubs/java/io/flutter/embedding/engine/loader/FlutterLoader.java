// Stand-in for Flutter's FlutterLoader (Flutter is not served): app assets lie under flutter_assets/.
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
