package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's GPUImageSketchFilter: a sketch look; nothing to keep. */
public class GPUImageSketchFilter extends GPUImageFilter {
}
