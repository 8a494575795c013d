/*
 * Shadow for Resources.getIdentifier that removes one leading '@' from the name, then calls the
 * real framework method through a direct reflector. The direct call skips this shadow, so the
 * lookup does not loop back into itself.
 */
package com.lanvinix;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A device's resource lookup takes a name like "@drawable/play_button" (BaseActivity's): it skips
 * the leading '@'. Robolectric's port of that lookup does not, so this shadow skips it first.
 */
@Implements(Resources.class)
public class ShadowResourceNames extends ShadowResources {

    @RealObject
    private Resources resources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        // Example: "@drawable/play_button" becomes "drawable/play_button"; a name without '@'
        // passes unchanged, and at most one '@' is removed.
        return reflector(ResourcesReflector.class, resources)
                .getIdentifier(name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
