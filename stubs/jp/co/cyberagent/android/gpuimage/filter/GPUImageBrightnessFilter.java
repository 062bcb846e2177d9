package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's GPUImageBrightnessFilter: keeps its brightness (-1..1, 0 unchanged). */
public class GPUImageBrightnessFilter extends GPUImageFilter {
    private final float brightness;

    public GPUImageBrightnessFilter(float brightness) {
        this.brightness = brightness;
    }
}
