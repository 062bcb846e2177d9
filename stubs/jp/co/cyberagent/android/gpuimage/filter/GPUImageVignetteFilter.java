package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.PointF;

/** Stand-in for GPUImage's GPUImageVignetteFilter: keeps its centre, colour, start and end. */
public class GPUImageVignetteFilter extends GPUImageFilter {
    private final PointF center;
    private final float[] color;
    private final float start;
    private final float end;

    public GPUImageVignetteFilter(PointF center, float[] color, float start, float end) {
        this.center = center;
        this.color = color;
        this.start = start;
        this.end = end;
    }
}
