/**
 * "Orthogonal View 2": OrthoFrame1 on the axis two steps round from the main view's, the pair
 * (orientation / 2 + 2) % 3, in the first volume's tracker slot 2.
 */
public class OrthoFrame2 extends OrthoFrame1 {

  OrthoFrame2(MultiTracer mt, DataVolumes[] ovolume) {
    super(mt, ovolume, 2);
  }
}
