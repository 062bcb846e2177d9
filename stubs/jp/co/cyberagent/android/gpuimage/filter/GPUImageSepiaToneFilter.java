package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's GPUImageSepiaToneFilter: keeps its intensity (0..1). */
public class GPUImageSepiaToneFilter extends GPUImageFilter {
    private final float intensity;

    public GPUImageSepiaToneFilter(float intensity) {
        this.intensity = intensity;
    }
}
