// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Made as an anonymous subclass, `new CapabilityToken<>(){}`, so that its generic superclass
 * carries the capability's type, which CapabilityManager reads.
 */
public abstract class CapabilityToken<T> {
    protected CapabilityToken() {
    }

    /** The type argument's name, e.g. the data class's binary name. */
    String getType() {
        Type superType = getClass().getGenericSuperclass();
        if (!(superType instanceof ParameterizedType pt)) {
            throw new IllegalStateException("CapabilityToken must be created as an anonymous subclass with a type argument");
        }
        Type arg = pt.getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType p) {
            arg = p.getRawType();
        }
        return arg instanceof Class<?> c ? c.getName() : arg.getTypeName();
    }
}
