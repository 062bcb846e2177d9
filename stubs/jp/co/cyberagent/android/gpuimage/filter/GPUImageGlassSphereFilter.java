package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's GPUImageGlassSphereFilter: keeps its radius (library default 0.25). */
public class GPUImageGlassSphereFilter extends GPUImageFilter {
    private float radius = 0.25f;

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
