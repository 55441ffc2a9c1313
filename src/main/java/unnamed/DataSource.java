/*
 * Contract for a data source that a LevelLoader fills from a FileReader.
 */
package unnamed;

public interface DataSource {

    void load(LevelLoader caller, FileReader fileReader);

    boolean isReady();
}
