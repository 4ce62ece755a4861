/*
 * Keeps one shared, mutable list of home-screen images, each holding its extra-large image string;
 * callers fill and read HomeImages through getInstance.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The hotel's home screen: its background images.
 */
public class HomeInfo {
    private static final HomeInfo INSTANCE = new HomeInfo();

    public static class HomeImage {
        public final String ImageXLarge;

        public HomeImage(String imageXLarge) {
            ImageXLarge = imageXLarge;
        }
    }

    public List<HomeImage> HomeImages = new ArrayList<>();

    public static HomeInfo getInstance() {
        return INSTANCE;
    }
}
