package jp.co.cyberagent.android.gpuimage.filter;

/** Stand-in for GPUImage's GPUImageLookupFilter: a colour lookup; the lookup table is its second input (setBitmap). */
public class GPUImageLookupFilter extends GPUImageTwoInputFilter {
}
