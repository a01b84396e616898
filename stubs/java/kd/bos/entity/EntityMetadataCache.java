// Stand-in for the host platform's metadata cache: every entity is basedata with number, name, id.
package kd.bos.entity;

public class EntityMetadataCache {

    public static BasedataEntityType getDataEntityType(String entityName) {
        return new BasedataEntityType();
    }
}
