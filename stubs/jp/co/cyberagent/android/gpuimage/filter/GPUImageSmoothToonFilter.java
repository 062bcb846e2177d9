package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's GPUImageSmoothToonFilter: a cartoon look; nothing to keep. */
public class GPUImageSmoothToonFilter extends GPUImageFilter {
}
