// Stand-in for the JAI TIFF encoder, which no registry this project reaches serves.
// Only what DataVolumes.saveAsTIFF calls; it hands the image on to the JDK's own TIFF writer.
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.TIFFEncodeParam;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public class TIFFImageEncoder {
  private final OutputStream output;

  public TIFFImageEncoder(OutputStream output, TIFFEncodeParam param) {
    this.output = output;
  }

  public void encode(RenderedImage image) throws IOException {
    if (!ImageIO.write(image, "tiff", output))
      throw new IOException("no TIFF writer for this image");
  }
}
