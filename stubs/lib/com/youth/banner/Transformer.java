// Small stand-in for the Banner library (com.youth.banner, 1.4 API), written from the app's calls.
package com.youth.banner;

public class Transformer {
    // The app passes Transformer.CubeOut; the stand-in switches pages without animation.
    public static final Class<?> CubeOut = CubeOutTransformer.class;

    public static class CubeOutTransformer {
    }
}
