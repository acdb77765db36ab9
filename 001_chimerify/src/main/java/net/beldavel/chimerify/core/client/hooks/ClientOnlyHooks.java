/*
 * Forwards the morph-collection callback to MorphAcquisitionClientHooks through reflection. On
 * first use it looks up the class and the method by name, then caches the Method for later calls.
 * Calls with a null entity or outside the client distribution are ignored. Any lookup or
 * invocation failure is logged at debug level and swallowed.
 */
package net.beldavel.chimerify.core.client.hooks;

import java.lang.reflect.Method;

import net.beldavel.chimerify.core.entity.MorphAcquisitionEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Kept loose-coupled to avoid class-loading client-only code on dedicated servers.
public final class ClientOnlyHooks {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String MORPH_HOOK_CLASS = "net.beldavel.chimerify.core.client.event.MorphAcquisitionClientHooks";
    private static final String MORPH_HOOK_METHOD = "onMorphAcquisitionCollected";
    /**
     * Volatile so that a Method stored by one thread is visible to others; threads racing on the
     * first call each store an equivalent Method.
     */
    private static volatile Method cachedMorphHookMethod;

    private ClientOnlyHooks() {
    }

    public static void onMorphAcquisitionCollected(int targetPlayerId, int biomassAmount, MorphAcquisitionEntity entity) {
        if (entity == null || FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }

        try {
            Method method = cachedMorphHookMethod;
            if (method == null) {
                // The hook class is loaded only here, after the client distribution check has
                // passed.
                Class<?> hookClass = Class.forName(MORPH_HOOK_CLASS);
                // The parameter types must match the target signature exactly; otherwise lookup
                // throws into the catch, nothing is cached, and every later call repeats the
                // lookup.
                method = hookClass.getDeclaredMethod(
                    MORPH_HOOK_METHOD,
                    int.class,
                    int.class,
                    MorphAcquisitionEntity.class
                );
                method.setAccessible(true);
                cachedMorphHookMethod = method;
            }

            // A null receiver works because the target is static; exceptions thrown by the hook
            // arrive wrapped and are caught below.
            method.invoke(null, targetPlayerId, biomassAmount, entity);
        } catch (Exception exception) {
            LOGGER.debug("[Chimerify] Client hook dispatch failed: {}", MORPH_HOOK_METHOD, exception);
        }
    }

}
