package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's GPUImageSaturationFilter: keeps its saturation (0 grey .. 2, 1 unchanged). */
public class GPUImageSaturationFilter extends GPUImageFilter {
    private final float saturation;

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }
}
