/*
 * Splits a straight move between two points into evenly spaced frames for a fixed duration at 30
 * frames per second, and reports the delay between frames.
 */
package com.ixvolix.macromap.utils;

import android.graphics.PointF;

import java.util.ArrayList;

public class AnimUtils {

    private static int DEFAULT_FRAME_RATE = 30;
    private static int animDuration;
    final private static String TAG = "AnimUtils";

    static {
        animDuration = 1000;
    }

    public static int getAnimDuration() {
        return animDuration;
    }

    public static ArrayList<PointF> getAnimPoints(PointF start, PointF point) {
        float disX = point.x - start.x;
        float disY = point.y - start.y;
        // With the default 1000 ms this is 30 frames. Below 34 ms integer division gives 0, so the
        // loop never runs and the list is empty.
        int frameNum = animDuration * DEFAULT_FRAME_RATE / 1000;
        float divX = disX / frameNum;
        float divY = disY / frameNum;
        ArrayList<PointF> pointArray = new ArrayList<>();
        float x = start.x, y = start.y;
        // Each frame adds the same step, so the last point lands on the target and the start point
        // itself is not included.
        for (int i = 0; i < frameNum; i++) {
            x += divX;
            y += divY;
            pointArray.add(new PointF(x, y));
        }
        return pointArray;
    }

    public static int getFrameInterval() {
        // 1000 / 30 gives 33 ms per frame after integer truncation.
        return animDuration / DEFAULT_FRAME_RATE;
    }

    public static void setAnimDuration(int duration) {
        animDuration = duration;
    }
}
