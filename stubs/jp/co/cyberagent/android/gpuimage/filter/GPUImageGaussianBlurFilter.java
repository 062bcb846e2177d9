package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's GPUImageGaussianBlurFilter: a blur of the library's default size; nothing to keep. */
public class GPUImageGaussianBlurFilter extends GPUImageFilter {
}
