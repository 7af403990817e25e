import java.io.File;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter showing directories and names ending in one extension, and when asked
 * also that extension followed by ".gz".
 */
public class ExtensionFileFilter extends FileFilter {
  private final String extension;
  private final String description;
  private final boolean alsoGzipped;

  public ExtensionFileFilter(String extension, String description, boolean alsoGzipped) {
    this.extension = extension;
    this.description = description;
    this.alsoGzipped = alsoGzipped;
  }

  public boolean accept(File f) {
    String name = f.getName();
    return f.isDirectory() || name.endsWith(extension) ||
      (alsoGzipped && name.endsWith(extension + ".gz"));
  }

  public String getDescription() {
    return description;
  }
}
