package com.lanritec.belvarex.pub.skin;

import java.util.HashMap;
import java.util.Map;

public enum Style {
    TEXT_FAMILY,
    TEXT_SIZE,
    TEXT_COLOR,
    TEXT_WEIGHT,
    TEXT_DECORATION,
    TEXT_TRANSFORM,
    TEXT_ALIGN,
    BORDER,
    BORDER_LEFTLINE,
    BORDER_RIGHTLINE,
    BORDER_TOPLINE,
    BORDER_BOTTOMLINE,
    BORDER_LEFT,
    BORDER_RIGHT,
    BORDER_MIDDLE,
    BORDER_BOTTOM,
    BORDER_TOP,
    PADDING,
    CORNER,
    CORNER_TOP,
    CORNER_RIGHT,    
    CORNER_BOTTOM,    
    CORNER_LEFT,    
    CORNER_TOPRIGHT,
    CORNER_BOTTOMRIGHT,
    CORNER_BOTTOMLEFT,
    CORNER_TOPLEFT,
    BACKGROUND,
    BACKGROUND_IMAGE_LEFT,
    BACKGROUND_IMAGE_LEFT_ON_RIGHT,
    BACKGROUND_IMAGE_MIDDLE,
    BACKGROUND_IMAGE_RIGHT,
    BACKGROUND_IMAGE_RIGHT_ON_LEFT,
    BACKGROUND_COLOR,
    BACKGROUND_TAB,
    IMAGE,
    CUSTOM;
    
    private static final Map<String, Style[]> categories;
    static {
        categories = new HashMap<String,Style[]>();
        categories.put("Text", new Style[]{ TEXT_FAMILY, TEXT_SIZE, TEXT_COLOR, TEXT_WEIGHT, TEXT_DECORATION, TEXT_TRANSFORM, TEXT_ALIGN, CUSTOM});
        categories.put("Border", new Style[]{ BORDER, BORDER_LEFTLINE, BORDER_RIGHTLINE, BORDER_TOPLINE, BORDER_BOTTOMLINE, BORDER_LEFT, BORDER_RIGHT, BORDER_MIDDLE, BORDER_BOTTOM, BORDER_TOP, CUSTOM});
        categories.put("Background", new Style[]{ BACKGROUND, BACKGROUND_IMAGE_LEFT, BACKGROUND_IMAGE_LEFT_ON_RIGHT, BACKGROUND_IMAGE_MIDDLE, BACKGROUND_IMAGE_RIGHT, BACKGROUND_IMAGE_RIGHT_ON_LEFT, BACKGROUND_COLOR, BACKGROUND_TAB, CUSTOM});
    }
    public static Style[] category(String categoryName) {
        return (Style[]) categories.get(categoryName);
    }

}
