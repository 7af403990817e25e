import java.awt.image.BufferedImage;

/**
 * One displayed plane: callers fill getDataArray() (unsigned 16-bit, 0 is blank) and call
 * generateDisplayImage(), which resamples it to the image's width x height, mirrors it when flipped
 * and maps every value to an opaque grey. Display pixel p of an axis samples the data at p * dim /
 * size, so pixel p shows voxel p / scale_x as listPoint reads it, and pixel k * scale_x sits on
 * sample k.
 */
public class InterpolatedImage extends BufferedImage {
  private final short[][] data;
  private final int x_dim, y_dim;
  private int method;
  private boolean flipX, flipY;
  private double scale;
  private int contrastOffset;

  /**
   * method: 0 nearest neighbour, 1 linear ("Trilinear"), 2 band-limited Fourier ("FFT/Chirp-z").
   */
  public InterpolatedImage(short x_dim, short y_dim, int width, int height, int method,
      boolean flipX, boolean flipY, double scale, int contrastOffset) {
    super(width, height, BufferedImage.TYPE_INT_ARGB);
    this.x_dim = x_dim;
    this.y_dim = y_dim;
    this.data = new short[y_dim][x_dim];
    this.method = method;
    this.flipX = flipX;
    this.flipY = flipY;
    this.scale = scale;
    this.contrastOffset = contrastOffset;
  }

  /** Always the same short[y_dim][x_dim]. */
  public short[][] getDataArray() {
    return data;
  }

  public void setScale(double scale) { this.scale = scale; }

  public void setContrastOffset(int offset) { this.contrastOffset = offset; }

  public void setFlipX(boolean flipX) { this.flipX = flipX; }

  public void setFlipY(boolean flipY) { this.flipY = flipY; }

  /** Takes the new method and redraws at once. */
  public void setInterpMethod(int method) {
    this.method = method;
    generateDisplayImage();
  }

  /**
   * Resamples rows, then columns, by the method, mirrors when flipped and writes the greys.
   */
  public void generateDisplayImage() {
    final int width = getWidth(), height = getHeight();
    int[] fx = new int[width], fy = new int[height];
    double[][] wx = weights(x_dim, width, fx), wy = weights(y_dim, height, fy);
    // rows: tmp[r][px]
    double[][] tmp = new double[y_dim][width];
    for (int r = 0; r < y_dim; ++r)
      for (int px = 0; px < width; ++px) {
        double s = 0;
        for (int j = 0; j < wx[px].length; ++j)
          s += wx[px][j] * (data[r][fx[px] + j] & 0xFFFF);
        tmp[r][px] = s;
      }
    // columns
    int[] pixels = new int[width * height];
    double[] line = new double[width];
    for (int py = 0; py < height; ++py) {
      java.util.Arrays.fill(line, 0);
      for (int j = 0; j < wy[py].length; ++j) {
        double w = wy[py][j];
        double[] row = tmp[fy[py] + j];
        for (int px = 0; px < width; ++px)
          line[px] += w * row[px];
      }
      int base = (flipY ? height - 1 - py : py) * width;
      for (int px = 0; px < width; ++px)
        pixels[base + (flipX ? width - 1 - px : px)] = grey(line[px]);
    }
    setRGB(0, 0, width, height, pixels, 0, width);
  }

  /**
   * For each of size display pixels the weights of the samples first[p], first[p] + 1, ... of an
   * axis of n samples. The Fourier method weighs every sample with the periodic sinc (Dirichlet)
   * kernel, which is the zero-padded DFT interpolation of the n samples; even n splits the Nyquist
   * term. It gives exactly sample k at position k. Linear holds the last sample past it.
   */
  private double[][] weights(int n, int size, int[] first) {
    double[][] w = new double[size][];
    for (int p = 0; p < size; ++p) {
      double u = (double)p * n / size;
      int i = Math.min((int)u, n - 1);
      if (method == 0 || u == i || (method == 1 && u >= n - 1)) {
        first[p] = i;
        w[p] = new double[] {1};
      } else if (method == 1) {
        first[p] = i;
        w[p] = new double[] {1 - (u - i), u - i};
      } else {
        first[p] = 0;
        w[p] = new double[n];
        for (int k = 0; k < n; ++k) {
          double t = Math.PI * (u - k);
          w[p][k] = Math.sin(t) / (n * ((n % 2 == 0) ? Math.tan(t / n) : Math.sin(t / n)));
        }
      }
    }
    return w;
  }

  /** The rule of DataVolumes.scaledpseudoshort: at most the offset is black, else 1..255. */
  private int grey(double val) {
    val -= contrastOffset;
    if (val <= 0)
      return 0xFF000000;
    int result = (int)(val * scale + 0.5) / 256;
    if (result == 0)
      result = 1;
    if (result > 255)
      return 0xFFFFFFFF;
    return 0x010101 * result + 0xFF000000;
  }
}
