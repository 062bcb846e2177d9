package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's GPUImageGrayscaleFilter: a grey conversion; nothing to keep. */
public class GPUImageGrayscaleFilter extends GPUImageFilter {
}
