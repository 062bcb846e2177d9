package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's GPUImageScreenBlendFilter: a screen blend; the overlay is its second input (setBitmap). */
public class GPUImageScreenBlendFilter extends GPUImageTwoInputFilter {
}
