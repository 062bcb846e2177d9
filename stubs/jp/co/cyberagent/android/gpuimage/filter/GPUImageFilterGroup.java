package jp.co.cyberagent.android.gpuimage.filter;

import java.util.List;

/** Stand-in for GPUImage's GPUImageFilterGroup: keeps its list of filters, applied in order by the real renderer. */
public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    public List<GPUImageFilter> getFilters() {
        return filters;
    }
}
