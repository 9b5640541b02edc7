// Stand-in for the GPU image filter library's filter base: the filters hold no logic here.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
