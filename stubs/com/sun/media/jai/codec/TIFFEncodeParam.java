// Stand-in for the JAI TIFF codec's encode parameters, which no registry this project reaches serves.
// Only what DataVolumes.saveAsTIFF calls: the default parameters.
package com.sun.media.jai.codec;

public class TIFFEncodeParam {
  public TIFFEncodeParam() {}
}
