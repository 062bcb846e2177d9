package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's GPUImageKuwaharaFilter: keeps its radius in pixels (library default 3). */
public class GPUImageKuwaharaFilter extends GPUImageFilter {
    private int radius = 3;

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
