import java.io.Serializable;

/**
 * The geometry of a volume: its dimensions in voxels, voxel sizes in mm and bits per voxel. A
 * plain Header is saved with the contours, so a contour file can be checked against the volume it
 * is loaded onto.
 */
public class Header implements Serializable {
  /** Columns, rows and planes of the volume in the file. */
  public short x_dim, y_dim, z_dim;

  /** Voxel sizes in mm. */
  public float x_size, y_size, z_size;

  /** Bits per voxel, 8 or 16. */
  public short bits;
}
