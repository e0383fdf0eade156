package org.braretec.globalMarketplace.integrations;

import java.util.UUID;

import org.braretec.globalMarketplace.GlobalMarketplacePlugin;

/**
 * Soft integration for Geyser/Floodgate.
 * All API usages are resolved reflectively so the plugin can load
 * without hard-depending on Geyser/Floodgate.
 */
public final class GeyserIntegration {
    private GeyserIntegration() {}

    /**
     * Double-checked locking: both flags are volatile so a thread that sees checked == true also
     * sees the present value written before it.
     */
    private static volatile boolean checked = false;
    private static volatile boolean present = false;

    /**
     * Checks if Geyser integration is enabled in config and available at runtime.
     */
    public static boolean isEnabled() {
        // The config flag is read on every call, so a config change takes effect, while API
        // presence is cached for the life of the class.
        if (!GlobalMarketplacePlugin.getInstance().getConfig().getBoolean("geyser.enabled", true)) {
            return false;
        }
        return isPresent();
    }

    /**
     * Detect presence of Geyser or Floodgate APIs on the server.
     * We detect either namespace to support both standalone and Floodgate-on-proxy setups.
     */
    public static boolean isPresent() {
        if (!checked) {
            synchronized (GeyserIntegration.class) {
                if (!checked) {
                    boolean geyserPresent = false;
                    boolean floodgatePresent = false;

                    try {
                        // initialize=false avoids running the API's static initializers; catching
                        // Throwable also covers NoClassDefFoundError and other linkage errors.
                        Class.forName("org.geysermc.geyser.api.GeyserApi", false, GeyserIntegration.class.getClassLoader());
                        geyserPresent = true;
                    } catch (Throwable ignored) {}

                    try {
                        Class.forName("org.geysermc.floodgate.api.FloodgateApi", false, GeyserIntegration.class.getClassLoader());
                        floodgatePresent = true;
                    } catch (Throwable ignored) {}

                    present = geyserPresent || floodgatePresent;
                    // Must be written after present, because the unsynchronized fast path reads
                    // checked and then present.
                    checked = true;

                    if (present) {
                        if (geyserPresent && floodgatePresent) {
                            GlobalMarketplacePlugin.getInstance().getLogger().info("Geyser and Floodgate APIs detected. Bedrock support is available.");
                        } else if (geyserPresent) {
                            GlobalMarketplacePlugin.getInstance().getLogger().info("Geyser API detected. Bedrock support is available.");
                        } else {
                            GlobalMarketplacePlugin.getInstance().getLogger().info("Floodgate API detected (proxy setup). Bedrock support is available.");
                        }
                    } else {
                        GlobalMarketplacePlugin.getInstance().getLogger().fine("Geyser/Floodgate API not detected. Running in Java-only mode.");
                    }
                }
            }
        }
        return present;
    }

    /**
     * Returns true if the given player is a Geyser player (Floodgate/native).
     * Tries likely APIs reflectively to avoid hard dependency.
     */
    public static boolean isBedrockPlayer(UUID uuid) {
        if (!isEnabled() || uuid == null) return false;
        // 1) Floodgate fast path
        try {
            Class<?> floodApiClazz = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object fapi = floodApiClazz.getMethod("getInstance").invoke(null);
            Object result = floodApiClazz.getMethod("isFloodgatePlayer", UUID.class).invoke(fapi, uuid);
            // A false or non-Boolean Floodgate answer falls through to the Geyser check instead of
            // returning false.
            if (result instanceof Boolean && (Boolean) result) return true;
        } catch (ClassNotFoundException ignored) {
            // no floodgate
        } catch (Throwable ignored) {}

        // 2) Geyser API path (best effort)
        try {
            Class<?> apiClazz = Class.forName("org.geysermc.geyser.api.GeyserApi");
            Object api = apiClazz.getMethod("api").invoke(null);
            try {
                Object result = apiClazz.getMethod("isBedrockPlayer", UUID.class).invoke(api, uuid);
                // A non-Boolean result counts as not Bedrock.
                return (result instanceof Boolean) ? (Boolean) result : false;
            } catch (NoSuchMethodException nsme) {
                // Fall back to a connection lookup and check whether one is present
                Object opt = apiClazz.getMethod("connectionByUuid", UUID.class).invoke(api, uuid);
                // Any failure here, including a result whose isPresent is not Boolean, is
                // swallowed and reported as false.
                if (opt != null) {
                    return (Boolean) opt.getClass().getMethod("isPresent").invoke(opt);
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Sends a form to a player via whichever API is available, if any.
     * Accepts an arbitrary object that is expected to be a Cumulus form builder or a Form.
     * Returns false if none available (caller can handle fallback).
     */
    public static boolean sendForm(UUID uuid, Object formBuilder) {
        if (!isEnabled() || uuid == null || formBuilder == null) return false;
        try {
            // Build the form if a builder is provided
            Object formObj;
            try {
                // Objects with a public build() are treated as builders; anything else is passed
                // on as the form itself.
                formObj = formBuilder.getClass().getMethod("build").invoke(formBuilder);
            } catch (NoSuchMethodException ignore) {
                formObj = formBuilder; // already a Form
            }
            // If the Cumulus Form type cannot be loaded, the outer catch returns false and neither
            // API is tried.
            Class<?> formIface = Class.forName("org.geysermc.cumulus.form.Form");

            // Try Floodgate first
            try {
                Class<?> floodApiClazz = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                Object fapi = floodApiClazz.getMethod("getInstance").invoke(null);
                try {
                    // Floodgate is preferred. Only ClassNotFoundException and
                    // NoSuchMethodException fall through to Geyser; an exception thrown by the
                    // invoked method reaches the outer catch and skips the Geyser attempt.
                    floodApiClazz.getMethod("sendForm", UUID.class, formIface).invoke(fapi, uuid, formObj);
                    GlobalMarketplacePlugin.getInstance().getLogger().fine("Sent form via FloodgateApi.sendForm");
                    return true;
                } catch (NoSuchMethodException ignore) {
                    // Fallback: FloodgateApi.getInstance().getPlayer(uuid).sendForm(form)
                    Object fplayer = floodApiClazz.getMethod("getPlayer", UUID.class).invoke(fapi, uuid);
                    // With no Floodgate player for this UUID, the Geyser API is tried next.
                    if (fplayer != null) {
                        fplayer.getClass().getMethod("sendForm", formIface).invoke(fplayer, formObj);
                        GlobalMarketplacePlugin.getInstance().getLogger().fine("Sent form via FloodgatePlayer.sendForm");
                        return true;
                    }
                }
            } catch (ClassNotFoundException ignore) {
                // Floodgate not present; try Geyser API
            }

            // Next, try GeyserApi
            try {
                Class<?> apiClazz = Class.forName("org.geysermc.geyser.api.GeyserApi");
                Object api = apiClazz.getMethod("api").invoke(null);
                apiClazz.getMethod("sendForm", UUID.class, formIface).invoke(api, uuid, formObj);
                GlobalMarketplacePlugin.getInstance().getLogger().fine("Sent form via GeyserApi.sendForm");
                return true;
            } catch (Throwable t2) {
                GlobalMarketplacePlugin.getInstance().getLogger().fine("GeyserApi sendForm failed: " + t2.getMessage());
            }
        } catch (Throwable t) {
            GlobalMarketplacePlugin.getInstance().getLogger().fine("Failed to send Geyser form: " + t.getMessage());
        }
        return false;
    }
}
