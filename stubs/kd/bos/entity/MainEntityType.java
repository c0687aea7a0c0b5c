/* Stand-in of the host platform: an entity type, its number and display name. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType {

    private final String name;
    private final LocaleString displayName;

    public MainEntityType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }
}
