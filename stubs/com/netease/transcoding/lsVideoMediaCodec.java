package com.netease.transcoding;

import android.content.Context;

import com.netease.transcoding.TranscodingAPI.TranDynamicWater;
import com.netease.transcoding.TranscodingAPI.TranWaterMark;

/**
 * Stand-in for the maker's GPU effect renderer (colour filter, watermarks, dynamic watermark),
 * which is not rebuilt here. It keeps what it is given and drops it on {@link #a()}; it draws
 * nothing, so the effects don't reach the output.
 */
public class lsVideoMediaCodec {

    public Context context;
    public int width;
    public int height;
    public boolean useFilter;
    public float[] filter;
    public TranWaterMark[] waterMarks;
    public TranDynamicWater dynamicWater;

    public void a(Context context, int width, int height, boolean useFilter) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.useFilter = useFilter;
    }

    public void a(float brightness, float contrast, float saturation, float hue, float sharpenness) {
        filter = new float[] {brightness, contrast, saturation, hue, sharpenness};
    }

    public void a(TranWaterMark[] waterMarks) {
        this.waterMarks = waterMarks;
    }

    public void a(TranDynamicWater dynamicWater) {
        this.dynamicWater = dynamicWater;
    }

    public void a() {
        context = null;
        filter = null;
        waterMarks = null;
        dynamicWater = null;
    }
}
