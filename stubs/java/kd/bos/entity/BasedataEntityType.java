// Stand-in for the host platform's basedata metadata: number, name and primary key are number, name, id.
package kd.bos.entity;

public class BasedataEntityType {

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }

    public PrimaryKey getPrimaryKey() {
        return new PrimaryKey();
    }

    /** The primary key property: only its name is read. */
    public static class PrimaryKey {

        public String getName() {
            return "id";
        }
    }
}
