// Stand-in for one of the GPU image filter library's filters.
package jp.co.cyberagent.android.gpuimage;

public class n extends GPUImageFilter {
}
